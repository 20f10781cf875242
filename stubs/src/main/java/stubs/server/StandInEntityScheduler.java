// Stand-in server (the host's part): an entity's scheduler; its tasks retire when the entity is removed.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class StandInEntityScheduler implements EntityScheduler {
    private final StandInEntity entity;
    private final StandInTasks tasks;

    StandInEntityScheduler(StandInEntity entity, StandInTasks tasks) {
        this.entity = entity;
        this.tasks = tasks;
    }

    /** Runs the body while the entity lives; once it is removed, cancels the task and runs retired once. */
    private Consumer<ScheduledTask> guard(Consumer<ScheduledTask> body, Runnable retired) {
        return task -> {
            if (entity.isRetired()) {
                task.cancel();
                if (retired != null) retired.run();
                return;
            }
            body.accept(task);
        };
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    /** Null when the entity is already removed, as Paper answers. */
    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        if (entity.isRetired()) return null;
        return tasks.schedule(new StandInTask(plugin, guard(task, retired), 0), delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        if (entity.isRetired()) return null;
        return tasks.schedule(new StandInTask(plugin, guard(task, retired), periodTicks), initialDelayTicks);
    }
}
