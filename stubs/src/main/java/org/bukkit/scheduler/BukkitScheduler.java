// Stand-in for the Bukkit/Spigot API (org.bukkit.scheduler.BukkitScheduler) for the HorseRacing project:
// tasks run on the server's tick thread, in tick order. Tasks may be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Queue<BukkitTask> pending = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> active = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private volatile long currentTick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L);
    }

    /** Runs the task once after delay ticks. */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    /** Runs the task after delay ticks, then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period <= 0 ? 1L : period);
    }

    public void cancelTask(int taskId) {
        for (BukkitTask t : snapshot()) {
            if (t.getTaskId() == taskId) t.cancel();
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : snapshot()) {
            if (t.getOwner() == plugin) t.cancel();
        }
    }

    /** The number of ticks the server has run (used by the stand-in server). */
    public long getCurrentTick() {
        return currentTick;
    }

    private List<BukkitTask> snapshot() {
        List<BukkitTask> all = new ArrayList<>(pending);
        synchronized (active) {
            all.addAll(active);
        }
        return all;
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask t = new BukkitTask(ids.getAndIncrement(), plugin, task, currentTick + Math.max(1L, delay), period);
        pending.add(t);
        return t;
    }

    /**
     * One server tick (called by the stand-in server on its tick thread): advances the tick counter and
     * runs every due task in order of due tick, then of scheduling. A task's exception is logged.
     */
    public void mainThreadHeartbeat() {
        long tick = ++currentTick;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (active) {
            for (BukkitTask t; (t = pending.poll()) != null;) {
                active.add(t);
            }
            active.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : active) {
                if (t.nextRun <= tick) due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.task.run();
            } catch (Throwable ex) {
                t.getOwner().getLogger().log(Level.WARNING, "Task #" + t.getTaskId() + " for "
                        + t.getOwner().getName() + " generated an exception", ex);
            }
            if (t.period > 0) {
                t.nextRun = tick + t.period;
            } else {
                t.cancel();
            }
        }
        synchronized (active) {
            active.removeIf(BukkitTask::isCancelled);
        }
    }
}
