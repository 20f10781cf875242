// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): plugin.yml.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads plugin.yml into a name, main class, version, load-order lists, commands and permissions;
 * unlike Bukkit, it keeps spaces in the name and accepts a main class under org.bukkit.
 */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** plugin.yml read as plain maps (keys such as "a.b.c" stay whole). */
    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Map<?, ?> yaml;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
            yaml = map;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml could not be read");
        }
        name = string(yaml.get("name"));
        main = string(yaml.get("main"));
        version = string(yaml.get("version"));
        if (name == null || !name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' is invalid.");
        if (main == null) throw new InvalidDescriptionException("main is not defined");
        if (version == null) throw new InvalidDescriptionException("version is not defined");
        // A lone value counts as a one-item list here, where Bukkit rejects a depend entry that is
        // not a list.
        depend = strings(yaml.get("depend"));
        softDepend = strings(yaml.get("softdepend"));
        loadBefore = strings(yaml.get("loadbefore"));
        if (yaml.get("commands") instanceof Map<?, ?> section) {
            for (Map.Entry<?, ?> entry : section.entrySet()) {
                Map<String, Object> details = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> map) map.forEach((k, v) -> details.put(String.valueOf(k), v));
                commands.put(String.valueOf(entry.getKey()), details);
            }
        }
        if (yaml.get("permissions") instanceof Map<?, ?> section) {
            for (Map.Entry<?, ?> entry : section.entrySet()) {
                PermissionDefault value = null;
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> details) {
                    if (details.get("default") != null) value = PermissionDefault.getByName(String.valueOf(details.get("default")));
                    if (details.get("children") instanceof Map<?, ?> kids) {
                        // Any child value but false counts as true, and a nested map child is not
                        // loaded as a permission of its own, unlike Bukkit, which throws on a
                        // non-boolean value.
                        kids.forEach((k, v) -> children.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
                    } else {
                        for (String child : strings(details.get("children"))) children.put(child, true);
                    }
                }
                permissions.add(new Permission(String.valueOf(entry.getKey()), value, children));
            }
        }
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) for (Object o : list) out.add(String.valueOf(o));
        else if (value != null) out.add(String.valueOf(value));
        return out;
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = List.of();
        this.softDepend = List.of();
        this.loadBefore = List.of();
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    @Override public List<String> getPluginDependencies() { return depend; }
    @Override public List<String> getPluginSoftDependencies() { return softDepend; }
    @Override public List<String> getLoadBeforePlugins() { return loadBefore; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<Permission> getPermissions() { return permissions; }

    /** Each command of plugin.yml with its keys (description, aliases, usage, permission). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** "aliases" as a list, whether plugin.yml wrote one name or a list. */
    public static List<String> aliasesOf(Map<String, Object> command) {
        return strings(command.get("aliases"));
    }
}
