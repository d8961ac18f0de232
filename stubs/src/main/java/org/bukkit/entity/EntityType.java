// Stand-in for the Bukkit/Spigot API (org.bukkit.entity.EntityType) for the HorseRacing project:
// the stand-in world spawns horses only.
package org.bukkit.entity;

public enum EntityType {
    HORSE
}
