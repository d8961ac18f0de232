// Stand-in for the Bukkit/Spigot API (org.bukkit.event.inventory.InventoryCloseEvent) for the HorseRacing project:
// fired when the player's open inventory closes (console verb "close", closeInventory, or opening another).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    public Player getPlayer() {
        return view.getPlayer();
    }

    /** The top inventory being closed. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
