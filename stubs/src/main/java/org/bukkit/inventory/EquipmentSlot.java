// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.EquipmentSlot) for the HorseRacing project.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
