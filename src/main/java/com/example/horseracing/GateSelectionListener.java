/*
 * Turns block clicks made with the gate tool into the two corners of a starting gate for a course.
 * A player is handled only while the plugin's gate-selector map holds an entry for them and the
 * held item matches the gate tool. A left click sets the first point, a right click sets the
 * second, and once the selector is ready the points go to CourseManager.saveGate. After a save
 * attempt, whether it succeeds or not, the player leaves selection mode and the tool is taken from
 * their inventory.
 */
package com.example.horseracing;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * ゲート選択ツールの使用を監視し、座標を記録するたぬ〜♪
 */
public class GateSelectionListener implements Listener {

    private final HorseRacingPlugin plugin;

    public GateSelectionListener(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // 1. そのプレイヤーが選択モードか確認
        if (!plugin.getGateSelectors().containsKey(playerUUID)) {
            return;
        }

        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        if (!itemInHand.isSimilar(plugin.getGateTool())) {
            return;
        }

        Action action = event.getAction();
        // Air clicks and physical actions return here, so getClickedBlock below is reached only
        // for block clicks.
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // 2. クリックイベントを無効化（ブロック破壊防止）
        event.setCancelled(true);

        Block clickedBlock = event.getClickedBlock();
        GateSelector selector = plugin.getGateSelectors().get(playerUUID);

        if (action == Action.LEFT_CLICK_BLOCK) {
            selector.setPos1(clickedBlock.getLocation());
            player.sendMessage(ChatColor.GREEN + plugin.tr("gate.point1_set"));
        } else {
            selector.setPos2(clickedBlock.getLocation());
            player.sendMessage(ChatColor.GREEN + plugin.tr("gate.point2_set"));
        }

        // 3. 両方設定されたらコースに保存！
        if (selector.isReady()) {
            // Selection mode ends whatever the result, so after a failed save the player must
            // start a new selection.
            boolean success = plugin.getCourseManager().saveGate(
                    selector.getCourseName(), 
                    selector.getPos1(), 
                    selector.getPos2()
            );

            if (success) {
                player.sendMessage(ChatColor.GOLD + plugin.tr("gate.saved", "course", selector.getCourseName()));
            } else {
                player.sendMessage(ChatColor.RED + plugin.tr("gate.save_failed"));
            }

            // 選択モード終了
            plugin.getGateSelectors().remove(playerUUID);
            
            // ツールを消去
            player.getInventory().remove(plugin.getGateTool());
        }
    }
}
