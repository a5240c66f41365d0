// Stand-in for Paper's scheduler: sync tasks run on the stand-in server's main thread at their tick, async tasks on a
// small thread pool (a tick counting as 50 ms there).
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final ConcurrentLinkedQueue<Task> pending = new ConcurrentLinkedQueue<>();
    private final List<Task> sync = new ArrayList<>();
    private final List<Task> async = new ArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });

    StandinScheduler(StandinServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean isSync;
        final long period;
        long next;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin owner, Runnable body, boolean isSync, long delay, long period) {
            this.owner = owner; this.body = body; this.isSync = isSync; this.period = period;
            this.next = server.currentTick() + Math.max(1, delay);
        }

        void run() {
            if (cancelled) return;
            try { body.run(); }
            catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return isSync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }
    }

    private Task sync(Plugin plugin, Runnable r, long delay, long period) {
        Task t = new Task(plugin, r, true, delay, period);
        pending.add(t);
        return t;
    }

    private Task async(Plugin plugin, Runnable r, long delay, long period) {
        Task t = new Task(plugin, r, false, delay, period);
        t.future = period > 0 ? pool.scheduleAtFixedRate(t::run, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : pool.schedule(t::run, delay * 50, TimeUnit.MILLISECONDS);
        synchronized (async) { async.add(t); }
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, -1); }
    /**
     * Here a zero or negative period becomes one tick, so the task repeats every tick; in Paper a
     * negative period makes the task run only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return sync(plugin, task, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return async(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return async(plugin, task, delay, Math.max(1, period)); }

    @Override public void cancelTasks(Plugin plugin) {
        for (Task t : pending) if (t.owner == plugin) t.cancel();
        for (Task t : sync) if (t.owner == plugin) t.cancel();
        synchronized (async) { for (Task t : async) if (t.owner == plugin) t.cancel(); }
    }

    /** Runs, on the main thread, every sync task due at this tick. */
    void tick(long tick) {
        for (Task t; (t = pending.poll()) != null; ) sync.add(t);
        for (Task t : new ArrayList<>(sync)) {
            if (t.cancelled) { sync.remove(t); continue; }
            if (t.next > tick) continue;
            t.run();
            if (t.period > 0) t.next = tick + t.period; else sync.remove(t);
        }
        synchronized (async) { async.removeIf(t -> t.cancelled || t.future.isDone()); }
    }

    void shutdown() { pool.shutdownNow(); }
}
