// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.Inventory) for the HorseRacing project:
// a fixed number of slots, each empty (null) or holding an ItemStack.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    /** Created by the stand-in server (Bukkit.createInventory, player and horse inventories). */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** The title a view of this inventory shows (Bukkit keeps it on the view). */
    String title() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** The stack in the slot, or null when it is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Puts a copy of the item in the slot (null or AIR empties it). */
    public void setItem(int index, ItemStack item) {
        slots[index] = (item == null || item.getType().isAir()) ? null : item.clone();
    }

    /**
     * Puts each item into the first empty slot; returns the items that did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (item.getType().isAir()) continue;
            int free = firstEmpty();
            if (free < 0) {
                leftover.put(i, item);
            } else {
                slots[free] = item.clone();
            }
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    /** Removes every stack similar to the item (amount ignored). */
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].isSimilar(item)) slots[i] = null;
        }
    }

    /** Removes every stack of the material. */
    public void remove(Material material) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getType() == material) slots[i] = null;
        }
    }

    /** A copy of the slot array (empty slots are null). */
    public ItemStack[] getContents() {
        return slots.clone();
    }
}
