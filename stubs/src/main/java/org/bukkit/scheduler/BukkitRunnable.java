// Stand-in for the Bukkit/Spigot API (org.bukkit.scheduler.BukkitRunnable) for the HorseRacing project:
// a Runnable that schedules itself and can cancel itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /** Cancels the scheduled task; throws IllegalStateException if it was never scheduled. */
    public synchronized void cancel() throws IllegalStateException {
        checkScheduled();
        task.cancel();
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        checkNotYetScheduled();
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        checkNotYetScheduled();
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    private void checkScheduled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
    }

    private void checkNotYetScheduled() {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
    }

    private BukkitTask setup(BukkitTask t) {
        this.task = t;
        return t;
    }
}
