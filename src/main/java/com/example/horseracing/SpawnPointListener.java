/*
 * Turns right-clicks on blocks into course spawn points for players who are in spawn-selection
 * mode. The plugin's selector map decides who is selecting. A qualifying click is cancelled and
 * checked for the spawn tool, and the spot above the clicked block goes to that player's
 * SpawnPointSelector, with a localized reply either way.
 */
package com.example.horseracing;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SpawnPointListener implements Listener {
    private final HorseRacingPlugin plugin;

    public SpawnPointListener(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        this.plugin.debugLog("PlayerInteractEvent fired for " + player.getName());

        // Players who are not selecting return here before anything is cancelled, so their normal
        // interactions are untouched.
        if (!this.plugin.getSpawnPointSelectors().containsKey(player.getUniqueId())) {
            return;
        }
        this.plugin.debugLog("Player is in spawn selection mode.");

        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        this.plugin.debugLog("Item in hand: " + (itemInHand != null ? itemInHand.getType() : "NULL"));
        this.plugin.debugLog("Action: " + event.getAction().name() + ", Hand: " + event.getHand());

        // Bukkit fires this event once per hand; accepting only the main hand keeps one click from
        // adding a point twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        this.plugin.debugLog("Action is RIGHT_CLICK_BLOCK with main hand.");

        // Cancelled before the tool check, so a selecting player's right-click on a block has no
        // other effect even with the wrong item.
        event.setCancelled(true);

        if (!isSpawnTool(itemInHand)) {
            this.plugin.debugLog("Item check FAILED. Sending message to player.");
            player.sendMessage(ChatColor.RED + this.plugin.tr("spawn.tool_required"));
            return;
        }
        this.plugin.debugLog("Item check PASSED. Adding spawn point.");

        SpawnPointSelector selector = this.plugin.getSpawnPointSelectors().get(player.getUniqueId());
        // Centers the point on the block horizontally and places it one block up, on top of the
        // clicked block.
        Location spawnPoint = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
        
        boolean added = selector.addPoint(spawnPoint);

        if(added) {
            player.sendMessage(ChatColor.GREEN + this.plugin.tr("spawn.added", "count", selector.getTempSpawnPoints().size()));
        } else {
            player.sendMessage(ChatColor.YELLOW + this.plugin.tr("spawn.already_added"));
        }
    }

    private boolean isSpawnTool(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        // The tool is recognised only by its display name, which must equal green plus the
        // translated tool name, so an item made under a different language setting or renamed
        // fails the check.
        String expectedName = ChatColor.GREEN + this.plugin.tr("tool.spawn.name");
        boolean result = meta != null && meta.hasDisplayName() && meta.getDisplayName().equals(expectedName);
        this.plugin.debugLog("isSpawnTool check result: " + result);
        return result;
    }
}
