package com.cydanex.crazychest.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Thin wrapper over the Paper/Folia region, global, entity and async schedulers.
 *
 * runAt and runFor check owns() first: already on the owning region means the work runs inline
 * instead of going through a scheduler.
 */
public final class Scheduler {

    /**
     * volatile so get() on another thread sees the instance published by init(). get() returns
     * null until init has run, and a second init replaces the instance.
     */
    private static volatile Scheduler instance;

    private final Plugin plugin;
    private final boolean folia;
    /** Live handles so cancelAll() can stop everything at disable. */
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private Scheduler(Plugin plugin) {
        this.plugin = plugin;
        // Folia is detected by whether the regionised server class is present. The flag is fixed
        // for the life of this instance.
        this.folia = detectFolia();
    }

    public static Scheduler init(Plugin plugin) {
        instance = new Scheduler(plugin);
        return instance;
    }

    public static Scheduler get() {
        return instance;
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    public Plugin plugin() {
        return plugin;
    }

    /* ------------------------------------------------------------------
                              THREAD OWNERSHIP
       ------------------------------------------------------------------ */

    /** True when the current thread already owns this location, so runAt can run inline. */
    public static boolean owns(Location location) {
        // A null location, or one with no world, counts as owned, so runAt runs the work inline.
        // This also means isLoaded below only ever sees a location that has a world.
        return location == null || location.getWorld() == null || Bukkit.isOwnedByCurrentRegion(location);
    }

    /** True when the current thread already owns this entity. */
    public static boolean owns(Entity entity) {
        // A null entity counts as owned, so runFor runs the work inline and never passes a null to
        // entity().
        return entity == null || Bukkit.isOwnedByCurrentRegion(entity);
    }

    /** True if the containing chunk is loaded (region schedulers may reject unloaded work). */
    private static boolean isLoaded(Location location) {
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: block
        // 31 is chunk 1, and block -17 is chunk -2.
        return location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /* ------------------------------------------------------------------
                              LOCATION-OWNED
       ------------------------------------------------------------------ */

    /**
     * Run {@code work} on the thread that owns the given location: inline when already there,
     * otherwise through the region scheduler. Dropped if the plugin is disabled or the chunk is unloaded.
     */
    public void runAt(Location location, Runnable work) {
        if (owns(location)) {
            work.run();
            return;
        }
        // Work that cannot be queued is dropped here with no callback.
        if (!plugin.isEnabled() || !isLoaded(location)) {
            return;
        }
        // execute returns no handle, so this work is not tracked and cancelAll cannot stop it.
        Bukkit.getRegionScheduler().execute(plugin, location, work);
    }

    /* ------------------------------------------------------------------
                              ENTITY-OWNED
       ------------------------------------------------------------------ */

    /**
     * Run {@code work} on the thread that owns the entity: inline when already there, otherwise through
     * the entity scheduler, with {@code retired} run instead if the entity is gone.
     */
    public void runFor(Entity entity, Runnable work, Runnable retired) {
        if (owns(entity)) {
            work.run();
            return;
        }
        entity(entity, work, retired);
    }

    public void runFor(Entity entity, Runnable work) {
        runFor(entity, work, null);
    }

    /* ------------------------------------------------------------------
                              CALLBACK PATTERN
       ------------------------------------------------------------------ */

    /** One-shot on the global tick thread. Routes through the global scheduler. */
    public void global(Runnable runnable) {
        track(Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run()));
    }

    /** One-shot after {@code ticks} on the global tick thread. */
    public void globalLater(Runnable runnable, long ticks) {
        // The delayed scheduler takes delays of at least 1 tick, so zero or negative means run
        // now.
        if (ticks <= 0) {
            global(runnable);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> runnable.run(), ticks));
    }

    /** Repeating on the global tick thread. */
    public ScheduledTask globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> runnable.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(task);
        return task;
    }

    /** One-shot on an off-tick async thread. */
    public void async(Runnable runnable) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, task -> runnable.run()));
    }

    /** Repeating on an off-tick async thread. Delays/periods are in milliseconds. */
    public ScheduledTask asyncTimer(Runnable runnable, long delayMillis, long periodMillis) {
        ScheduledTask task = Bukkit.getAsyncScheduler()
                .runAtFixedRate(plugin, t -> runnable.run(), Math.max(1, delayMillis), Math.max(1, periodMillis),
                        TimeUnit.MILLISECONDS);
        track(task);
        return task;
    }

    /**
     * Run on the entity's scheduler. A null task means the entity has already retired and the work
     * was not queued, so the retired runnable is fired here instead.
     */
    public void entity(Entity entity, Runnable runnable, Runnable retired) {
        // Always queued, even when the current thread already owns the entity. runFor is the
        // variant that can run inline.
        ScheduledTask task = entity.getScheduler().run(plugin, t -> runnable.run(), retired);
        if (task == null) {
            if (retired != null) {
                retired.run();
            }
            return;
        }
        track(task);
    }

    /** Same as {@link #entity} but delayed, also retire-safe. */
    public void entityLater(Entity entity, Runnable runnable, Runnable retired, long ticks) {
        ScheduledTask task = entity.getScheduler().runDelayed(plugin, t -> runnable.run(), retired, Math.max(1, ticks));
        if (task == null) {
            if (retired != null) {
                retired.run();
            }
            return;
        }
        track(task);
    }

    /** Repeating on an entity-owning thread, retire-safe. The task's cancel handle is returned for caller-driven stop conditions. */
    public ScheduledTask entityTimer(Entity entity, Consumer<ScheduledTask> body,
                                     Runnable retired, long delayTicks, long periodTicks) {
        ScheduledTask task = entity.getScheduler()
                .runAtFixedRate(plugin, body, retired, Math.max(1, delayTicks), Math.max(1, periodTicks));
        if (task == null) {
            if (retired != null) {
                retired.run();
            }
            // Callers must handle a null return. It means the entity was already retired and
            // retired has already run.
            return null;
        }
        track(task);
        return task;
    }

    /** Repeating on a location's region, for loops that must keep running while their target entity may change. */
    public ScheduledTask regionTimer(Location location, Consumer<ScheduledTask> body,
                                     long delayTicks, long periodTicks) {
        // Unlike runAt, there is no ownership or loaded-chunk check here, so the task is always
        // queued on the region.
        ScheduledTask task = Bukkit.getRegionScheduler()
                .runAtFixedRate(plugin, location, body, Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(task);
        return task;
    }

    private void track(ScheduledTask task) {
        if (task == null) {
            return;
        }
        tracked.add(task);
        // Pruning only once more than 512 handles are held keeps a normal add cheap. While more
        // than 512 handles are still live, every further add rescans the set.
        if (tracked.size() > 512) {
            tracked.removeIf(Scheduler::isDone);
        }
    }

    private static boolean isDone(ScheduledTask task) {
        ScheduledTask.ExecutionState state = task.getExecutionState();
        return state == ScheduledTask.ExecutionState.FINISHED || state == ScheduledTask.ExecutionState.CANCELLED;
    }

    /** Cancel every tracked task and forget the handles. */
    public void cancelAll() {
        // The concurrent set lets this loop run while other threads add handles, without a
        // ConcurrentModificationException.
        for (ScheduledTask task : tracked) {
            try {
                task.cancel();
            } catch (Exception ignored) {
                // best-effort: keep cancelling the remaining tasks
            }
        }
        tracked.clear();
    }
}
