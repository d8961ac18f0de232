// Stand-in for the Bukkit/Spigot API (org.bukkit.scheduler.BukkitTask) for the HorseRacing project:
// a scheduled task: what to run, for which plug-in, when next, and how often.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    final Runnable task;
    final long period; // -1: runs once
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable task, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Stops the task; it does not run again. */
    public void cancel() {
        cancelled = true;
    }
}
