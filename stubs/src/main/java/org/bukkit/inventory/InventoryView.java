// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.InventoryView) for the HorseRacing project:
// what a player has open: a top inventory with its title above the player's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Player player, Inventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public String getTitle() {
        return top.title();
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public Player getPlayer() {
        return player;
    }

    /** The inventory a raw slot of this view belongs to (null outside the view). */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        if (rawSlot < top.getSize() + 36) return bottom;
        return null;
    }

    /**
     * The slot index inside getInventory(rawSlot): top slots are as they are; below them come the
     * player's storage rows (slots 9-35) and then the hotbar (slots 0-8).
     */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }
}
