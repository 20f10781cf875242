// Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions while it is enabled.
package stubs.papi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** Files the expansion under its identifier (case-insensitive), in place of an earlier one. */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        expansions.put(id, expansion);
        getLogger().info("Expansion " + id + " " + expansion.getVersion() + " registered");
        return true;
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** A disabled PlaceholderAPI keeps no expansion. */
    @Override
    public void onDisable() {
        expansions.clear();
    }
}
