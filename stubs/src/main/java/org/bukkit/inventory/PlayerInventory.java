// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.PlayerInventory) for the HorseRacing project:
// 36 storage slots (0-8 are the hotbar) and the held hotbar slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory(InventoryHolder holder) {
        // 36 here; Bukkit's player inventory also holds armour and off-hand slots.
        super(holder, 36, "Inventory");
    }

    /** The item in the held hotbar slot; AIR when that slot is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        this.heldSlot = slot;
    }
}
