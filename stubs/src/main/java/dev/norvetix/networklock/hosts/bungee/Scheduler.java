/*
 * Stand-in host, not shipped: BungeeCord's TaskScheduler. Tasks run on daemon threads after their
 * delay (and again every period), each with an id and its owning plug-in; a task that throws is
 * logged to the proxy's log. The proxy's shutdown cancels a plug-in's tasks.
 */
package dev.norvetix.networklock.hosts.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * The proxy's scheduler.
 */
final class Scheduler implements TaskScheduler {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "BungeeCord scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Logger logger;

    Scheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        // No null check on owner or task, unlike BungeeCord, which rejects a null one at once;
        // here a null owner fails only when its task throws.
        Task t = new Task(ids.incrementAndGet(), owner, task);
        tasks.put(t.getId(), t);
        Runnable run = () -> {
            try {
                task.run();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Task " + t.getId() + " of " + owner.getDescription().getName()
                        + " encountered an exception", e);
            } finally {
                if (period <= 0) {
                    tasks.remove(t.getId());
                }
            }
        };
        t.future = period > 0 ? executor.scheduleWithFixedDelay(run, delay, period, unit)
                : executor.schedule(run, delay, unit);
        return t;
    }

    @Override
    public void cancel(int id) {
        // An id with no live task is ignored here, unlike BungeeCord, which throws
        // IllegalArgumentException for it.
        Task t = tasks.get(id);
        if (t != null) {
            t.cancel();
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        task.cancel();
    }

    @Override
    public int cancel(Plugin owner) {
        int cancelled = 0;
        for (Task t : tasks.values()) {
            if (t.getOwner() == owner) {
                t.cancel();
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public Unsafe unsafe() {
        // Always throws here, unlike BungeeCord, whose unsafe() hands out the executor service
        // behind the scheduler.
        throw new UnsupportedOperationException();
    }

    /** One scheduled task. */
    private final class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private volatile Future<?> future;

        Task(int id, Plugin owner, Runnable task) {
            this.id = id;
            this.owner = owner;
            this.task = task;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            future.cancel(false);
            tasks.remove(id);
        }
    }
}
