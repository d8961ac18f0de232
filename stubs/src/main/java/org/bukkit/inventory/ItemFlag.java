// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.ItemFlag) for the HorseRacing project.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
