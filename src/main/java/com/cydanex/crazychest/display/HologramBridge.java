package com.cydanex.crazychest.display;

import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.license.Licensing;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * The doorway to the hologram provider in use — one hologram per chest,
 * floating over the block.
 *
 * <p>The provider is chosen in the configuration: INTERNAL / SHADOW_ESSENTIALS /
 * DECENT_HOLOGRAMS / HOLOGRAPHIC_DISPLAYS, anything else meaning AUTO. Under AUTO
 * the order is: ShadowEssentials (if present and the {@code shadow-essentials}
 * integration is enabled), then DecentHolograms, then HolographicDisplays, and
 * at last the internal one. A requested provider that cannot be resolved falls
 * back to the internal one.</p>
 */
public final class HologramBridge {

    private final Plugin plugin;
    private final ConfigManager config;

    private HologramProvider provider;
    /** What to run when the provider changes. */
    private Runnable onProviderChanged;

    public HologramBridge(Plugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** The callback that runs when {@link #detect} swaps provider, after the previous one's holograms are removed. */
    public void onProviderChanged(Runnable callback) { this.onProviderChanged = callback; }

    /**
     * Resolves the provider from the configuration. Safe to repeat.
     *
     * <p>If the same provider comes out again (same class and name), the current
     * instance and its holograms are kept and nothing is logged. Otherwise the new
     * provider is logged and, if there was a previous one, its holograms are removed
     * and the change callback runs.</p>
     */
    public void detect() {
        HologramProvider previous = provider;
        String requested = config.getHologramProvider();

        // Without the full version only the internal provider is allowed.
        if (!Licensing.limits().externalHolograms()) {
            if (!"INTERNAL".equals(requested)) {
                plugin.getLogger().info("Holograms: external providers belong to the full version; using the internal ones.");
            }
            requested = "INTERNAL";
        }
        // Matching is exact and case-sensitive, so values must arrive upper-cased and trimmed as
        // normalise makes them. Anything else runs auto().
        provider = switch (requested) {
            case "INTERNAL" -> new InternalHolograms(config);
            case "SHADOW_ESSENTIALS", "SHADOWESSENTIALS", "SUITE", "SHADOW_BASICS" -> orInternal(suite(), "ShadowEssentials");
            case "DECENT_HOLOGRAMS", "DECENTHOLOGRAMS" -> orInternal(ExternalHolograms.decentHolograms(plugin), "DecentHolograms");
            case "HOLOGRAPHIC_DISPLAYS", "HOLOGRAPHICDISPLAYS" -> orInternal(ExternalHolograms.holographicDisplays(plugin), "HolographicDisplays");
            default -> auto();
        };

        // A new provider is built on every call but thrown away when class and name match, so the
        // old one keeps its recorded holograms.
        if (previous != null && previous.getClass() == provider.getClass()
                && previous.name().equals(provider.name())) {
            provider = previous;
            return;
        }
        plugin.getLogger().info("Holograms: " + provider.name() + ".");

        // The old provider's holograms go first, so the callback can recreate them through the new
        // one.
        if (previous != null) {
            previous.removeAll();
            if (onProviderChanged != null) onProviderChanged.run();
        }
    }

    private HologramProvider auto() {
        HologramProvider p = suite();
        if (p != null) return p;

        p = ExternalHolograms.decentHolograms(plugin);
        if (p != null) return p;

        p = ExternalHolograms.holographicDisplays(plugin);
        if (p != null) return p;

        return new InternalHolograms(config);
    }

    private HologramProvider suite() {
        if (!config.isIntegrationEnabled("shadow-essentials")) return null;
        SuiteHolograms suite = SuiteHolograms.find(plugin);
        // A provider that is found but not usable yields null, so AUTO goes on to the next plugin.
        return suite != null && suite.isUsable() ? suite : null; // broken API: we continue with the cascade
    }

    private HologramProvider orInternal(HologramProvider found, String wanted) {
        if (found != null) return found;
        plugin.getLogger().warning("hologram.provider asks for " + wanted
                + " but that plugin is not here (or its API differs): using the internal one.");
        return new InternalHolograms(config);
    }

    public String providerName() {
        return provider == null ? "-" : provider.name();
    }

    /**
     * The text key describing the chosen provider — none for the external ones.
     * It is decided by the provider's class, not by {@link HologramProvider#name}.
     */
    public String providerTextKey() {
        // A provider that is neither internal nor suite, including any external one, yields null.
        if (provider instanceof InternalHolograms) return "status.holograms-internal";
        if (provider instanceof SuiteHolograms) return "status.holograms-suite";
        return null;
    }

    private static String idOf(UUID instanceId) {
        // For example "scc_" followed by the UUID's standard string.
        return "scc_" + instanceId;
    }

    /** Where the hologram floats over the chest block, at the configured height. */
    private Location anchor(Location blockLocation) {
        return anchorFor(blockLocation, config.getHologramHeight());
    }

    /** The anchor over a block for a given height. */
    static Location anchorFor(Location blockLocation, double height) {
        // Block centre, raised by the height.
        return blockLocation.clone().add(0.5, height + 0.6, 0.5);
    }

    /** Floats a hologram for this chest, if holograms are enabled. */
    public void create(UUID instanceId, Location blockLocation, List<String> lines) {
        // Creation and updates depend on the enabled flag. Removal does not, so holograms can
        // still be cleared after switching them off.
        if (provider == null || !config.isHologramEnabled()) return;
        provider.create(idOf(instanceId), anchor(blockLocation), lines);
    }

    /** Updates the lines of the existing hologram. */
    public void update(UUID instanceId, List<String> lines) {
        if (provider == null || !config.isHologramEnabled()) return;
        provider.update(idOf(instanceId), lines);
    }

    /**
     * Creates the hologram with the given lines if it does not exist, or updates
     * it if it does. {@code blockLocation} may be null when the location is not
     * known; then only an update is attempted.
     */
    public void show(UUID instanceId, Location blockLocation, List<String> lines) {
        if (provider == null || !config.isHologramEnabled()) return;
        // With no location only an update is possible; a provider without that hologram then does
        // nothing.
        if (blockLocation == null || exists(instanceId)) {
            provider.update(idOf(instanceId), lines);
        } else {
            provider.create(idOf(instanceId), anchor(blockLocation), lines);
        }
    }

    /** Removes the hologram, if it exists. */
    public void remove(UUID instanceId) {
        if (provider == null) return;
        provider.remove(idOf(instanceId));
    }

    /** Does the hologram exist at the moment? */
    public boolean exists(UUID instanceId) {
        return provider != null && provider.exists(idOf(instanceId));
    }

    /** Removes every hologram of the current provider. */
    public void removeAll() {
        if (provider != null) provider.removeAll();
    }

    /** The compatible plugins present on the server — for the status screen. */
    public String installed() {
        StringBuilder found = new StringBuilder();
        for (String name : List.of("ShadowEssentials", "DecentHolograms", "HolographicDisplays", "FancyHolograms")) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) {
                if (!found.isEmpty()) found.append(", ");
                found.append(name);
            }
        }
        return found.isEmpty() ? "-" : found.toString();
    }

    public static String normalise(String value) {
        // A null value means AUTO. Locale.ROOT keeps the result the same on any server locale: "
        // decent_holograms " gives "DECENT_HOLOGRAMS".
        return value == null ? "AUTO" : value.trim().toUpperCase(Locale.ROOT);
    }
}
