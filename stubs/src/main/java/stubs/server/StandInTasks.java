// Stand-in server (the host's part): the main thread's task queue, run tick by tick (global, region
// and entity schedulers all feed it).
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class StandInTasks {
    private final StandInServer server;
    private final PriorityQueue<Entry> queue = new PriorityQueue<>();
    private long sequence;

    private record Entry(long tick, long order, StandInTask task) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry other) {
            return tick != other.tick ? Long.compare(tick, other.tick) : Long.compare(order, other.order);
        }
    }

    StandInTasks(StandInServer server) {
        this.server = server;
    }

    /** Queues the task to run after the delay (at least the next tick); refused for a disabled plugin. */
    public StandInTask schedule(StandInTask task, long delayTicks) {
        if (!task.getOwningPlugin().isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        synchronized (queue) {
            queue.add(new Entry(server.currentTick() + Math.max(1, delayTicks), sequence++, task));
        }
        return task;
    }

    /** A task run once after the delay, as the global and region schedulers take it. */
    public StandInTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        return schedule(new StandInTask(plugin, task, 0), delayTicks);
    }

    /** A task run every period after the initial delay, as the global and region schedulers take it. */
    public StandInTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return schedule(new StandInTask(plugin, task, periodTicks), initialDelayTicks);
    }

    /** Runs every task due by this tick, in order; repeating ones are queued again after their period. */
    void tick(long currentTick) {
        while (true) {
            Entry due;
            synchronized (queue) {
                due = queue.peek();
                if (due == null || due.tick() > currentTick) return;
                queue.poll();
            }
            if (due.task().getExecutionState() != ScheduledTask.ExecutionState.IDLE) continue;
            if (due.task().run()) {
                synchronized (queue) {
                    queue.add(new Entry(currentTick + due.task().period(), sequence++, due.task()));
                }
            }
        }
    }

    /** Cancels every queued task of the plugin. */
    public void cancelTasks(Plugin plugin) {
        List<Entry> entries;
        synchronized (queue) {
            entries = new ArrayList<>(queue);
        }
        for (Entry entry : entries) {
            if (entry.task().getOwningPlugin() == plugin) entry.task().cancel();
        }
    }
}
