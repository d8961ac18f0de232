/*
 * Adds a course checkpoint when a player who has a CourseBuilder in the plugin's map right-clicks
 * a block while holding the plugin's course wand. Each accepted click is cancelled and stored as a
 * point above the clicked block. The player is then told how many checkpoints the builder now
 * holds.
 */
package com.example.horseracing;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * コース作成モード中、マーカー（ブレイズロッド）で右クリックしたブロックをチェックポイントに追加するたぬ〜♪
 */
public class CourseListener implements Listener {

    private final HorseRacingPlugin plugin;

    public CourseListener(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // 1. コース作成モード中か確認
        CourseBuilder builder = plugin.getCourseBuilders().get(playerUUID);
        // Players not in course mode, and left clicks or clicks in the air, return before the
        // event is touched, so normal interaction is left as it is.
        if (builder == null || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // 2. 配布したマーカーを持っているか確認
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // isSimilar ignores stack size but compares type and meta, so a plain blaze rod without
        // the wand's meta does not add a point.
        if (!itemInHand.isSimilar(plugin.getCourseWand())) {
            return;
        }

        event.setCancelled(true);
        // スポーン地点と同じく、ブロック中央の上に置く
        Location checkpoint = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
        // getClickedBlock is set because the action is RIGHT_CLICK_BLOCK; clicking block 0 63 0
        // stores 0.5, 64.0, 0.5.
        builder.addCheckpoint(checkpoint);
        player.sendMessage(ChatColor.GREEN + plugin.tr("course.checkpoint_added", "count", builder.getCheckpoints().size()));
    }
}
