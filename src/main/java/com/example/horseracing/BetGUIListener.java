/*
 * Runs a chest-inventory betting menu for horse races. It recognises its own screens by view
 * title, cancels every click on them, and sends clicks in the top inventory to one handler per
 * screen. A player's choices are held in a BettingSession from BettingManager; the session starts
 * when a standby race is picked and ends on confirmation, on the barrier exit from the type
 * screen, or when betting has closed. Screens run from race list to bet type, then to a bet mode
 * screen for multi-horse types, then to a horse picker, then to the bet slip, where each line's
 * amount moves in steps of 100. Confirmation withdraws the slip total through EconomyManager and
 * checks again that the race accepts bets, refunding if it does not. It then records a BetTicket
 * for each line with a positive amount and feeds that stake into the race's odds manager.
 */
package com.example.horseracing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Keeps no per-player state of its own: the fields are final references to shared managers, and
 * every selection lives in the session that bettingManager returns for the clicking player, so one
 * instance serves all players.
 */
public class BetGUIListener implements Listener {

    private final HorseRacingPlugin plugin;
    private final RaceManager raceManager;
    private final BettingManager bettingManager;
    private final EconomyManager economyManager;

    /**
     * Title builders rebuild their text from plugin.tr on every call. A screen's title must be
     * built with the same helper its open method used, or onInventoryClick will not recognise it
     * as a bet screen.
     */
    private String raceListTitle() { return ChatColor.DARK_GREEN + plugin.tr("bet_gui.race_list_title"); }
    private String betTypePrefix() { return ChatColor.DARK_AQUA + plugin.tr("bet_gui.bet_type_prefix"); }
    private String singleHorsePrefix() { return ChatColor.DARK_GREEN + plugin.tr("bet_gui.single_prefix"); }
    /**
     * Unlike the other prefixes, the mode screen prefix is a fixed literal rather than a
     * translation key, so it does not change with the translation text.
     */
    private String betModePrefix() { return ChatColor.DARK_PURPLE + "賭けモード: "; }
    private String exactaPrefix() { return ChatColor.DARK_RED + plugin.tr("bet_gui.exacta_prefix"); }
    /**
     * The quinella and trio screens share this prefix and differ only in the short type name after
     * it, which is why the dispatch below tests the trio title by equality before the general
     * prefix test.
     */
    private String twoHorsePrefix() { return ChatColor.DARK_GREEN + plugin.tr("bet_gui.two_horse_prefix"); }
    private String trifectaPrefix() { return ChatColor.DARK_BLUE + plugin.tr("bet_gui.trifecta_prefix"); }
    private String betSlipPrefix() { return ChatColor.DARK_GREEN + plugin.tr("bet_gui.slip_prefix"); }

    public BetGUIListener(HorseRacingPlugin plugin, RaceManager raceManager, BettingManager bettingManager, EconomyManager economyManager) {
        this.plugin = plugin;
        this.raceManager = raceManager;
        this.bettingManager = bettingManager;
        this.economyManager = economyManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Only players carry a session, so clicks by any other human entity are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // ベットGUI以外のインベントリには干渉しない。ベットGUIでは下段（自分の持ち物）のクリックも止める
        boolean betGui = title.equals(raceListTitle()) || title.equals(ChatColor.DARK_GREEN + plugin.tr("bet_gui.amount_input_title"))
                || Stream.of(betTypePrefix(), betModePrefix(), trifectaPrefix(), singleHorsePrefix(), twoHorsePrefix(), exactaPrefix(), betSlipPrefix()).anyMatch(title::startsWith);
        // Screens that are not bet screens return before the cancel, so other inventories keep
        // their normal click behaviour.
        if (!betGui) return;
        // Cancelling before the top-inventory check also blocks clicks in the player's own
        // inventory below the menu, so items cannot be moved into or out of the menu.
        event.setCancelled(true);

        // Clicks outside any inventory or in the bottom inventory stop here, so every slot number
        // the handlers read refers to the menu's own slots.
        if (event.getClickedInventory() == null || !event.getView().getTopInventory().equals(event.getClickedInventory())) {
            return;
        }

        // Branches are tested in order and the first match wins. Because the trio title also
        // starts with twoHorsePrefix, its exact-title test must stay above the quinella prefix
        // test.
        if (title.equals(raceListTitle())) {
            handleRaceListClick(event, player);
        } else if (title.startsWith(betTypePrefix())) {
            handleBetTypeClick(event, player);
        } else if (title.startsWith(betModePrefix())) {
            handleBetModeClick(event, player);
        } else if (title.startsWith(trifectaPrefix())) {
            handleTrifectaGUIClick(event, player);
        } else if (title.startsWith(singleHorsePrefix())) {
            handleSingleHorseSelectionGUIClick(event, player);
        } else if (title.equals(twoHorsePrefix() + plugin.tr("bet_gui.type_trio_short"))) {
            handleTrioGUIClick(event, player);
        } else if (title.startsWith(twoHorsePrefix())) {
            handleQuinellaGUIClick(event, player);
        } else if (title.startsWith(exactaPrefix())) {
            handleExactaGUIClick(event, player);
        } else if (title.startsWith(betSlipPrefix())) {
            handleBetSlipGUIClick(event, player);
        } else if (title.equals(ChatColor.DARK_GREEN + plugin.tr("bet_gui.amount_input_title"))) {
            // No action needed here
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
    }

    /**
     * Race entries are the paper items. The colour-stripped display name is the lookup key for
     * raceManager, so the race list must name each item exactly as the race is registered.
     */
    private void handleRaceListClick(InventoryClickEvent event, Player player) {
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() != Material.PAPER) return;
        String raceName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName());
        Race race = raceManager.getRace(raceName);
        // A missing race or any state other than STANDBY closes the menu instead of starting a
        // session.
        if (race == null || race.getState() != Race.RaceState.STANDBY) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.race_not_available"));
            player.closeInventory();
            return;
        }
        // The session has to exist before the type screen opens, because handleBetTypeClick closes
        // the menu when it finds no session.
        bettingManager.startSession(player, race);
        openBetTypeGUI(player, race);
    }

    /**
     * A three-row screen with six type buttons and a barrier. The click handler picks the type by
     * item material, not by slot, so each material must appear only once here, while slot
     * positions can move freely.
     */
    private void openBetTypeGUI(Player player, Race race) {
        String title = betTypePrefix() + race.getCourse().getCourseName();
        Inventory betTypeGUI = Bukkit.createInventory(null, 27, title);
        betTypeGUI.setItem(10, createButton(Material.GOLD_NUGGET, ChatColor.GOLD + plugin.tr("bet_gui.type_win"), plugin.tr("bet_gui.type_win_desc")));
        betTypeGUI.setItem(11, createButton(Material.IRON_NUGGET, ChatColor.GRAY + plugin.tr("bet_gui.type_place"), plugin.tr("bet_gui.type_place_desc")));
        betTypeGUI.setItem(13, createButton(Material.DIAMOND, ChatColor.AQUA + plugin.tr("bet_gui.type_trifecta"), plugin.tr("bet_gui.type_trifecta_desc")));
        betTypeGUI.setItem(14, createButton(Material.EMERALD, ChatColor.GREEN + plugin.tr("bet_gui.type_trio"), plugin.tr("bet_gui.type_trio_desc")));
        betTypeGUI.setItem(15, createButton(Material.COPPER_INGOT, ChatColor.RED + plugin.tr("bet_gui.type_quinella"), plugin.tr("bet_gui.type_quinella_desc")));
        betTypeGUI.setItem(16, createButton(Material.IRON_INGOT, ChatColor.DARK_GRAY + plugin.tr("bet_gui.type_exacta"), plugin.tr("bet_gui.type_exacta_desc")));
        betTypeGUI.setItem(26, createButton(Material.BARRIER, ChatColor.RED + plugin.tr("bet_gui.back_to_race_list")));
        player.openInventory(betTypeGUI);
    }
    
    private void handleBetTypeClick(InventoryClickEvent event, Player player) {
        ItemStack clickedItem = event.getCurrentItem();
        // Clicks on empty slots are ignored.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.session_not_found"));
            player.closeInventory();
            return;
        }

        // WIN and PLACE go straight to the single-horse picker. The four multi-horse types go to
        // the mode screen first. Materials with no case, such as clicks on blank slots holding
        // items, do nothing.
        switch (clickedItem.getType()) {
            case GOLD_NUGGET:
                session.setBetType(BettingSession.BetType.WIN);
                openSingleHorseSelectionGUI(player, session);
                break;
            case IRON_NUGGET:
                session.setBetType(BettingSession.BetType.PLACE);
                openSingleHorseSelectionGUI(player, session);
                break;
            case COPPER_INGOT:
                session.setBetType(BettingSession.BetType.QUINELLA);
                openBetModeGUI(player, session);
                break;
            case IRON_INGOT:
                session.setBetType(BettingSession.BetType.EXACTA);
                openBetModeGUI(player, session);
                break;
            case EMERALD:
                session.setBetType(BettingSession.BetType.TRIO);
                openBetModeGUI(player, session);
                break;
            case DIAMOND:
                session.setBetType(BettingSession.BetType.TRIFECTA);
                openBetModeGUI(player, session);
                break;
            // The barrier ends the session before leaving. The racebet command is then run through
            // the scheduler on a later server tick, not inside this click event.
            case BARRIER:
                bettingManager.endSession(player);
                player.closeInventory();
                Bukkit.getScheduler().runTask(plugin, () -> player.performCommand("racebet"));
                break;
        }
    }

    /**
     * The normal and one-axis buttons are always shown. The BOX button is added only for QUINELLA
     * and TRIO, so exacta and trifecta offer two modes.
     */
    private void openBetModeGUI(Player player, BettingSession session) {
        String title = betModePrefix() + session.getRace().getCourse().getCourseName();
        Inventory gui = Bukkit.createInventory(null, 27, title);
        gui.setItem(11, createButton(Material.BOOK, ChatColor.GREEN + "通常", ChatColor.GRAY + "1点またはフォーメーションで購入"));
        if (session.getBetType() == BettingSession.BetType.QUINELLA || session.getBetType() == BettingSession.BetType.TRIO) {
            gui.setItem(13, createButton(Material.CHEST, ChatColor.GOLD + "BOX", ChatColor.GRAY + "選んだ馬の組み合わせを全通り購入"));
        }
        gui.setItem(15, createButton(Material.TARGET, ChatColor.AQUA + "軸1頭流し", ChatColor.GRAY + "軸馬1頭 + 相手を選択"));
        gui.setItem(26, createButton(Material.BARRIER, ChatColor.RED + "← 賭け式選択に戻る"));
        player.openInventory(gui);
    }

    /**
     * The session is checked before the clicked item, so a missing session closes the menu even on
     * a blank click.
     */
    private void handleBetModeClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.closeInventory();
            return;
        }
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        switch (clickedItem.getType()) {
            case BOOK:
                // Each mode choice clears the current picks first, so horses chosen under one mode
                // never carry into another.
                session.clearAllSelections();
                session.setBetMode(BettingSession.BetMode.NORMAL);
                openBetDetailGUI(player, session);
                break;
            case CHEST:
                session.clearAllSelections();
                session.setBetMode(BettingSession.BetMode.BOX);
                openBetDetailGUI(player, session);
                break;
            case TARGET:
                session.clearAllSelections();
                session.setBetMode(BettingSession.BetMode.FORMATION);
                openBetDetailGUI(player, session);
                break;
            // Going back to the type screen keeps the session, with its race and slip, and only
            // shows the type buttons again.
            case BARRIER:
                openBetTypeGUI(player, session.getRace());
                break;
        }
    }
    
    /**
     * Chooses the picker screen from the session's bet type. WIN and PLACE reach the default
     * branch. The slip screen's back button also comes through here to return to the picker for
     * the current type.
     */
    private void openBetDetailGUI(Player player, BettingSession session) {
        switch (session.getBetType()) {
            case QUINELLA:
                openQuinellaGUI(player, session);
                break;
            case EXACTA:
                openExactaGUI(player, session);
                break;
            case TRIO:
                openTrioGUI(player, session);
                break;
            case TRIFECTA:
                openTrifectaGUI(player, session);
                break;
            default:
                openSingleHorseSelectionGUI(player, session); // Handles different naming internally
                break;
        }
    }
    
    /**
     * Lays out a grid. Row 0 holds horse heads in columns 1 to 8, rows 1 to 3 hold panes for
     * first, second and third, row 4 holds odds nuggets, column 0 holds row labels, and row 5
     * holds the controls. With eight horses per page, 10 competitors make ceil(10/8)=2 pages, and
     * page 2 starts at index 8 and fills only columns 1 and 2.
     */
    private void openTrifectaGUI(Player player, BettingSession session) {
        String title = trifectaPrefix() + session.getRace().getCourse().getCourseName();
        Inventory gui = Bukkit.createInventory(null, 54, title);
        List<RacingHorse> competitors = session.getRace().getCompetitors();
        Map<Integer, List<RacingHorse>> selections = session.getFormationSelections();
        int page = session.getCurrentPage();
        final int HORSES_PER_PAGE = 8;
        // With no competitors totalPages is 0, so page 1 shows neither arrow.
        int totalPages = (int) Math.ceil((double) competitors.size() / HORSES_PER_PAGE);

        plugin.debugLog("Trifecta GUIを開きます。 Page: " + page + "/" + totalPages);

        gui.setItem(9, createButton(Material.GOLD_BLOCK, ChatColor.GOLD + plugin.tr("bet_gui.label_first")));
        gui.setItem(18, createButton(Material.IRON_BLOCK, ChatColor.GRAY + plugin.tr("bet_gui.label_second")));
        gui.setItem(27, createButton(Material.COPPER_BLOCK, ChatColor.RED + plugin.tr("bet_gui.label_third")));
        gui.setItem(36, createButton(Material.BOOK, ChatColor.YELLOW + plugin.tr("bet_gui.label_win_odds")));

        // Page numbers start at 1, so page 1 starts at index 0 and page 3 at index 16.
        int startIndex = (page - 1) * HORSES_PER_PAGE;
        for (int i = 0; i < HORSES_PER_PAGE; i++) {
            int competitorIndex = startIndex + i;
            if (competitorIndex >= competitors.size()) break;
            RacingHorse horse = competitors.get(competitorIndex);
            int column = i + 1;

            plugin.debugLog("  -> Slot " + column + " に " + horse.getHorseNumber() + "番 " + horse.getName() + " を配置します。 (Index: " + competitorIndex + ")");

            // The head goes into row 0 at the horse's column, so slot number equals column number.
            gui.setItem(column, createButton(Material.PLAYER_HEAD, ChatColor.WHITE + plugin.tr("bet_gui.horse_number", "number", horse.getHorseNumber()), horse.getName()));
            // Each rank row gets a pane at 9*rank+column; for rank 2, column 3 that is slot 21.
            // The pane is lime when the horse is in that rank's list in the formation selections
            // and gray otherwise.
            for (int rank = 1; rank <= 3; rank++) {
                Material paneMaterial = Material.GRAY_STAINED_GLASS_PANE;
                if (selections.containsKey(rank) && selections.get(rank).contains(horse)) {
                    paneMaterial = Material.LIME_STAINED_GLASS_PANE;
                }
                gui.setItem(9 * rank + column, createButton(paneMaterial, " "));
            }
            double winOdds = session.getRace().getOddsManager().getWinOdds(horse);
            ItemStack oddsItem = new ItemStack(Material.GOLD_NUGGET);
            // The stack size shows the whole part of the win odds, clamped to a legal stack: 3.7
            // gives 3 nuggets, 0.5 gives 1, and 120 gives 64. The display name keeps one decimal
            // place.
            int oddsAmount = (int) winOdds;
            oddsAmount = Math.max(1, Math.min(64, oddsAmount));
            oddsItem.setAmount(oddsAmount);
            ItemMeta oddsMeta = oddsItem.getItemMeta();
            if (oddsMeta != null) {
                oddsMeta.setDisplayName(ChatColor.YELLOW + plugin.tr("bet_gui.odds_display", "odds", String.format("%.1f", winOdds)));
                oddsItem.setItemMeta(oddsMeta);
            }
            // Odds sit in row 4, directly under the horse's column.
            gui.setItem(36 + column, oddsItem);
        }

        // Arrows are drawn only when there is a page to move to. The centre paper shows the page
        // as current over total.
        if (page > 1) gui.setItem(45, createButton(Material.ARROW, ChatColor.YELLOW + plugin.tr("bet_gui.prev_page")));
        gui.setItem(48, createButton(Material.TNT, ChatColor.RED + plugin.tr("bet_gui.clear_selection")));
        gui.setItem(49, createButton(Material.PAPER, plugin.tr("bet_gui.page"), page + " / " + totalPages));
        if (page < totalPages) gui.setItem(51, createButton(Material.ARROW, ChatColor.YELLOW + plugin.tr("bet_gui.next_page")));
        gui.setItem(53, createButton(Material.EMERALD_BLOCK, ChatColor.GREEN + plugin.tr("bet_gui.proceed_amount")));
        player.openInventory(gui);
    }

    /**
     * Control slots are handled first by number. Any other slot is decoded as a row and column of
     * the rank grid.
     */
    private void handleTrifectaGUIClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.closeInventory();
            return;
        }
        int slot = event.getSlot();
        ItemStack clickedItem = event.getCurrentItem();
        // Clicks on slots with no item stop here.
        if (clickedItem == null) return;

        switch (slot) {
            case 45:
                // Both arrows change the session's page and redraw, and the new page decides which
                // horses the columns map to.
                session.setCurrentPage(session.getCurrentPage() - 1);
                openTrifectaGUI(player, session);
                return;
            case 48:
                // Clearing resets the selections and redraws, and the page number is kept.
                session.clearAllSelections();
                openTrifectaGUI(player, session);
                return;
            case 51:
                session.setCurrentPage(session.getCurrentPage() + 1);
                openTrifectaGUI(player, session);
                return;
            case 53:
                if (session == null) {
                    player.closeInventory();
                    return;
                }
                Map<Integer, List<RacingHorse>> selections = session.getFormationSelections();
                // Every one of the three ranks needs at least one horse before anything is added.
                if (!selections.containsKey(1) || !selections.containsKey(2) || !selections.containsKey(3) ||
                    selections.get(1).isEmpty() || selections.get(2).isEmpty() || selections.get(3).isEmpty()) {
                    player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.trifecta_select_required"));
                    return;
                }
                // 軸1頭流し（BetMode.FORMATION）では1着の軸は1頭のみ
                if (session.getBetMode() == BettingSession.BetMode.FORMATION && selections.get(1).size() != 1) {
                    // In one-axis mode the first-place row is the axis, so it must hold exactly
                    // one horse, while rows 2 and 3 may hold several.
                    player.sendMessage(ChatColor.RED + "軸1頭流しでは、軸は1頭だけ選択してください。");
                    return;
                }
                // デフォルト金額100で買い目に追加
                session.addFormationSelectionsToSlip(100);
                // After the picks are added at the default amount of 100 shown in the comment
                // above, the slip screen opens so the player can change amounts.
                openBetSlipGUI(player, session);
                return;

            default:
                // Slot 21 decodes to row 2, column 3, and the row doubles as the rank. Row 0
                // heads, row 4 odds, row 5 controls and the column 0 labels all fall outside the
                // accepted range and are ignored.
                int row = slot / 9;
                int column = slot % 9;

                if (row < 1 || row > 3 || column < 1 || column > 8) {
                    return;
                }

                int page = session.getCurrentPage();
                final int HORSES_PER_PAGE = 8;
                // This uses the same formula the drawing code uses, so a click maps to the horse
                // shown above it; page 2, column 3 gives index 8+2=10.
                int competitorIndex = (page - 1) * HORSES_PER_PAGE + (column - 1);
                List<RacingHorse> competitors = session.getRace().getCompetitors();
                if (competitorIndex >= competitors.size()) {
                    return;
                }
                RacingHorse clickedHorse = competitors.get(competitorIndex);
                // The row number is the rank key, the same key openTrifectaGUI checks when it
                // colours panes.
                session.toggleFormationSelection(row, clickedHorse);
                openTrifectaGUI(player, session);
                return;
        }
    }

    /**
     * Used for both WIN and PLACE; any type other than WIN gets the place label in the title.
     * Horses fill slots 0 to 44 in list order, and a glint marks the current pick, which is kept
     * in the session's box selection list.
     */
    private void openSingleHorseSelectionGUI(Player player, BettingSession session) {
        BettingSession.BetType betType = session.getBetType();
        String typeName = (betType == BettingSession.BetType.WIN) ? plugin.tr("bet_gui.type_win_short") : plugin.tr("bet_gui.type_place_short");
        String title = singleHorsePrefix() + typeName;
        Inventory gui = Bukkit.createInventory(null, 54, title);
        List<RacingHorse> competitors = session.getRace().getCompetitors();
        List<RacingHorse> selection = session.getBoxSelections();

        // The cap of 45 keeps the heads out of the bottom row, where the clear and add buttons
        // sit.
        for (int i = 0; i < competitors.size() && i < 45; i++) {
            RacingHorse horse = competitors.get(i);
            ItemStack horseItem = createButton(Material.PLAYER_HEAD,
                    ChatColor.WHITE + plugin.tr("bet_gui.horse_with_name", "number", horse.getHorseNumber(), "name", horse.getName()),
                    ChatColor.YELLOW + plugin.tr("bet_gui.odds_display", "odds", String.format("%.1f", session.getRace().getOddsManager().getWinOdds(horse))));
            if (selection.contains(horse)) {
                ItemMeta meta = horseItem.getItemMeta();
                // The enchantment is added with level limits ignored and its tooltip line hidden,
                // so only the glint shows which horse is picked.
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                horseItem.setItemMeta(meta);
            }
            gui.setItem(i, horseItem);
        }

        gui.setItem(48, createButton(Material.TNT, ChatColor.RED + plugin.tr("bet_gui.clear_selection")));
        gui.setItem(50, createButton(Material.EMERALD_BLOCK, ChatColor.GREEN + plugin.tr("bet_gui.add_to_slip")));
        player.openInventory(gui);
    }
    
    private void handleSingleHorseSelectionGUIClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.closeInventory();
            return;
        }
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        int slot = event.getSlot();

        // Slot 48 is the clear button and slot 50 is the add button, matching where
        // openSingleHorseSelectionGUI places them.
        if (slot == 48) {
            session.clearAllSelections();
            openSingleHorseSelectionGUI(player, session);
        } else if (slot == 50) { // "Add to Slip"
            // An empty pick list leaves the slip unchanged and sends a message.
            if (session.getBoxSelections().isEmpty()) {
                player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.select_one"));
                return;
            }
            // A single-horse bet is a one-element list of the horse's UUID, the same shape as
            // multi-horse slip lines.
            RacingHorse selectedHorse = session.getBoxSelections().get(0);
            List<UUID> combo = Collections.singletonList(selectedHorse.getHorseUUID());

            // Add to slip unless already present
            if (session.getBettingSlip().stream().noneMatch(item -> item.horseUUIDs().equals(combo))) {
                 session.getBettingSlip().add(new BettingSlipItem(combo, 100)); // Default amount is 100
            }
            session.clearAllSelections(); // Clear for next selection
            openBetSlipGUI(player, session);

        } else if (clickedItem.getType() == Material.PLAYER_HEAD) {
            // 常に単一選択
            String horseName = ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName().split(" ", 2)[1]);
            // The horse is found by name, taking the text after the first space of the head's
            // display name. The translated horse_with_name text must therefore contain a space,
            // with the name after it. If two horses share a name, the first one in the list is
            // used.
            RacingHorse clickedHorse = session.getRace().getCompetitors().stream().filter(h -> h.getName().equals(horseName)).findFirst().orElse(null);
            if (clickedHorse != null) {
                // 新しい選択を設定する前に、既存の選択をクリアする
                session.clearAllSelections();
                // Toggling right after clearing leaves exactly one horse picked, so clicking the
                // picked horse again still keeps it picked.
                session.toggleBoxSelection(clickedHorse);
                openSingleHorseSelectionGUI(player, session);
            }
        }
    }

    /**
     * Uses the same layout as the single picker, with heads at slots 0 to 44 indexed by competitor
     * position. In one-axis mode the axis is stored apart from the box list and glints as well.
     * The lore on the add button counts only box selections, against a maximum of 2.
     */
    private void openQuinellaGUI(Player player, BettingSession session) {
        String title = twoHorsePrefix() + plugin.tr("bet_gui.type_quinella_short");
        Inventory gui = Bukkit.createInventory(null, 54, title);
        List<RacingHorse> competitors = session.getRace().getCompetitors();
        List<RacingHorse> selection = session.getBoxSelections();
        boolean nagashiMode = session.getBetMode() == BettingSession.BetMode.FORMATION;
        RacingHorse axisHorse = session.getAxisHorse();

        for (int i = 0; i < competitors.size() && i < 45; i++) {
            RacingHorse horse = competitors.get(i);
            ItemStack horseItem = createButton(Material.PLAYER_HEAD,
                    ChatColor.WHITE + plugin.tr("bet_gui.horse_with_name", "number", horse.getHorseNumber(), "name", horse.getName()),
                    ChatColor.YELLOW + plugin.tr("bet_gui.odds_display", "odds", String.format("%.1f", session.getRace().getOddsManager().getWinOdds(horse))));
            if (selection.contains(horse) || (nagashiMode && axisHorse != null && axisHorse.equals(horse))) {
                ItemMeta meta = horseItem.getItemMeta();
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                horseItem.setItemMeta(meta);
            }
            gui.setItem(i, horseItem);
        }

        gui.setItem(48, createButton(Material.TNT, ChatColor.RED + plugin.tr("bet_gui.clear_selection")));
        gui.setItem(50, createButton(Material.EMERALD_BLOCK, ChatColor.GREEN + plugin.tr("bet_gui.add_to_slip"), ChatColor.GRAY + plugin.tr("bet_gui.select_count", "selected", selection.size(), "max", 2)));
        player.openInventory(gui);
    }
    
    private void handleQuinellaGUIClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.closeInventory();
            return;
        }
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }
        int slot = event.getSlot();

        if (slot == 48) {
            session.clearAllSelections();
            openQuinellaGUI(player, session);
        } else if (slot == 50) { // "Add to Slip" button
            // 軸1頭流しでは軸馬も買い目に含める
            boolean withAxis = session.getBetMode() == BettingSession.BetMode.FORMATION && session.getAxisHorse() != null;
            // BOX・軸1頭流しでは選んだ馬の組み合わせを全通り買う
            boolean multi = session.getBetMode() != BettingSession.BetMode.NORMAL;
            int size = withAxis ? 1 : 2;
            if (multi ? session.getBoxSelections().size() < size : session.getBoxSelections().size() != size) {
                player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.select_two"));
                return;
            }
            // The slip is built from the box list with the size worked out above and a default
            // amount of 100 per line.
            session.addBoxSelectionsToSlip(size, 100);
            openBetSlipGUI(player, session);

        } else if (clickedItem.getType() == Material.PLAYER_HEAD) {
            // The head for competitor i was placed in slot i, so the slot number is used directly
            // as the list index. Slots past the competitor list are ignored.
            if (slot < 0 || slot >= 45 || slot >= session.getRace().getCompetitors().size()) {
                return;
            }
            RacingHorse clickedHorse = session.getRace().getCompetitors().get(slot);
            if (clickedHorse == null) {
                return;
            }
            // In one-axis mode, clicking when no axis is set makes that horse the axis, and
            // clicking the axis again clears it. Any other click toggles a partner. The horse is
            // removed from the partner list whenever it becomes or stops being the axis, so it
            // never sits in both.
            if (session.getBetMode() == BettingSession.BetMode.FORMATION) {
                if (session.getAxisHorse() == null || session.getAxisHorse().equals(clickedHorse)) {
                    session.setAxisHorse(session.getAxisHorse() != null && session.getAxisHorse().equals(clickedHorse) ? null : clickedHorse);
                    session.getBoxSelections().remove(clickedHorse);
                } else {
                    session.toggleBoxSelection(clickedHorse);
                }
            } else {
                // In NORMAL mode at most two horses can be picked. Once two are picked, clicking a
                // third calls remove on a horse not in the list, which changes nothing, so extra
                // clicks are ignored until one is deselected. BOX has no cap.
                if (session.getBoxSelections().contains(clickedHorse) || (session.getBetMode() == BettingSession.BetMode.NORMAL && session.getBoxSelections().size() >= 2)) {
                    session.getBoxSelections().remove(clickedHorse);
                } else {
                    session.toggleBoxSelection(clickedHorse);
                }
            }
            openQuinellaGUI(player, session);
        }
    }
    
    /**
     * Like the trifecta grid but with two rank rows. Odds move up to row 3 at 27+column. Clear and
     * add sit at slots 40 and 44 in row 4, and the page arrows sit in row 5.
     */
    private void openExactaGUI(Player player, BettingSession session) {
        String title = exactaPrefix() + session.getRace().getCourse().getCourseName();
        Inventory gui = Bukkit.createInventory(null, 54, title);
        List<RacingHorse> competitors = session.getRace().getCompetitors();
        Map<Integer, List<RacingHorse>> selections = session.getFormationSelections();

        int page = session.getCurrentPage();
        final int HORSES_PER_PAGE = 8;
        int totalPages = (int) Math.ceil((double)competitors.size() / HORSES_PER_PAGE);

        gui.setItem(9, createButton(Material.GOLD_BLOCK, ChatColor.GOLD + plugin.tr("bet_gui.label_first")));
        gui.setItem(18, createButton(Material.IRON_BLOCK, ChatColor.GRAY + plugin.tr("bet_gui.label_second")));
        gui.setItem(27, createButton(Material.BOOK, ChatColor.YELLOW + plugin.tr("bet_gui.label_win_odds")));

        int startIndex = (page - 1) * HORSES_PER_PAGE;
        for (int i = 0; i < HORSES_PER_PAGE; i++) {
            int competitorIndex = startIndex + i;
            if (competitorIndex >= competitors.size()) break;
            RacingHorse horse = competitors.get(competitorIndex);
            int column = i + 1;
            gui.setItem(column, createButton(Material.PLAYER_HEAD, ChatColor.WHITE + plugin.tr("bet_gui.horse_number", "number", horse.getHorseNumber()), horse.getName()));
            for (int rank = 1; rank <= 2; rank++) {
                Material paneMaterial = Material.GRAY_STAINED_GLASS_PANE;
                if (selections.containsKey(rank) && selections.get(rank).contains(horse)) {
                    paneMaterial = Material.LIME_STAINED_GLASS_PANE;
                }
                gui.setItem(9 * rank + column, createButton(paneMaterial, " "));
            }
            double winOdds = session.getRace().getOddsManager().getWinOdds(horse);
            // The odds stack size is clamped the same way as on the trifecta screen: the whole
            // part of the odds, kept between 1 and 64.
            ItemStack oddsItem = new ItemStack(Material.GOLD_NUGGET, Math.max(1, Math.min(64, (int) winOdds)));
            ItemMeta oddsMeta = oddsItem.getItemMeta();
            oddsMeta.setDisplayName(ChatColor.YELLOW + plugin.tr("bet_gui.odds_simple", "odds", String.format("%.1f", winOdds)));
            oddsItem.setItemMeta(oddsMeta);
            gui.setItem(27 + column, oddsItem);
        }

        gui.setItem(40, createButton(Material.TNT, ChatColor.RED + plugin.tr("bet_gui.clear_selection")));
        gui.setItem(44, createButton(Material.EMERALD_BLOCK, ChatColor.GREEN + plugin.tr("bet_gui.add_to_slip")));
        if (page > 1) gui.setItem(45, createButton(Material.ARROW, ChatColor.YELLOW + plugin.tr("bet_gui.prev_page")));
        if (page < totalPages) gui.setItem(51, createButton(Material.ARROW, ChatColor.YELLOW + plugin.tr("bet_gui.next_page")));
        player.openInventory(gui);
    }

    /**
     * There is no check on the clicked item here. Blank slots fall through to the grid decoding,
     * which ignores anything outside the rank rows.
     */
    private void handleExactaGUIClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.closeInventory();
            return;
        }
        int slot = event.getSlot();

        if (slot == 45) {
            // Going back is clamped so the page never drops below 1.
            session.setCurrentPage(Math.max(1, session.getCurrentPage() - 1));
            openExactaGUI(player, session);
            return;
        }
        if (slot == 40) {
            session.clearAllSelections();
            openExactaGUI(player, session);
            return;
        }
        if (slot == 51) {
            session.setCurrentPage(session.getCurrentPage() + 1);
            openExactaGUI(player, session);
            return;
        }
        if (slot == 44) { // "Add to Slip" button
            Map<Integer, List<RacingHorse>> selections = session.getFormationSelections();
            // Both first and second place need at least one horse.
            if (!selections.containsKey(1) || !selections.containsKey(2) || selections.get(1).isEmpty() || selections.get(2).isEmpty()) {
                player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.exacta_select_required"));
                return;
            }
            // In one-axis mode the first-place row is the axis and must hold exactly one horse.
            if (session.getBetMode() == BettingSession.BetMode.FORMATION && selections.get(1).size() != 1) {
                player.sendMessage(ChatColor.RED + "軸1頭流しでは、軸は1頭だけ選択してください。");
                return;
            }
            // Add directly to slip with default amount
            session.addExactaSelectionsToSlip(100);
            openBetSlipGUI(player, session);
            return;
        }

        // Only rows 1 and 2 are rank rows. Row 3 holds odds and row 4 holds the controls, so
        // clicks there are ignored.
        int row = slot / 9;
        int column = slot % 9;
        if (row < 1 || row > 2 || column < 1 || column > 8) return;

        // Uses the same page-to-index mapping as openExactaGUI, with eight horses per page.
        int competitorIndex = (session.getCurrentPage() - 1) * 8 + (column - 1);
        if (competitorIndex >= session.getRace().getCompetitors().size()) return;
        
        RacingHorse clickedHorse = session.getRace().getCompetitors().get(competitorIndex);
        session.toggleFormationSelection(row, clickedHorse);
        openExactaGUI(player, session);
    }
    
    /**
     * Shares its title prefix with the quinella screen. The exact suffix here is what
     * onInventoryClick matches to route clicks to handleTrioGUIClick. Horse slots and glints work
     * as on the quinella screen, but the counter in the lore has a maximum of 3.
     */
    private void openTrioGUI(Player player, BettingSession session) {
        String title = twoHorsePrefix() + plugin.tr("bet_gui.type_trio_short");
        Inventory gui = Bukkit.createInventory(null, 54, title);
        List<RacingHorse> competitors = session.getRace().getCompetitors();
        List<RacingHorse> selection = session.getBoxSelections();
        boolean nagashiMode = session.getBetMode() == BettingSession.BetMode.FORMATION;
        RacingHorse axisHorse = session.getAxisHorse();

        for (int i = 0; i < competitors.size() && i < 45; i++) {
            RacingHorse horse = competitors.get(i);
            ItemStack horseItem = createButton(Material.PLAYER_HEAD,
                    ChatColor.WHITE + plugin.tr("bet_gui.horse_with_name", "number", horse.getHorseNumber(), "name", horse.getName()),
                    ChatColor.YELLOW + plugin.tr("bet_gui.odds_display", "odds", String.format("%.1f", session.getRace().getOddsManager().getWinOdds(horse))));
            if (selection.contains(horse) || (nagashiMode && axisHorse != null && axisHorse.equals(horse))) {
                ItemMeta meta = horseItem.getItemMeta();
                meta.addEnchant(Enchantment.LURE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                horseItem.setItemMeta(meta);
            }
            gui.setItem(i, horseItem);
        }
        gui.setItem(48, createButton(Material.TNT, ChatColor.RED + plugin.tr("bet_gui.clear_selection")));
        gui.setItem(50, createButton(Material.EMERALD_BLOCK, ChatColor.GREEN + plugin.tr("bet_gui.add_to_slip"), ChatColor.GRAY + plugin.tr("bet_gui.select_count", "selected", selection.size(), "max", 3)));
        player.openInventory(gui);
    }

    private void handleTrioGUIClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) {
            player.closeInventory();
            return;
        }
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }
        int slot = event.getSlot();

        if (slot == 48) {
            session.clearAllSelections();
            openTrioGUI(player, session);
        } else if (slot == 50) { // "Add to Slip" button
            // 軸1頭流しでは軸馬も買い目に含める
            boolean withAxis = session.getBetMode() == BettingSession.BetMode.FORMATION && session.getAxisHorse() != null;
            // BOX・軸1頭流しでは選んだ馬の組み合わせを全通り買う
            boolean multi = session.getBetMode() != BettingSession.BetMode.NORMAL;
            // With an axis set, each combination takes 2 partners plus the axis; otherwise it
            // takes 3. One-axis mode with an axis therefore needs at least 2 partners, NORMAL
            // exactly 3, and BOX at least 3.
            int size = withAxis ? 2 : 3;
            if (multi ? session.getBoxSelections().size() < size : session.getBoxSelections().size() != size) {
                player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.select_three"));
                return;
            }
            // Uses the same box-to-slip call as quinella, differing only in combination size.
            session.addBoxSelectionsToSlip(size, 100);
            openBetSlipGUI(player, session);

        } else if (clickedItem.getType() == Material.PLAYER_HEAD) {
            // The slot number is the competitor index, as on the quinella screen.
            if (slot < 0 || slot >= 45 || slot >= session.getRace().getCompetitors().size()) {
                return;
            }
            RacingHorse clickedHorse = session.getRace().getCompetitors().get(slot);
            if (clickedHorse == null) {
                return;
            }
            // The axis rules match the quinella handler: the first click sets the axis, clicking
            // the axis clears it, and other clicks toggle partners.
            if (session.getBetMode() == BettingSession.BetMode.FORMATION) {
                if (session.getAxisHorse() == null || session.getAxisHorse().equals(clickedHorse)) {
                    session.setAxisHorse(session.getAxisHorse() != null && session.getAxisHorse().equals(clickedHorse) ? null : clickedHorse);
                    session.getBoxSelections().remove(clickedHorse);
                } else {
                    session.toggleBoxSelection(clickedHorse);
                }
            } else {
                // NORMAL mode caps the picks at three; a click on a fourth horse is a no-op
                // remove. BOX has no cap.
                if (session.getBoxSelections().contains(clickedHorse) || (session.getBetMode() == BettingSession.BetMode.NORMAL && session.getBoxSelections().size() >= 3)) {
                    session.getBoxSelections().remove(clickedHorse);
                } else {
                    session.toggleBoxSelection(clickedHorse);
                }
            }
            openTrioGUI(player, session);
        }
    }
    
    /**
     * Shows up to five slip lines, one per row in rows 0 to 4. Each row has the combination at
     * offset 0, the amount at 2, minus at 4, plus at 5 and delete at 7; line index 2 starts at
     * slot 18, so its minus button is at 22. Lines after the fifth stay in the slip without a row.
     */
    private void openBetSlipGUI(Player player, BettingSession session) {
        String title = betSlipPrefix() + session.getRace().getCourse().getCourseName();
        Inventory gui = Bukkit.createInventory(null, 54, title);
        List<BettingSlipItem> slipItems = session.getBettingSlip();

        // Display up to 5 items
        for (int i = 0; i < 5 && i < slipItems.size(); i++) {
            BettingSlipItem item = slipItems.get(i);
            int row = i * 9;

            // Horse numbers are joined with arrows in the stored UUID order, which for exacta and
            // trifecta lines is the finishing order. The horse returned by getHorseByUUID is used
            // directly.
            String comboStr = item.horseUUIDs().stream()
                .map(uuid -> plugin.tr("bet_gui.horse_number", "number", session.getRace().getHorseByUUID(uuid).getHorseNumber()))
                .collect(Collectors.joining("→"));
            gui.setItem(row, createButton(Material.PAPER, ChatColor.WHITE + comboStr));
            
            // Display current amount
            gui.setItem(row + 2, createButton(Material.GOLD_NUGGET, ChatColor.GOLD + plugin.tr("bet_gui.amount_g", "amount", item.amount())));
            
            gui.setItem(row + 4, createButton(Material.RED_WOOL, ChatColor.RED + plugin.tr("bet_gui.minus_100")));
            gui.setItem(row + 5, createButton(Material.GREEN_WOOL, ChatColor.GREEN + plugin.tr("bet_gui.plus_100")));
            gui.setItem(row + 7, createButton(Material.TNT, ChatColor.DARK_RED + plugin.tr("bet_gui.delete")));
        }
        
        // Bottom action buttons
        gui.setItem(45, createButton(Material.BARRIER, ChatColor.RED + plugin.tr("bet_gui.back_add_bet")));
        gui.setItem(49, createButton(Material.LAVA_BUCKET, ChatColor.RED + plugin.tr("bet_gui.clear_slip")));
        gui.setItem(53, createButton(Material.EMERALD_BLOCK, ChatColor.GREEN + plugin.tr("bet_gui.confirm_all")));

        player.openInventory(gui);
    }
    
    /**
     * The row index is also the slip index. With two lines, a click in row 3 (slots 27 to 35)
     * returns early. Slots 45 and above skip that check so the bottom buttons always respond.
     */
    private void handleBetSlipGUIClick(InventoryClickEvent event, Player player) {
        BettingSession session = bettingManager.getSession(player);
        if (session == null) { player.closeInventory(); return; }
        
        int slot = event.getSlot();
        int row = slot / 9;
        if (row >= session.getBettingSlip().size() && slot < 45) return;

        // Row actions apply only to the slip rows above the bottom button row
        switch (slot < 45 ? slot % 9 : -1) {
            case 4: // Minus 100
                BettingSlipItem item_minus = session.getBettingSlip().get(row);
                // Amounts stop at 0 rather than going negative. A zero line stays in the slip, and
                // confirmation skips it when it creates tickets.
                session.updateSlipItemAmount(row, Math.max(0, item_minus.amount() - 100));
                openBetSlipGUI(player, session); // Refresh GUI
                return;
            case 5: // Plus 100
                BettingSlipItem item_plus = session.getBettingSlip().get(row);
                session.updateSlipItemAmount(row, item_plus.amount() + 100);
                openBetSlipGUI(player, session); // Refresh GUI
                return;
            case 7: // Delete
                // Removal is by index, so each later line moves up one row on the redraw.
                session.getBettingSlip().remove(row);
                openBetSlipGUI(player, session); // Refresh GUI
                return;
        }
        
        if (slot == 45) { // Back to betting
            // Going back reopens the picker for the session's current type and mode, and the slip
            // is left as it is.
            openBetDetailGUI(player, session);
        } else if (slot == 49) { // Clear slip
            session.clearSlip();
            openBetSlipGUI(player, session); // Refresh GUI
        } else if (slot == 53) { // Confirm all
            handleBetSlipConfirmation(player, session);
        }
    }

    
    /**
     * Any number of lore lines may be passed; with none, the lore is an empty list. If no meta is
     * returned, the plain item is used without a name.
     */
    private ItemStack createButton(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Steps run in order: check the race, check the slip, total the amounts, check the economy and
     * balance, withdraw, check the race again, then record tickets. Most failures before the
     * withdrawal only send a message and keep the session; the closed-race check also ends it.
     */
    private void handleBetSlipConfirmation(Player player, BettingSession session) {
        if (!canAcceptBet(session.getRace())) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.bet_closed"));
            bettingManager.endSession(player);
            player.closeInventory();
            return;
        }

        List<BettingSlipItem> slip = session.getBettingSlip();
        if (slip.isEmpty()) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.slip_empty"));
            return;
        }
        
        // The total sums every line, zero lines included, so a slip of 0, 200 and 100 charges 300.
        double grandTotal = 0;
        for (BettingSlipItem item : slip) {
            grandTotal += item.amount();
        }

        // A slip whose lines are all zero is rejected before any money moves.
        if (grandTotal <= 0) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.amount_zero"));
            return;
        }

        if (!economyManager.isEnabled()) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.economy_disabled"));
            return;
        }
        // The balance is checked first so the player gets a message with the needed amount. The
        // withdraw result is still checked afterwards, since it can fail on its own.
        if (economyManager.getBalance(player) < grandTotal) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.insufficient_balance_need", "amount", economyManager.format(grandTotal)));
            return;
        }
        
        if (!economyManager.withdraw(player, grandTotal)) {
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.bet_failed"));
            return;
        }

        // The race is checked again after the withdrawal. If it can no longer take bets, the full
        // total is deposited back and the session ends without any ticket.
        if (!canAcceptBet(session.getRace())) {
            economyManager.deposit(player, grandTotal);
            player.sendMessage(ChatColor.RED + plugin.tr("bet_gui.bet_cancel_refund"));
            bettingManager.endSession(player);
            player.closeInventory();
            return;
        }
        
        // Tickets are made only for positive lines, and each takes the session's current bet type,
        // so every line confirmed together is recorded under one type.
        int ticketCount = 0;
        for (BettingSlipItem item : slip) {
            if (item.amount() > 0) {
                BetTicket ticket = new BetTicket(player.getUniqueId(), session.getBetType(), item.horseUUIDs(), item.amount());
                // Tickets are filed under the race's course name.
                bettingManager.addTicket(session.getRace().getCourse().getCourseName(), ticket);
                // Each stake is also added to the odds manager for its bet type. Multi-horse types
                // pass the whole UUID list. WIN passes the horse found from the first UUID, while
                // PLACE passes that UUID itself.
                switch (session.getBetType()) {
                    case QUINELLA:
                        session.getRace().getOddsManager().addQuinellaBet(item.horseUUIDs(), item.amount());
                        break;
                    case EXACTA:
                        session.getRace().getOddsManager().addExactaBet(item.horseUUIDs(), item.amount());
                        break;
                    case TRIO:
                        session.getRace().getOddsManager().addTrioBet(item.horseUUIDs(), item.amount());
                        break;
                    case TRIFECTA:
                        session.getRace().getOddsManager().addTrifectaBet(item.horseUUIDs(), item.amount());
                        break;
                    case WIN:
                        session.getRace().getOddsManager().addWinBet(session.getRace().getHorseByUUID(item.horseUUIDs().get(0)), item.amount());
                        break;
                    case PLACE:
                        session.getRace().getOddsManager().addPlaceBet(item.horseUUIDs().get(0), item.amount());
                        break;
                }
                ticketCount++;
            }
        }
        
        // The summary shows how many tickets were created and the total charged.
        player.sendMessage(ChatColor.GOLD + plugin.tr("bet_gui.purchase_summary", "count", ticketCount, "amount", economyManager.format(grandTotal)));
        
        // The session ends only after every ticket is recorded.
        bettingManager.endSession(player);
        player.closeInventory();
    }
    
    /**
     * Bets are open only while the race exists, has an odds manager, is in STANDBY, and its odds
     * are not finalised.
     */
    private boolean canAcceptBet(Race race) {
        return race != null && race.getOddsManager() != null && race.getState() == Race.RaceState.STANDBY && !race.getOddsManager().isOddsFinalized();
    }
}
