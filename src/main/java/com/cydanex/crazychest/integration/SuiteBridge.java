package com.cydanex.crazychest.integration;

import com.cydanex.crazychest.display.HologramBridge;
import com.cydanex.crazychest.util.CustomItems;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;

/**
 * Detects the integrations this plugin works with, again whenever services or
 * plugins are registered, enabled or disabled, and announces this plugin to the
 * Shadow suite hub.
 */
public final class SuiteBridge implements Listener {

    /** The Shadow suite this plugin knows how to cooperate with. */
    private static final List<String> SUITE = List.of(
            "ShadowEssentials", "ShadowEconomy", "ShadowPermissions", "ShadowRegions",
            "ShadowCrazyChest", "ShadowSkyBlock", "ShadowControl", "ShadowCommand",
            "ShadowBattlePass", "ShadowGames");

    private final Plugin plugin;
    private final EconomyBridge economy;
    private final CurrencyBridge currencies;
    private final ProtectionBridge protection;
    private final HologramBridge holograms;

    private boolean announced;
    private boolean heavyHooksDone;

    public SuiteBridge(Plugin plugin, EconomyBridge economy, CurrencyBridge currencies,
                       ProtectionBridge protection, HologramBridge holograms) {
        this.plugin = plugin;
        this.economy = economy;
        this.currencies = currencies;
        this.protection = protection;
        this.holograms = holograms;
    }

    /** Detect everything once services are available, then announce to the hub. */
    public void refresh() {
        economy.detect();
        currencies.detect();
        protection.detect();
        // Item and hologram detection is costly, so it runs only on the first refresh.
        if (!heavyHooksDone) {
            heavyHooksDone = true;
            CustomItems.detect(plugin);
            holograms.detect();
        }
        announceToHub();
    }

    /**
     * Announce this plugin to the Shadow suite hub: what it is, its version and its API revision.
     * Tried through reflection until it succeeds, so CrazyChest runs unchanged when
     * ShadowEssentials is absent.
     */
    private void announceToHub() {
        if (announced) {
            return;
        }
        Plugin essentials = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (essentials == null || !essentials.isEnabled()) {
            return;
        }
        try {
            Object core = essentials.getClass().getMethod("core").invoke(essentials);
            Object registry = core.getClass().getMethod("suite").invoke(core);
            Class<?> infoClass = Class.forName("net.shadowmc.essentials.api.suite.SuiteRegistry$PluginInfo");
            Method builderFactory = infoClass.getMethod("builder", String.class);
            Object builder = builderFactory.invoke(null, "shadowcrazychest");
            builder = builder.getClass().getMethod("displayName", String.class).invoke(builder, "ShadowCrazyChest");
            builder = builder.getClass().getMethod("version", String.class).invoke(builder, plugin.getPluginMeta().getVersion());
            builder = builder.getClass().getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builder.getClass().getMethod("build").invoke(builder);
            registry.getClass().getMethod("announce", infoClass).invoke(registry, info);
            announced = true;
            plugin.getLogger().info("Announced to the Shadow suite hub.");
        } catch (Throwable ignored) {
            // The hub's API is missing or differs; nothing to announce.
        }
    }

    /** Which other Shadow plugins are currently installed, in suite order. */
    public Map<String, Boolean> installed() {
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String name : SUITE) {
            if (name.equals("ShadowCrazyChest")) {
                continue;
            }
            map.put(name, Bukkit.getPluginManager().getPlugin(name) != null);
        }
        return map;
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        economy.detect();
        protection.detect();
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        economy.detect();
        protection.detect();
    }

    /** Plugins whose enabling triggers item and hologram detection again. */
    private static final Set<String> HEAVY = Set.of(
            "ShadowEssentials", "DecentHolograms", "HolographicDisplays", "Oraxen", "Nexo",
            "ItemsAdder", "MMOItems", "Slimefun", "MythicMobs", "ExecutableItems",
            "EcoItems", "HeadDatabase");

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        refresh();
        if (heavyHooksDone && HEAVY.contains(event.getPlugin().getName())) {
            CustomItems.detect(plugin);
            holograms.detect();
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        economy.detect();
        protection.detect();
    }
}
