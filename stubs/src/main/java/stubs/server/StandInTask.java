// Stand-in server (the host's part): one scheduled task (main thread or async), with Paper's cancel states.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class StandInTask implements ScheduledTask {
    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    /** Ticks (main thread) or milliseconds (async) between runs; 0 or less: runs once. */
    private final long period;
    private volatile ExecutionState state = ExecutionState.IDLE;

    public StandInTask(Plugin plugin, Consumer<ScheduledTask> body, long period) {
        this.plugin = plugin;
        this.body = body;
        this.period = period;
    }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public boolean isRepeatingTask() { return period > 0; }
    @Override public ExecutionState getExecutionState() { return state; }
    public long period() { return period; }

    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE:
                state = ExecutionState.CANCELLED;
                return CancelledState.CANCELLED_BY_CALLER;
            case RUNNING:
                if (!isRepeatingTask()) return CancelledState.RUNNING;
                state = ExecutionState.CANCELLED_RUNNING;
                return CancelledState.NEXT_RUNS_CANCELLED;
            case CANCELLED:
                return CancelledState.CANCELLED_ALREADY;
            case CANCELLED_RUNNING:
                return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            default:
                return CancelledState.ALREADY_EXECUTED;
        }
    }

    /** Runs the body once; false when the task will not run again (finished or cancelled). */
    public boolean run() {
        synchronized (this) {
            if (state != ExecutionState.IDLE) return false;
            state = ExecutionState.RUNNING;
        }
        try {
            body.accept(this);
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", t);
        }
        synchronized (this) {
            if (state == ExecutionState.CANCELLED_RUNNING) {
                state = ExecutionState.CANCELLED;
                return false;
            }
            if (isRepeatingTask() && state == ExecutionState.RUNNING) {
                state = ExecutionState.IDLE;
                return true;
            }
            if (state == ExecutionState.RUNNING) state = ExecutionState.FINISHED;
            return false;
        }
    }
}
