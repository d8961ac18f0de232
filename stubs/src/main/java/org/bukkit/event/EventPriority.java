// Stand-in for the Bukkit/Spigot API (org.bukkit.event.EventPriority) for the HorseRacing project:
// handlers are called from LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
