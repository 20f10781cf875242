package com.cydanex.crazychest.effect;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The continuous effects task: one pass every {@link #PERIOD_TICKS} ticks that
 * draws, for each placed chest with effects enabled, its idle ring and, when
 * configured, advances its spin.
 *
 * <p>The work is kept bounded by <b>only processing what a player can see</b>:
 * first the online players' locations are collected into a snapshot; then a
 * chest is only processed if some player is within
 * {@link #VIEW_DISTANCE_SQUARED}. With no player online there is no pass at
 * all.</p>
 */
public final class ChestEffectTask implements Runnable {

    /** Ticks between passes. */
    public static final long PERIOD_TICKS = 10L;
    /**
     * Compared against distanceSquared, so no square root is taken: 40 blocks.
     */
    private static final double VIEW_DISTANCE_SQUARED = 40.0 * 40.0;

    private final CrazyChestCore core;
    private final ChestEffects effects;
    /**
     * Reused between passes; cleared and refilled at the start of each one.
     */
    private final List<Location> viewers = new ArrayList<>();
    /** Counts the passes to derive the ring phase and the spin angle. */
    private long turns;

    public ChestEffectTask(CrazyChestCore core, ChestEffects effects) {
        this.core = core;
        this.effects = effects;
    }

    @Override
    public void run() {
        // Checked before the snapshot, so with no effects configured the players are not even
        // read.
        if (!core.chestTypes().anyEffects()) {
            return;
        }
        snapshotViewers();
        if (viewers.isEmpty()) {
            return; // nothing to see: do not touch anything
        }
        // Only advances on passes that have viewers, so ring and spin pause while nobody is
        // online.
        turns++;
        // the ring phase advances an eighth of a turn per pass
        double phase = (turns % 8) * (Math.PI / 4.0);
        for (UUID id : core.chests().placedInstanceIds()) {
            Location loc = core.chests().locationOf(id);
            if (loc == null || !isWatched(loc)) {
                continue;
            }
            ChestInstance instance = core.chests().getOrLoad(id);
            // An instance that cannot be loaded is skipped like one without a type.
            ChestType type = instance == null ? null : core.chests().typeOf(instance);
            if (type == null || !type.getEffects().enabled()) {
                continue;
            }
            effects.idle(loc, type, phase);
            // spin angle from the configured degrees per second, PERIOD_TICKS
            // ticks per pass at 20 ticks per second
            if (type.getEffects().spins()) {
                // E.g. 90 degrees per second at turns = 4: 4 × 90 × 10 / 20 = 180 degrees. The
                // angle is absolute and keeps growing with turns.
                double degrees = turns * type.getEffects().spinDegreesPerSecond()
                        * PERIOD_TICKS / 20.0;
                core.visuals().spin(id, degrees, PERIOD_TICKS);
            }
        }
    }

    /** Captures players' positions once per pass (no lookups inside the loop). */
    private void snapshotViewers() {
        viewers.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            viewers.add(player.getLocation());
        }
    }

    private boolean isWatched(Location block) {
        for (Location viewer : viewers) {
            // Worlds are compared first because distanceSquared throws for locations in different
            // worlds.
            if (viewer.getWorld() == block.getWorld()
                    && viewer.distanceSquared(block) <= VIEW_DISTANCE_SQUARED) {
                return true;
            }
        }
        return false;
    }
}
