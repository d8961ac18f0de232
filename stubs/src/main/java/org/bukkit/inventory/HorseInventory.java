// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.HorseInventory) for the HorseRacing project:
// a horse's saddle slot (0) and armour slot (1).
package org.bukkit.inventory;

public class HorseInventory extends Inventory {
    public HorseInventory(InventoryHolder holder) {
        super(holder, 2, "Horse");
    }

    public ItemStack getSaddle() {
        return getItem(0);
    }

    public void setSaddle(ItemStack stack) {
        setItem(0, stack);
    }
}
