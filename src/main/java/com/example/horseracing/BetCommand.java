/*
 * Handles the betting command by opening a 27-slot chest menu that lists every race in
 * raceManager's active map. Each race becomes a paper item showing its course name, translated
 * state and length, plus a click prompt. With no active races, the menu holds a single barrier
 * item. Senders that are not players only get a translated message. All visible text comes from
 * plugin.tr keys.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class BetCommand implements CommandExecutor {

    private final RaceManager raceManager;
    private final HorseRacingPlugin plugin;

    public BetCommand(HorseRacingPlugin plugin, RaceManager raceManager) {
        this.plugin = plugin;
        this.raceManager = raceManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks cannot open an inventory, so they get a message, and
        // returning true suppresses the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.tr("command.player_only"));
            return true;
        }

        // 27 slots make three rows, and a null holder means no block or entity owns the menu.
        Inventory betGUI = Bukkit.createInventory(null, 27,
                ChatColor.DARK_GREEN + plugin.tr("bet_command.active_races_title"));

        Map<String, Race> activeRaces = raceManager.getActiveRaces();

        // レースが開催されていなければ、その旨を伝える
        if (activeRaces.isEmpty()) {
            ItemStack noRaceItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = noRaceItem.getItemMeta();
            meta.setDisplayName(ChatColor.RED + plugin.tr("bet_command.no_race"));
            noRaceItem.setItemMeta(meta);
            // Slot 13 is the centre of the 3×9 grid.
            betGUI.setItem(13, noRaceItem);
        } else {
            // 複数のレースを一覧表示
            for (Race race : activeRaces.values()) {
                ItemStack raceItem = new ItemStack(Material.PAPER);
                ItemMeta meta = raceItem.getItemMeta();
                meta.setDisplayName(ChatColor.WHITE + "" + ChatColor.BOLD + race.getCourse().getCourseName());

                List<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "--------------------");
                lore.add(ChatColor.AQUA + plugin.tr("bet_command.state") + ": " + getFriendlyRaceState(race.getState()));
                // Whole meters with rounding, so 1799.6 shows as "1800m".
                lore.add(ChatColor.AQUA + plugin.tr("bet_command.distance") + ": " + String.format("%.0f", race.getCourse().getCourseLength()) + "m");
                lore.add(ChatColor.GRAY + "--------------------");
                lore.add(ChatColor.YELLOW + plugin.tr("bet_command.click_to_open"));

                meta.setLore(lore);
                raceItem.setItemMeta(meta);
                betGUI.addItem(raceItem);
            }
        }

        player.openInventory(betGUI);
        return true;
    }

    /**
     * Race.RaceStateを、プレイヤーにとって分かりやすい文字列に変換する
     * @param state Raceクラスのステータス
     * @return 翻訳された文字列
     */
    private String getFriendlyRaceState(Race.RaceState state) {
        // WAITING, STANDBY and COUNTDOWN all show as accepting bets. Any other state falls to the
        // default and shows the unknown text.
        return switch (state) {
            case WAITING, STANDBY, COUNTDOWN -> ChatColor.GREEN + plugin.tr("bet_command.state_accepting");
            case RUNNING -> ChatColor.RED + plugin.tr("bet_command.state_running");
            case FINISHED -> ChatColor.GRAY + plugin.tr("bet_command.state_finished");
            default -> plugin.tr("bet_command.state_unknown");
        };
    }
}
