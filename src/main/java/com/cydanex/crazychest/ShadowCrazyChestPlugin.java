package com.cydanex.crazychest;

import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestListener;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.PagesBack;
import com.cydanex.crazychest.command.CrateCommand;
import com.cydanex.crazychest.command.CrazyChestCommand;
import com.cydanex.crazychest.command.KeyCommand;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.crate.CrateListener;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.crate.CrateWorldOpening;
import com.cydanex.crazychest.effect.ChestEffectTask;
import com.cydanex.crazychest.effect.ParticleBridge;
import com.cydanex.crazychest.gui.CrateOpenMenu;
import com.cydanex.crazychest.gui.MenuListener;
import com.cydanex.crazychest.license.Limits;
import com.cydanex.crazychest.metrics.Metrics;
import com.cydanex.crazychest.placeholder.CrazyChestExpansion;
import com.cydanex.crazychest.sell.ChestTickTask;
import com.cydanex.crazychest.sell.CollectorListener;
import com.cydanex.crazychest.storage.LegacyImport;
import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.ChatInput;
import com.cydanex.crazychest.util.Forms;
import com.cydanex.crazychest.util.Keys;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point: assembles the core in {@code onEnable}, registers listeners,
 * commands and tasks, and shuts everything down in {@code onDisable}.
 *
 * <p>On shutdown the tasks are cancelled first, the chests are saved, and the
 * database is closed before the scheduler's own shutdown.
 */
public final class ShadowCrazyChestPlugin extends JavaPlugin {

    /**
     * Stays null if onDisable runs before onEnable built it. When storage failed it is set, but
     * its services are null.
     */
    private CrazyChestCore core;
    private Scheduler scheduler;
    private ScheduledTask tickTask;
    private ScheduledTask autosaveTask;
    private ScheduledTask effectTask;
    private ScheduledTask pickupTask;
    private ScheduledTask pruneTask;
    private CollectorListener collector;
    private Metrics metrics;

    /**
     * The last crate opening of each player, in milliseconds: a fast double
     * right-click would otherwise consume two keys.
     */
    private final Map<UUID, Long> lastCrateOpen =
            new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Comes first because every task is scheduled through it, and onDisable's cancelAll relies
        // on it.
        this.scheduler = Scheduler.init(this);

        // The seed file is written before the core exists, so it is on disk when loadConfiguration
        // starts the license.
        LicenseFile.ensure(getDataFolder(), "ShadowCrazyChest", "scc", getLogger());

        Keys.init(this);
        ChatInput.init(this);
        Forms.init(this);

        this.core = new CrazyChestCore(this);
        core.loadConfiguration();

        // On failure disablePlugin runs onDisable, which finds a core whose database and services
        // are null. Its null checks cover that case.
        try {
            core.openStorage();
        } catch (Exception cause) {
            // An unreachable database disables the plugin: the operator learns about it now.
            getLogger().severe("Storage not available: " + cause.getMessage());
            getLogger().severe("The plugin disables itself rather than run the chests without saving them.");
            Bukkit.getPluginManager().disablePlugin(this);
            // Nothing below may run without storage.
            return;
        }

        core.buildServices();
        // Respawn the holograms whenever the hologram provider changes.
        core.holograms().onProviderChanged(() -> respawnVisuals(1L));
        core.suite().refresh();

        // Anything legacy first, before anyone can place a chest.
        new LegacyImport(this, core).runIfNeeded();

        // Detection comes before checkEffectNames, which asks whether the suite is in use.
        core.particles().detect();
        // Chests and crates are loaded before listeners, commands and visuals can reach them.
        core.chests().load();
        core.crates().load();
        checkEffectNames();

        // registerListeners creates the collector. The sweep timer below reads it, so this call
        // must come first.
        registerListeners();
        registerCommands();
        registerPlaceholders();
        startTasks();

        // Holograms are spawned only in the chunks already loaded.
        spawnVisualsForLoadedChunks();

        // Periodic sweep of the collectors.
        pickupTask = scheduler.globalTimer(() -> collector.sweep(), 10L, 10L);
        // Idle particles for the placed chests.
        effectTask = scheduler.globalTimer(
                new ChestEffectTask(core, core.chestEffects()), 10L, ChestEffectTask.PERIOD_TICKS);

        getLogger().info("ShadowCrazyChest running: "
                + core.chestTypes().getTypeIds().size() + " chest types, "
                + core.crates().getCrateIds().size() + " crates, "
                + core.chests().placedInstanceIds().size() + " placed chests, "
                + "storage " + core.database().description() + ".");
        getLogger().info("In-game editor: " + (Forms.available()
                ? "native forms with Confirm and Cancel"
                : "chat fallback (this server has no dialog support)") + ".");

        // Metrics stay on when the key is absent.
        this.metrics = Metrics.create(this, core.config().getConfig().getBoolean("metrics.enabled", true));
        // The tier is read each time the chart is sampled, so a license change shows up.
        this.metrics.chart("edition", () -> core.license().tier().name().toLowerCase(Locale.ROOT));
        this.metrics.start();
    }

    @Override
    public void onDisable() {
        // Tasks off first.
        if (metrics != null) {
            metrics.stop();
        }
        // Each task is null-checked. After an enable that stopped early, none was scheduled.
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (autosaveTask != null) {
            autosaveTask.cancel();
        }
        if (effectTask != null) {
            effectTask.cancel();
        }
        if (pickupTask != null) {
            pickupTask.cancel();
        }
        if (pruneTask != null) {
            pruneTask.cancel();
        }
        // The plugin was disabled before the core existed; nothing more to save.
        if (core == null) {
            return;
        }

        // The storage is closed BEFORE the scheduler.
        if (core.database() != null) {
            // Signalled before the final flush and before close.
            core.database().beginShutdown();
        }
        if (core.chests() != null) {
            // Saves immediately and reports how many chests were written.
            int saved = core.chests().flushAllNow();
            getLogger().info("Saved " + saved + " chests before shutting down.");
        }
        if (core.enderChests() != null) {
            core.enderChests().saveAll();
        }
        if (core.visuals() != null) {
            core.visuals().removeAll();
        }
        if (core.crateVisuals() != null) {
            core.crateVisuals().removeAll();
        }
        // Running crate openings are cancelled and open crate menus refunded.
        CrateWorldOpening.cancelAll();
        // The cancellations and refunds run while the database is still open.
        CrateOpenMenu.refundAll();
        if (core.database() != null) {
            // Closed before scheduler.cancelAll, as the class header requires.
            core.database().close();
        }
        if (scheduler != null) {
            scheduler.cancelAll();
        }
    }

    // ------------------------------------------------------------------
    // Modules
    // ------------------------------------------------------------------

    private void registerListeners() {
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new MenuListener(), this);
        pm.registerEvents(new ChestListener(core), this);
        this.collector = new CollectorListener(
                core.config(), core.chests(), core.sell(), core.protection(), core.chestEffects());
        pm.registerEvents(collector, this);
        pm.registerEvents(new CrateListener(core), this);
        pm.registerEvents(core.suite(), this);
    }

    private void registerCommands() {
        bind("shadowcrazychest", new CrazyChestCommand(core));
        bind("crate", new CrateCommand(core));
        bind("key", new KeyCommand(core));
    }

    /**
     * Every handler must implement CommandExecutor, otherwise the cast throws ClassCastException.
     */
    private void bind(String name, Object handler) {
        PluginCommand command = getCommand(name);
        // getCommand returns null for a name not declared in plugin.yml.
        if (command == null) {
            getLogger().warning("Command '" + name + "' is missing from plugin.yml: it will not be available.");
            return;
        }
        command.setExecutor((CommandExecutor) handler);
        // Tab completion is set only for handlers that also complete.
        if (handler instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    private void registerPlaceholders() {
        // A failing optional integration is only logged.
        if (!core.config().isIntegrationEnabled("placeholderapi")
                || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            new CrazyChestExpansion(core).register();
            getLogger().info("Placeholders registered with PlaceholderAPI.");
        } catch (Throwable cause) {
            getLogger().warning("PlaceholderAPI found but the registration failed: " + cause.getMessage());
        }
    }

    /**
     * The chest tick first runs after 20 ticks, then every 20 ticks.
     */
    private void startTasks() {
        // Global tick of the chests.
        this.tickTask = scheduler.globalTimer(new ChestTickTask(core,
                core.config(), core.lang(), core.chests(), core.sell(), core.visuals(),
                core.hologramLines()), 20L, 20L);
        restartTimers();
    }

    /** (Re)schedules the timers whose interval is configurable. */
    public void restartTimers() {
        // autosaveTask is replaced right below. pruneTask is nulled because it may not be
        // rescheduled.
        if (autosaveTask != null) {
            autosaveTask.cancel();
        }
        if (pruneTask != null) {
            pruneTask.cancel();
            pruneTask = null;
        }
        // Autosave of the chests and the ender chests.
        long interval = Math.max(20L, core.config().getAutosaveIntervalSeconds() * 20L);
        // The interval is seconds × 20 ticks, with a floor of 20. For example, 300 s gives 6000
        // ticks, and 0 or a negative value gives 20.
        autosaveTask = scheduler.globalTimer(() -> {
            core.chests().flush();
            core.enderChests().saveAll();
        }, interval, interval);
        // Pruning old logs, asynchronously.
        int keepDays = core.config().getConfig().getInt("storage.log-retention-days", 30);
        // A retention of 0 or less turns pruning off.
        if (keepDays > 0) {
            pruneTask = scheduler.asyncTimer(() -> core.chestRepository().pruneLogs(keepDays),
                    60_000L, 3_600_000L);
        }
    }

    /**
     * Settings changed on disk: rebuilds what is built, without restarting the
     * server. Holograms are respawned with the new text and format.
     */
    public void reloadRuntime() {
        // The visuals are removed first, then the provider is redetected, then they are respawned
        // a tick later.
        PagesBack.init(core.lang());
        restartTimers();
        core.visuals().removeAll();
        core.crateVisuals().removeAll();
        core.holograms().detect();
        respawnVisuals(1L);
    }

    /**
     * Looks up every configured particle and sound name once at startup.
     * Particle names are left to the suite when it is in use.
     */
    private void checkEffectNames() {
        var particles = core.particles();
        boolean checkParticles = !particles.usingSuite();
        // One failing lookup is logged and skips all the remaining checks.
        try {
            for (ChestType type : core.chestTypes().getTypes().values()) {
                ChestType.EffectsSpec spec = type.getEffects();
                // Disabled effect specs are not looked up. Idle has a particle only; sell and
                // collect also have a sound.
                if (!spec.enabled()) {
                    continue;
                }
                if (checkParticles) {
                    particles.particle(spec.idle().particle());
                    particles.particle(spec.sell().particle());
                    particles.particle(spec.collect().particle());
                }
                particles.sound(spec.sell().sound());
                particles.sound(spec.collect().sound());
            }
            for (Crate crate : core.crates().getCrates().values()) {
                // Only WORLD crates carry a world style to check.
                if (crate.getOpenStyle() != Crate.OpenStyle.WORLD) {
                    continue;
                }
                if (checkParticles) {
                    particles.particle(crate.getWorldStyle().particle().particle());
                    particles.particle(crate.getWorldStyle().finishParticle().particle());
                }
                particles.sound(crate.getWorldStyle().finishParticle().sound());
            }
        } catch (RuntimeException cause) {
            getLogger().warning("Could not check the particle names: " + cause.getMessage());
        }
    }

    /** Rebuilds the visuals of the placed chests whose chunk is loaded at that moment. */
    private void spawnVisualsForLoadedChunks() {
        // Waits 40 ticks before looking at loaded chunks.
        respawnVisuals(40L);
    }

    /**
     * Rebuilds the visuals of the placed chests whose chunk is loaded after
     * {@code delayTicks}, and refreshes the crate stations.
     */
    public void respawnVisuals(long delayTicks) {
        scheduler.globalLater(() -> {
            int spawned = 0;
            for (UUID instanceId : core.chests().placedInstanceIds()) {
                Location location = core.chests().locationOf(instanceId);
                // A chunk coordinate is the block coordinate >> 4, an arithmetic shift that rounds
                // down. For example, x = 33 gives chunk 2 and x = -1 gives chunk -1.
                if (location == null
                        || !location.getWorld().isChunkLoaded(
                                location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                    continue;
                }
                ChestInstance instance = core.chests().getOrLoad(instanceId);
                ChestType type = instance == null ? null : core.chests().typeOf(instance);
                // Skips an instance that did not load or whose type is no longer known.
                if (type == null) {
                    continue;
                }
                core.visuals().ensureSpawned(instanceId, location, type,
                        instance.isHologram() ? core.hologramLines().build(instance) : List.of());
                spawned++;
            }
            // Crate stations are refreshed even when no chest was spawned.
            core.crates().refreshStations();
            if (spawned > 0) {
                getLogger().info("Rebuilt the holograms of " + spawned + " chests already loaded.");
            }
        }, delayTicks);
    }

    // ------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------

    /**
     * Opens a crate for a player, without a station.
     */
    public void openCrate(Player player, Crate crate) {
        openCrate(player, crate, null);
    }

    /**
     * Opens a crate for a player after the licence, cooldown, permission and
     * key checks. With a station and the WORLD style the opening plays in the
     * world; otherwise in the menu.
     */
    public void openCrate(Player player, Crate crate, Block station) {
        // Check order: capacity, crate usable, cooldown, permission, rewards, resume, keys,
        // inventory, then the key is consumed.
        Limits limits = core.limits();
        if (!limits.allowsPlayers(Bukkit.getOnlinePlayers().size())) {
            core.lang().send(player, "license.capacity", "%limit%",
                    String.valueOf(limits.maxOnlinePlayers()));
            return;
        }
        if (!core.crates().isUsable(crate.getId())) {
            core.lang().send(player, "license.crate-locked", "%crate%", crate.getDisplayName(),
                    "%limit%", String.valueOf(limits.maxCrates()));
            return;
        }
        // Repeated openings within 400 ms are ignored.
        long now = System.currentTimeMillis();
        Long last = lastCrateOpen.get(player.getUniqueId());
        if (last != null && now - last < 400L) {
            return;
        }
        // The timestamp is stored before the later checks, so a refused attempt also starts the
        // 400 ms window. For example, a click at 1000 blocks 1300, and 1400 passes because 1400 -
        // 1000 is not below 400.
        lastCrateOpen.put(player.getUniqueId(), now);
        // Admins bypass a crate's own permission.
        if (crate.hasPermission() && !player.hasPermission(crate.getPermission())
                && !player.hasPermission(Permissions.ADMIN)) {
            core.lang().send(player, "general.no-permission");
            return;
        }
        if (crate.isEmpty()) {
            core.lang().send(player, "crate.no-rewards", "%crate%", crate.getDisplayName());
            return;
        }
        // An opening already running for this player is resumed, not duplicated.
        if (CrateOpenMenu.resume(player)) {
            return;
        }
        // The keys are checked before the inventory.
        int keys = core.crates().totalKeys(player, crate.getId());
        if (keys <= 0) {
            core.lang().send(player, "crate.no-key", "%crate%", crate.getDisplayName());
            core.crates().playSound(player, "error");
            return;
        }
        // The inventory is checked BEFORE consuming the key: an opening
        // blocked by a full inventory cannot spend the player's key.
        if (player.getInventory().firstEmpty() == -1) {
            core.lang().send(player, "crate.inventory-full");
            core.crates().playSound(player, "error");
            return;
        }
        // The key may be gone between the count and the consumption. Nothing was taken then, so
        // nothing is refunded.
        if (!core.crates().consumeKey(player, crate.getId())) {
            core.lang().send(player, "crate.no-key", "%crate%", crate.getDisplayName());
            return;
        }
        // WORLD style without a station falls through to the menu.
        if (crate.getOpenStyle() == Crate.OpenStyle.WORLD && station != null) {
            // The rewards are drawn here; the world animation only presents them.
            List<CrateReward> rolled = new ArrayList<>();
            // Null rolls are dropped, so fewer rewards than rewardsPerOpen may be presented. For
            // example, 3 rolls with one null give 2.
            for (int index = 0; index < crate.getRewardsPerOpen(); index++) {
                CrateReward reward = crate.roll(player);
                if (reward != null) {
                    rolled.add(reward);
                }
            }
            if (rolled.isEmpty()) {
                // No reward drawn: the consumed key is given back.
                core.lang().send(player, "crate.no-rewards", "%crate%", crate.getDisplayName());
                // The refund is always one virtual key, whichever kind consumeKey took.
                core.crates().giveVirtualKeys(player.getUniqueId(), crate.getId(), 1);
                return;
            }
            if (!CrateWorldOpening.start(core, player, crate, station, rolled)) {
                // The opening did not start: the consumed key is given back.
                core.crates().giveVirtualKeys(player.getUniqueId(), crate.getId(), 1);
            }
            return;
        }
        if (!CrateOpenMenu.open(core, player, crate)) {
            // The menu did not open: the consumed key is given back.
            core.crates().giveVirtualKeys(player.getUniqueId(), crate.getId(), 1);
        }
    }

    /** The core, for other plugins and the integrations. */
    public CrazyChestCore core() {
        // Null before onEnable. If storage failed, the core exists but its services are null.
        return core;
    }
}
