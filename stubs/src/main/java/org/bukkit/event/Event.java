// Stand-in for the Bukkit/Spigot API (org.bukkit.event.Event) for the HorseRacing project: the base of fired events.
package org.bukkit.event;

/**
 * Bukkit's Event also requires getHandlers(); this one does not.
 */
public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
