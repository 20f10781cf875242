// Stand-in server (the host's part): the region scheduler; the stand-in has one region, the main thread.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Hands every task to the main-thread task queue and ignores the world and chunk coordinates that
 * Folia uses to pick the owning region.
 */
public final class StandInRegionScheduler implements RegionScheduler {
    private final StandInTasks tasks;

    StandInRegionScheduler(StandInTasks tasks) {
        this.tasks = tasks;
    }

    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        run(plugin, world, chunkX, chunkZ, task -> run.run());
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, world, chunkX, chunkZ, task, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                    long delayTicks) {
        return tasks.runDelayed(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                        long initialDelayTicks, long periodTicks) {
        return tasks.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }
}
