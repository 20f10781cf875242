// Stand-in server (the host's part): the command map, plugin.yml commands by name, alias and plugin:name.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public final class StandInCommandMap {
    private final StandInServer server;
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    StandInCommandMap(StandInServer server) {
        this.server = server;
    }

    /** Registers a plugin's commands under name, plugin:name and each alias (first come keeps a name). */
    public void registerAll(Plugin plugin, List<Command> commands) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT);
        for (Command command : commands) {
            String name = command.getName().toLowerCase(Locale.ROOT);
            known.put(prefix + ":" + name, command);
            known.putIfAbsent(name, command);
            for (String alias : command.getAliases()) known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Forgets every command of the plugin. */
    public void unregisterAll(Plugin plugin) {
        known.values().removeIf(command -> command instanceof PluginCommand p && p.getPlugin() == plugin);
    }

    public PluginCommand getPluginCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand command ? command : null;
    }

    /** Runs a command line ("/" optional) as the sender; false for an unknown command. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getName(), ex);
        }
        return true;
    }

    /**
     * The completions for a partly typed command line (the last word being typed, "" after a
     * trailing space): the command names the sender may use, or the command's own completions.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Command> entry : known.entrySet()) {
                if (entry.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)) && entry.getValue().testPermissionSilent(sender)) {
                    names.add(entry.getKey());
                }
            }
            names.sort(null);
            return names;
        }
        Command command = known.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        try {
            return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            server.getLogger().log(Level.SEVERE, ex.getMessage(), ex.getCause());
            return List.of();
        }
    }
}
