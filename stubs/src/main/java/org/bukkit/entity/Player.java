// Stand-in for the Bukkit/Spigot API (org.bukkit.entity.Player) for the HorseRacing project:
// the one player of the stand-in server. Messages go to the server's output; an operator has every
// permission, a non-operator only those whose plugin.yml default allows it.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender, OfflinePlayer, AnimalTamer, InventoryHolder {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, "Crafting");
    private final Spigot spigot = new Spigot();
    private volatile boolean op = true;
    private InventoryView openView;

    /** Made by the stand-in server; the UUID is the offline-mode one for the name. */
    public Player(Server server, String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location, 0.6, 1.8, 1.62);
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        String def = server.getPluginManager().getPermissionDefault(permission);
        if (def == null) {
            return op; // permissions nobody declared default to operators only
        }
        switch (def) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
            case "!op":
            case "notop":
                return !op;
            default:
                return op;
        }
    }

    public boolean isOp() {
        return op;
    }

    /** false takes away every permission except those whose plugin.yml default is true (or "not op"). */
    public void setOp(boolean value) {
        this.op = value;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opens the inventory as the top of a new view (closing what was open) and returns the view. */
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        InventoryView view = new InventoryView(this, top, inventory);
        openView = view;
        server.printInventory(view);
        return view;
    }

    /** Closes the open inventory, if any, firing InventoryCloseEvent. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
        }
        server.print("[GUI closed] " + view.getTitle());
    }

    /** The open view; when nothing is open, the player's own (crafting) view. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, crafting, inventory);
    }

    /** Runs a command line (without the slash) as if the player typed it. */
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Spigot's extra player methods: chat components. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            server.printComponents(components);
        }
    }
}
