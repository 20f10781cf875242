package com.cydanex.crazychest.sell;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestManager;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.display.ChestVisuals;
import com.cydanex.crazychest.display.HologramLines;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The sell-rhythm task: one global loop over the placed chests, with each
 * chest's work handed to the region that owns its location when that region
 * is not the current one.
 */
public final class ChestTickTask implements Runnable {

    private final CrazyChestCore core;
    private final ConfigManager config;
    private final Lang lang;
    private final ChestManager chests;
    private final SellEngine sell;
    private final ChestVisuals visuals;
    private final HologramLines hologramLines;

    /** Last hologram refresh pass. */
    private long lastHologramRefresh;

    public ChestTickTask(final CrazyChestCore core,
                         final ConfigManager config,
                         final Lang lang,
                         final ChestManager chests,
                         final SellEngine sell,
                         final ChestVisuals visuals,
                         final HologramLines hologramLines) {
        this.core = core;
        this.config = config;
        this.lang = lang;
        this.chests = chests;
        this.sell = sell;
        this.visuals = visuals;
        this.hologramLines = hologramLines;
    }

    @Override
    public void run() {
        // One timestamp for the whole pass. It is captured into each chest's work, so deferred
        // region tasks compare against the same time.
        final long now = System.currentTimeMillis();
        // hologram refresh on the configured interval, with a fresh viewer snapshot
        final boolean refreshHolograms = config.isHologramEnabled()
            && now - lastHologramRefresh >= config.getHologramUpdateSeconds() * 1000L;
        // lastHologramRefresh starts at 0, so the first pass refreshes. With a 5 s setting, later
        // passes refresh once 5000 ms have passed.
        if (refreshHolograms) {
            lastHologramRefresh = now;
            // Viewer positions are read once here and reused by isWatched for every chest in this
            // pass.
            snapshotViewers();
        }
        for (final UUID instanceId : chests.placedInstanceIds()) {
            final ChestInstance instance = chests.getOrLoad(instanceId);
            // Ids that cannot be loaded are skipped, not removed.
            if (instance == null) continue;
            final ChestType type = chests.typeOf(instance);
            if (type == null || !core.chestTypes().isUsable(type.getId())) continue;
            // holograms are only refreshed for chests someone is near
            final boolean hologram = refreshHolograms && isWatched(instance) && visuals.hasHologram(instanceId);
            // A chest gets work only if it is due to sell or needs a hologram refresh. Otherwise
            // no task is created.
            if (!hologram && !isDue(instance, type, now)) continue;
            // hand the chest's work to its region when it is loaded elsewhere
            final Location at = instance.getCachedLocation();
            final Runnable work = () -> tickChest(instanceId, instance, type, now, hologram);
            // Work goes to the owning region only when the chunk is loaded. A location without a
            // world, or in an unloaded chunk, runs inline. Shifting by 4 gives chunk coordinates:
            // block 37 is chunk 2 and block -1 is chunk -1.
            if (at != null && at.getWorld() != null && !Bukkit.isOwnedByCurrentRegion(at)
                && at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
                Bukkit.getRegionScheduler().execute(core.plugin(), at, work);
            } else {
                work.run();
            }
        }
    }

    /**
     * Whether this chest wants its sell/hopper tick now: only SELL and HOPPER
     * chests, once their level's sell interval has elapsed since the last run.
     */
    private static boolean isDue(final ChestInstance instance, final ChestType type, final long now) {
        final ChestType.StorageMode mode = type.getStorageMode();
        if (mode != ChestType.StorageMode.SELL && mode != ChestType.StorageMode.HOPPER) return false;
        // Seconds become millis. An interval of 0 makes the chest due on every pass.
        final long intervalMillis = type.getSellIntervalSeconds(instance.getLevel()) * 1000L;
        return now - instance.getLastSellMillis() >= intervalMillis;
    }

    /** Viewer locations snapshotted once per hologram refresh. */
    private final List<Location> viewers = new ArrayList<>();

    /** Capture where every online player stands. */
    private void snapshotViewers() {
        // Cleared first so players who have left are not counted.
        viewers.clear();
        for (final Player player : Bukkit.getOnlinePlayers()) {
            viewers.add(player.getLocation());
        }
    }

    /** Whether any viewer in the same world is within 64 blocks of the chest. */
    private boolean isWatched(final ChestInstance instance) {
        final Location at = instance.getCachedLocation();
        if (at == null || viewers.isEmpty()) return false;
        for (final Location viewer : viewers) {
            // Other worlds are skipped before distanceSquared, which throws for locations in
            // different worlds.
            if (viewer.getWorld() != at.getWorld()) continue;
            // Compared squared (4096) to avoid a square root.
            if (viewer.distanceSquared(at) <= 64.0 * 64.0) return true;
        }
        return false;
    }

    /**
     * The owner's {@link ConfigManager#getGenerationMultiplier} when they are
     * online, else 1.0.
     */
    private double ownerMultiplier(final ChestInstance instance) {
        if (instance.getOwnerId() == null) return 1.0;
        final Player online = Bukkit.getPlayer(instance.getOwnerId());
        return online != null ? this.config.getGenerationMultiplier(online) : 1.0;
    }

    private void tickChest(final UUID instanceId, final ChestInstance instance,
                           final ChestType type, final long now, final boolean hologram) {
        // chests without their own type behave as UNIT
        ChestType.StorageMode mode = this.chests.hasOwnType(instance) ? type.getStorageMode() : null;
        // A null mode also lands on UNIT, so such chests get only the hologram update below.
        switch (mode != null ? mode : ChestType.StorageMode.UNIT) {
            case SELL -> this.tickSell(instance, type, now);
            case HOPPER -> this.tickHopper(instance, type, now);
            default -> { /* nothing on the sell rhythm */ }
        }
        if (hologram) {
            this.visuals.updateHologram(instanceId, instance.getCachedLocation(),
                this.hologramLines.build(instance), instance.isHologram());
        }
    }

    /**
     * HOPPER tick: once the interval has elapsed, pull items in, optionally
     * auto-sell the containers and notify the owner, then push items out.
     */
    private void tickHopper(final ChestInstance instance, final ChestType type, final long now) {
        final long intervalMillis = type.getSellIntervalSeconds(instance.getLevel()) * 1000L;
        // Rechecked because tickChest also runs for hologram-only refreshes. Without this, those
        // passes would pull and push early.
        if (now - instance.getLastSellMillis() < intervalMillis) return;
        // Stamped before the work, so a failure below still waits a full interval before the next
        // attempt.
        instance.setLastSellMillis(now);
        this.core.hoppers().suck(instance, type);
        // auto-sell only when the chest, its type and the license all allow it
        if (instance.isAutoSellAll() && type.getSell().autoSell() && Licensing.limits().autoSell()) {
            final SellEngine.SellResult result = this.sell.sellContainers(instance);
            final Player owner = instance.getOwnerId() == null ? null : Bukkit.getPlayer(instance.getOwnerId());
            if (!result.isEmpty() && owner != null && type.getSell().notifyOwner()) {
                owner.sendActionBar(ColorUtil.component(this.lang.get(owner, "sell.auto-notify",
                    "%amount%", this.lang.integer(owner, result.amount()),
                    "%money%", this.sell.formatEarnings(type, result.earned(), this.lang.tagFor(owner)),
                    "%type%", type.getDisplayName())));
            }
        }
        // Push runs after the pull and any sale, whatever the auto-sell outcome.
        this.core.hoppers().push(instance, type);
    }

    /**
     * SELL tick: once the interval has elapsed, auto-sell the containers when
     * allowed and notify the owner. With the owner offline this only happens
     * when the type sells offline and the license grants offline earnings.
     */
    private void tickSell(final ChestInstance instance, final ChestType type, final long now) {
        final long intervalMillis = type.getSellIntervalSeconds(instance.getLevel()) * 1000L;
        if (now - instance.getLastSellMillis() < intervalMillis) return;
        // Stamped even when the license or offline checks below stop the sale, so a blocked chest
        // is retried only after another interval.
        instance.setLastSellMillis(now);
        if (instance.isAutoSellAll() && type.getSell().autoSell()) {
            if (!Licensing.limits().autoSell()) return;
            final Player owner = instance.getOwnerId() == null ? null : Bukkit.getPlayer(instance.getOwnerId());
            // With the owner offline, selling needs both the type's offline setting and the
            // license's offline earnings.
            if (owner == null && (!type.getSell().sellOffline() || !Licensing.limits().offlineEarnings())) return;
            final SellEngine.SellResult result = this.sell.sellContainers(instance);
            // An empty sale sends no message.
            if (result.isEmpty()) return;
            if (owner != null && type.getSell().notifyOwner()) {
                owner.sendActionBar(ColorUtil.component(this.lang.get(owner, "sell.auto-notify",
                    "%amount%", this.lang.integer(owner, result.amount()),
                    "%money%", this.sell.formatEarnings(type, result.earned(), this.lang.tagFor(owner)),
                    "%type%", type.getDisplayName())));
            }
            return;
        }
    }

}
