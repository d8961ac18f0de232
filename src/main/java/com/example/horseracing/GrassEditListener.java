/*
 * Records the corners of a grass-clearing area. When a player with an active session clicks a
 * block while holding the tool in the main hand, a left click stores the first corner and a right
 * click stores the second, each confirmed by a translated message. The session is looked up by
 * player UUID in the plugin's map, so the corners land in that player's GrassEditSession object.
 */
package com.example.horseracing;

import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * 草刈りツールの使用を監視し、範囲の角を記録するたぬ〜♪
 */
public class GrassEditListener implements Listener {

    private final HorseRacingPlugin plugin;

    public GrassEditListener(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // 1. 草刈り編集中で、ツールを持っているか確認
        GrassEditSession session = plugin.getGrassEditSessions().get(playerUUID);
        // isSimilar ignores stack size, so any amount of the tool counts. A player without a
        // session leaves the event untouched.
        if (session == null || !player.getInventory().getItemInMainHand().isSimilar(plugin.getGrassEditTool())) {
            return;
        }

        Action action = event.getAction();
        // Clicks on air return here before the event is cancelled, so they stay normal and
        // getClickedBlock below is never null.
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // 2. クリックイベントを無効化（ブロック破壊防止）
        event.setCancelled(true);

        if (action == Action.LEFT_CLICK_BLOCK) {
            session.setPos1(event.getClickedBlock().getLocation());
            player.sendMessage(ChatColor.GREEN + plugin.tr("grass.pos1_set"));
        } else {
            session.setPos2(event.getClickedBlock().getLocation());
            player.sendMessage(ChatColor.GREEN + plugin.tr("grass.pos2_set"));
        }
    }
}
