// Stand-in for the Paper API (org.bukkit.command.PluginCommandYamlParser): plugin.yml commands.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginCommandYamlParser {
    private PluginCommandYamlParser() {
    }

    /** One PluginCommand per command of the plugin's plugin.yml, with its usage, aliases and permission. */
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            if (entry.getKey().contains(":")) continue;
            Map<String, Object> details = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            // Paper also reads description and permission-message; this stub leaves both unset.
            if (details.get("usage") != null) command.setUsage(String.valueOf(details.get("usage")));
            if (details.get("permission") != null) command.setPermission(String.valueOf(details.get("permission")));
            command.setAliases(PluginDescriptionFile.aliasesOf(details));
            commands.add(command);
        }
        return commands;
    }
}
