// Stand-in for the Bukkit/Spigot API (org.bukkit.event.Listener) for the HorseRacing project: a marker for event handler classes.
package org.bukkit.event;

public interface Listener {
}
