/*
 * Records a goal line for a course from two block clicks with the goal tool. The first click
 * stores a point in the player's GoalSelector, and the second passes that point and the clicked
 * block to CourseManager.saveGoalLine. Only players with an entry in the plugin's goal-selector
 * map who hold a wooden hoe matching the goal tool are handled, and either mouse button counts.
 * After the second click the player leaves selection mode and the tool is removed, whether or not
 * the save succeeded.
 */
package com.example.horseracing;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * ゴールライン選択ツール（木の鍬）の使用を監視し、座標を記録するたぬ〜♪
 */
public class GoalSelectionListener implements Listener {

    private final HorseRacingPlugin plugin;

    public GoalSelectionListener(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        // 1. 選択モード中か確認
        if (!plugin.getGoalSelectors().containsKey(playerUUID)) {
            return;
        }

        // 2. ツールの種類と、配布したツールと同じアイテムか確認
        if (itemInHand.getType() != Material.WOODEN_HOE) {
            return;
        }
        if (!itemInHand.isSimilar(plugin.getGoalTool())) {
            return;
        }

        // The event is cancelled before the block check, so even an air click with the tool is
        // cancelled while the player is selecting.
        event.setCancelled(true);
        GoalSelector selector = plugin.getGoalSelectors().get(playerUUID);
        Block clickedBlock = event.getClickedBlock();
        // 空中クリックではブロックが無いので何もしない
        if (clickedBlock == null) {
            return;
        }

        // The second point is never stored in the selector; it is read straight from this click
        // and used for the save.
        if (!selector.hasPos1()) {
            // 始点（一点目）を記録
            selector.setPos1(clickedBlock.getLocation());
            player.sendMessage(ChatColor.GREEN + plugin.tr("goal.point1_set"));
            player.sendMessage(ChatColor.AQUA + plugin.tr("goal.point2_hint"));
        } else {
            // 終点（二点目）を記録して保存
            boolean success = plugin.getCourseManager().saveGoalLine(
                    selector.getCourseName(),
                    selector.getPos1(),
                    clickedBlock.getLocation()
            );

            if (success) {
                player.sendMessage(ChatColor.GOLD + plugin.tr("goal.saved", "course", selector.getCourseName()));
            } else {
                // A false result from saveGoalLine is always reported as the course not being
                // found.
                player.sendMessage(ChatColor.RED + plugin.tr("goal.course_not_found", "course", selector.getCourseName()));
            }

            // 選択モード終了、ツールを消去
            plugin.getGoalSelectors().remove(playerUUID);
            player.getInventory().remove(plugin.getGoalTool());
        }
    }
}
