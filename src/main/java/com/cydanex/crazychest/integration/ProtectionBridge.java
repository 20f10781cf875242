package com.cydanex.crazychest.integration;

import com.cydanex.crazychest.config.ConfigManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Consults protection plugins before chests are placed. Region and island
 * plugins are reached through their registered service providers, and
 * WorldGuard is queried through reflection so it is only loaded when it is
 * actually installed.
 */
public final class ProtectionBridge {

    private static final String SHADOW_REGIONS = "net.shadowmc.regions.api.RegionProvider";
    private static final String SHADOW_ISLANDS = "net.shadowmc.skyblock.api.IslandProvider";

    private final Plugin plugin;
    private final ConfigManager config;

    private Object regions;
    private Method regionsCanBuild;
    private Object islands;
    private Method islandsCanBuild;
    private Method islandsIsMember;
    private Method islandsIslandAt;
    private boolean worldGuard;
    private Method wgGetInstance;

    private String lastReport;

    public ProtectionBridge(Plugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** (Re)detect every installed protection plugin. Logs only on change. */
    public void detect() {
        List<String> found = new ArrayList<>();
        regions = null;
        regionsCanBuild = null;
        if (config.isIntegrationEnabled("shadow-regions") && hookRegions()) {
            found.add("ShadowRegions");
        }
        islands = null;
        islandsCanBuild = null;
        islandsIsMember = null;
        islandsIslandAt = null;
        if (config.isIntegrationEnabled("shadow-skyblock") && hookIslands()) {
            found.add("ShadowSkyBlock");
        }
        worldGuard = false;
        wgGetInstance = null;
        if (config.isIntegrationEnabled("worldguard") && hookWorldGuard()) {
            found.add("WorldGuard");
        }
        String report = String.join(", ", found);
        if (report.equals(lastReport)) {
            return;
        }
        lastReport = report;
        if (found.isEmpty()) {
            plugin.getLogger().info("Protections: no region plugin found, placing chests has no area restriction.");
        } else {
            plugin.getLogger().info("Protections hooked: " + report + ".");
        }
    }

    /** Hook ShadowRegions' player-aware region check. */
    private boolean hookRegions() {
        try {
            Class<?> api = Class.forName(SHADOW_REGIONS);
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(api);
            if (registration == null) {
                return false;
            }
            regionsCanBuild = api.getMethod("canBuild", Player.class, Location.class);
            regions = registration.getProvider();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Hook ShadowSkyBlock's island lookup and membership checks. */
    private boolean hookIslands() {
        try {
            Class<?> api = Class.forName(SHADOW_ISLANDS);
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(api);
            if (registration == null) {
                return false;
            }
            islandsCanBuild = api.getMethod("canBuild", UUID.class, Location.class);
            islandsIsMember = api.getMethod("isMember", UUID.class, Location.class);
            islandsIslandAt = api.getMethod("islandAt", Location.class);
            islands = registration.getProvider();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Resolve the WorldGuard entry point when WorldGuard is installed. */
    private boolean hookWorldGuard() {
        try {
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
                return false;
            }
            Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            wgGetInstance = worldGuardClass.getMethod("getInstance");
            worldGuard = true;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Can the player place a chest at this location. When the require-protection setting
     * is off, the region check is skipped and the chest always places.
     */
    public boolean canBuild(Player player, Location location) {
        if (!config.isProtectionRequired()) {
            return true;
        }
        return mayBuild(player, location);
    }

    /**
     * Can the player build at this location. Players with the bypass permission always may;
     * otherwise every hooked protection plugin has to allow it.
     */
    public boolean mayBuild(Player player, Location location) {
        if (player == null || location == null) {
            return true;
        }
        if (player.hasPermission("shadowcrazychest.bypass.protection")) {
            return true;
        }
        return regionsAllow(player, location) && islandsAllow(player, location)
                && worldGuardAllows(player, location);
    }

    /** ShadowRegions decides for the player; with no such plugin the check is neutral. */
    private boolean regionsAllow(Player player, Location location) {
        if (regions == null) {
            return true;
        }
        try {
            return Boolean.TRUE.equals(regionsCanBuild.invoke(regions, player, location));
        } catch (Throwable t) {
            return true;
        }
    }

    /** ShadowSkyBlock decides for the player; with no such plugin the check is neutral. */
    private boolean islandsAllow(Player player, Location location) {
        if (islands == null) {
            return true;
        }
        try {
            return Boolean.TRUE.equals(islandsCanBuild.invoke(islands, player.getUniqueId(), location));
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * WorldGuard's BUILD flag for the wrapped player at the location. Neutral when WorldGuard
     * is not hooked or the query cannot be made.
     */
    private boolean worldGuardAllows(Player player, Location location) {
        if (!worldGuard) {
            return true;
        }
        try {
            Object instance = wgGetInstance.invoke(null);
            Object platform = instance.getClass().getMethod("getPlatform").invoke(instance);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);

            Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object wgLocation = adapter.getMethod("adapt", Location.class).invoke(null, location);

            Class<?> wgPlugin = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            Object inst = wgPlugin.getMethod("inst").invoke(null);
            Object localPlayer = wgPlugin.getMethod("wrapPlayer", Player.class).invoke(inst, player);

            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            Object buildFlag = flagsClass.getField("BUILD").get(null);

            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            Object array = Array.newInstance(stateFlagClass, 1);
            Array.set(array, 0, buildFlag);

            for (Method method : query.getClass().getMethods()) {
                if (method.getName().equals("testState") && method.getParameterCount() == 3) {
                    Object result = method.invoke(query, wgLocation, localPlayer, array);
                    return Boolean.TRUE.equals(result);
                }
            }
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    /** Is the player a member of the island at this location. */
    public boolean isIslandMember(UUID player, Location location) {
        if (islands == null || player == null || location == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(islandsIsMember.invoke(islands, player, location));
        } catch (Throwable t) {
            return false;
        }
    }

    /** Is the location inside any island at all. */
    public boolean isOnIsland(Location location) {
        if (islands == null || location == null) {
            return false;
        }
        try {
            return islandsIslandAt.invoke(islands, location) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean hasIslands() {
        return islands != null;
    }

    public boolean hasRegions() {
        return regions != null;
    }

    public boolean hasWorldGuard() {
        return worldGuard;
    }
}
