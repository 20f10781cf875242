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
    public void execute(Plugin plugin, Runnable run) {
        run(plugin, task -> run.run());
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return tasks.schedule(new StandInTask(plugin, task, 0), delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return tasks.schedule(new StandInTask(plugin, task, periodTicks), initialDelayTicks);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.cancelTasks(plugin);
    }
}
