// Stand-in for the Bukkit/Spigot API (org.bukkit.event.inventory.InventoryClickEvent) for the HorseRacing project:
// fired by the stand-in server for the console verb "gui N" (N is the raw slot of the open view).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() {
        return view;
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot index inside the clicked inventory. */
    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    /** The inventory that was clicked (top or the player's), or null outside the view. */
    public Inventory getClickedInventory() {
        return view.getInventory(rawSlot);
    }

    /** The item in the clicked slot, or null when it is empty. */
    public ItemStack getCurrentItem() {
        Inventory inv = getClickedInventory();
        return inv == null ? null : inv.getItem(getSlot());
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
