// Stand-in for the Bukkit/Spigot API (org.bukkit.event.Cancellable) for the HorseRacing project:
// events a handler can cancel (and that ignoreCancelled handlers then skip).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
