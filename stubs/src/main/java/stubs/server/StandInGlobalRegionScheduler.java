// Stand-in server (the host's part): the global region scheduler, on the main thread's queue.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class StandInGlobalRegionScheduler implements GlobalRegionScheduler {
    private final StandInTasks tasks;

    StandInGlobalRegionScheduler(StandInTasks tasks) {
        this.tasks = tasks;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return tasks.runDelayed(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return tasks.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }
}
