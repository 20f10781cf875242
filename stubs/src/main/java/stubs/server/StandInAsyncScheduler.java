// Stand-in server (the host's part): the async scheduler, on a pool of daemon threads.
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class StandInAsyncScheduler implements AsyncScheduler {
    private final ScheduledThreadPoolExecutor pool;
    /** Every task that may still run, with its future on the pool. */
    private final Map<StandInTask, Future<?>> tasks = new ConcurrentHashMap<>();

    StandInAsyncScheduler() {
        pool = new ScheduledThreadPoolExecutor(4, runnable -> {
            Thread thread = new Thread(runnable, "StandIn async");
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    private ScheduledTask submit(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        if (!plugin.isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        StandInTask task = new StandInTask(plugin, body, period) {
            @Override
            public synchronized CancelledState cancel() {
                CancelledState result = super.cancel();
                if (getExecutionState() == ExecutionState.CANCELLED) forget(this);
                return result;
            }
        };
        Runnable step = () -> {
            if (!task.run()) forget(task);
        };
        synchronized (tasks) {
            tasks.put(task, period > 0 ? pool.scheduleAtFixedRate(step, delay, period, unit) : pool.schedule(step, delay, unit));
        }
        return task;
    }

    /** The task will not run again: its future goes (a repeating one stops). */
    private void forget(StandInTask task) {
        Future<?> future;
        synchronized (tasks) {
            future = tasks.remove(task);
        }
        if (future != null) future.cancel(false);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return submit(plugin, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        if (period < 1) throw new IllegalArgumentException("Period may not be <= 0");
        return submit(plugin, task, initialDelay, period, unit);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (StandInTask task : tasks.keySet()) {
            if (task.getOwningPlugin() == plugin) task.cancel();
        }
    }

    /** Whether some work is due or running: a one-shot task not yet done, or a repeating one mid-run. */
    private boolean busy() {
        for (StandInTask task : tasks.keySet()) {
            ScheduledTask.ExecutionState state = task.getExecutionState();
            if (!task.isRepeatingTask() || state == ScheduledTask.ExecutionState.RUNNING
                    || state == ScheduledTask.ExecutionState.CANCELLED_RUNNING) return true;
        }
        return false;
    }

    /**
     * Waits until every one-shot async task has run (including those they submit) and no
     * repeating one is mid-run; an IllegalStateException after the timeout.
     */
    void await(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (busy()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("async work still running after " + timeoutMillis + " ms");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets running work end (up to 5 s), then stops the pool. */
    void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
        tasks.clear(); // what has not run by now never will
    }
}
