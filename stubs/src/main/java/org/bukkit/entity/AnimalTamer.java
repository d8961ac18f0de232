// Stand-in for the Bukkit/Spigot API (org.bukkit.entity.AnimalTamer) for the HorseRacing project:
// who can own a tamed horse (a player).
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    UUID getUniqueId();

    String getName();
}
