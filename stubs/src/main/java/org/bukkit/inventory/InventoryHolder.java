// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.InventoryHolder) for the HorseRacing project:
// what owns an inventory (the player, a horse; createInventory may pass null).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
