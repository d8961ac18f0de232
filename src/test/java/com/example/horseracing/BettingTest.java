/*
 * Drives the betting flow end to end by sending console lines to a StandInServer that runs the
 * built plugin classes over a temporary folder. Setup builds the oval course, gives money and
 * opens betting with /race standby. Then /racebet and numbered "gui" clicks walk the race list,
 * the bet-type screen, the selection screens and the slip. Assertions match the rendered screen
 * text and the plugin's economy balance, and one test reads bets.yml across a restart. Each test
 * starts its own server through open or directly, and tearDown stops whichever one is still set.
 */
package com.example.horseracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Jobs 20 and 21: /racebet, the bet GUIs, confirm, payouts, refunds and bets.yml. */
class BettingTest {

    /**
     * JUnit gives each test its own folder, so courses, balances and bets.yml from one test are
     * not seen by the next.
     */
    @TempDir
    Path dir;

    /**
     * Null until a test starts a server; the restart test sets it back to null after stopping so
     * tearDown skips it.
     */
    private StandInServer server;

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Sends the lines in order and joins every reply, so one call can click through several
     * screens and a test can search the combined text.
     */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.console(line));
        }
        return out.toString();
    }

    /** Builds the course, gives money and opens betting with n horses. */
    private void open(int horses, int money) {
        // A fresh server per call; open must run before any other helper because run, balance and
        // betType all use this field.
        server = StandInServer.start(dir.toFile(), new File("target/classes"));
        TestCourse.build(server, "oval");
        // TestCourse.build is followed by extra spawn clicks at x = -6, one per horse from z = -4
        // up to z = horses - 5; for 9 horses that is z = -4 through 4.
        if (horses > 4) {
            server.console("/race setspawn oval");
            server.console("hold 0");
            for (int z = -4; z < horses - 4; z++) {
                server.console("click right -6 63 " + z);
            }
            server.console("/race save");
        }
        if (money > 0) {
            server.console("/eco give " + money);
        }
        // The standby reply is checked here so every later gui click is known to run against an
        // open race.
        assertTrue(run("/race standby oval " + horses).contains("レースを準備しました。"));
    }

    /**
     * Reads the balance straight from the plugin's EconomyManager for the single test player
     * instead of parsing chat.
     */
    private double balance() {
        return ((HorseRacingPlugin) server.plugin()).getEconomyManager().getBalance(server.player());
    }

    /** The race list and the bet-type screen; returns the bet-type screen. */
    private String betType() {
        // Slot 0 of the race list is the oval race opened by open, the only race in these tests.
        assertTrue(run("/racebet").contains("[GUI] 開催中のレース"));
        return run("gui 0");
    }

    /**
     * One 100-coin win ticket per horse guarantees exactly one winner: 1000 - 4 × 100 leaves 600,
     * and the payout must be 100 times that horse's odds, e.g. odds 3.2 ends at 920.
     */
    @Test
    void winTicketsOnEveryHorsePayStakeTimesFinalOdds() {
        open(4, 1000);
        assertTrue(betType().contains("[GUI] 賭け式選択: oval"));
        // Slot 10 on the bet-type screen opens the win (単勝) screen, and slot 50 there moves the
        // picked horse to the slip.
        String single = run("gui 10");
        assertTrue(single.contains("[GUI] 馬券購入: 単勝"));
        // one horse only: the second click replaces the first
        run("gui 1", "gui 0");
        String slip = run("gui 50");
        assertTrue(slip.contains("0: PAPER x1 \"1番\""), slip);
        assertFalse(slip.contains("\"2番\""), slip);
        // Slot 45 on the slip returns to the win screen, so horses 2 to 4 are added one at a time,
        // giving four tickets.
        for (int horse = 1; horse < 4; horse++) {
            assertTrue(run("gui 45").contains("[GUI] 馬券購入: 単勝"));
            run("gui " + horse);
            run("gui 50");
        }
        assertTrue(run("gui 53").contains("馬券を 4 枚購入しました。（合計 400.00 coins）"));
        assertEquals(600.0, balance(), 0.001);

        // the odds after all bets are the ones finalised at the start
        betType();
        Map<String, Double> odds = new HashMap<>();
        // Maps each horse name to its odds from lines such as "1番 Name" {オッズ: 3.2倍}; the name must
        // be a single token for \S+ to take it.
        Matcher m = Pattern.compile("\"\\d+番 (\\S+)\" \\{オッズ: ([0-9.]+)倍\\}").matcher(run("gui 10"));
        while (m.find()) {
            odds.put(m.group(1), Double.parseDouble(m.group(2)));
        }
        assertEquals(4, odds.size());
        run("close", "/race start oval");
        StringBuilder race = new StringBuilder();
        // Waits in "wait 10" steps, at most 12 of them, until the payout header shows up, so a
        // race that never pays out fails the asserts below instead of looping forever.
        for (int i = 0; i < 12 && !race.toString().contains("払い戻し ==="); i++) {
            race.append(run("wait 10"));
        }
        // The first-place name from the finish broadcast is the key into the odds map read before
        // the start.
        Matcher winner = Pattern.compile("(\\S+) finishes in 1 place!").matcher(race);
        assertTrue(winner.find(), race.toString());
        assertTrue(race.toString().contains("=== コース「oval」の払い戻し ==="));
        assertEquals(600.0 + 100 * odds.get(winner.group(1)), balance(), 0.001);
    }

    /**
     * On the bet-type screen slot 15 opens quinella (馬連) and slot 14 trio (三連複); on the mode
     * screen slots 11, 13 and 15 pick normal, box and axis, and each selection slot n is horse n +
     * 1.
     */
    @Test
    void quinellaAndTrioReachTheSlipInNormalBoxAndAxisModes() {
        open(4, 0);
        betType();
        String modes = run("gui 15");
        assertTrue(modes.contains("BOOK") && modes.contains("CHEST") && modes.contains("TARGET"), modes);
        assertTrue(run("gui 11").contains("[GUI] 組み合わせ選択: 馬連"));
        // Slot 50 refuses a single pick with the "choose two horses" reply.
        assertTrue(run("gui 0", "gui 50").contains("馬を2頭選んでください。"));
        // normal: at most two horses, the third click changes nothing
        assertTrue(run("gui 1", "gui 2", "gui 50").contains("0: PAPER x1 \"1番→2番\""));
        // box and axis buy every pairing of the chosen horses
        String box = run("/racebet", "gui 0", "gui 15", "gui 13", "gui 0", "gui 1", "gui 2", "gui 50");
        // Box over horses 1, 2 and 3 yields all three pairs, one slip row each, starting at slots
        // 0, 9 and 18.
        assertTrue(box.contains("0: PAPER x1 \"1番→2番\"") && box.contains("9: PAPER x1 \"1番→3番\"")
                && box.contains("18: PAPER x1 \"2番→3番\""), box);
        // In axis mode the first pick (horse 1) is the axis, and horses 2 and 3 become its
        // partners, giving 1→2 and 1→3.
        String axis = run("/racebet", "gui 0", "gui 15", "gui 15", "gui 0", "gui 1", "gui 2", "gui 50");
        assertTrue(axis.contains("0: PAPER x1 \"1番→2番\"") && axis.contains("9: PAPER x1 \"1番→3番\""), axis);
        // back goes to the same bet type, box adds another pair
        assertTrue(run("gui 45").contains("[GUI] 組み合わせ選択: 馬連"));
        run("/racebet", "gui 0", "gui 15", "gui 13");
        assertTrue(run("gui 2", "gui 3", "gui 50").contains("0: PAPER x1 \"3番→4番\""));
        // axis: the axis horse is on the ticket with its partner
        run("/racebet", "gui 0", "gui 15", "gui 15");
        assertTrue(run("gui 0", "gui 2", "gui 50").contains("0: PAPER x1 \"1番→3番\""));

        run("/racebet", "gui 0");
        assertTrue(run("gui 14").contains("CHEST"));
        assertTrue(run("gui 11").contains("[GUI] 組み合わせ選択: 三連複"));
        // Trio needs three horses, so two picks are refused the same way.
        assertTrue(run("gui 0", "gui 1", "gui 50").contains("馬を3頭選んでください。"));
        assertTrue(run("gui 2", "gui 3", "gui 50").contains("0: PAPER x1 \"1番→2番→3番\""));
        run("/racebet", "gui 0", "gui 14", "gui 13");
        // Normal mode keeps click order on the ticket: clicks 3, 1, 2 read 4→2→3.
        assertTrue(run("gui 3", "gui 1", "gui 2", "gui 50").contains("0: PAPER x1 \"4番→2番→3番\""));
        box = run("/racebet", "gui 0", "gui 14", "gui 13", "gui 0", "gui 1", "gui 2", "gui 3", "gui 50");
        assertTrue(box.contains("0: PAPER x1 \"1番→2番→3番\"") && box.contains("9: PAPER x1 \"1番→2番→4番\"")
                && box.contains("18: PAPER x1 \"1番→3番→4番\"") && box.contains("27: PAPER x1 \"2番→3番→4番\""), box);
        run("/racebet", "gui 0", "gui 14", "gui 15");
        // Axis trio with horse 4 as axis and partners 1 and 2 yields the single ticket 4→1→2.
        assertTrue(run("gui 3", "gui 0", "gui 1", "gui 50").contains("0: PAPER x1 \"4番→1番→2番\""));
    }

    /**
     * Thirty horses with spaces in their names are written to horses.yml before start, so the
     * entrants carry such names, and slot 2 must still put horse 3 on the slip.
     */
    @Test
    void aHorseWhoseNameHasSpacesCanBeChosen() throws Exception {
        StringBuilder horses = new StringBuilder("horses:\n");
        // Each entry is keyed by a random UUID and holds a quoted name such as "Space Horse 7".
        for (int i = 1; i <= 30; i++) {
            horses.append("  ").append(UUID.randomUUID()).append(":\n    name: \"Space Horse ").append(i).append("\"\n");
        }
        Files.writeString(Files.createDirectories(dir.resolve("plugins/HorseRacing")).resolve("horses.yml"), horses);
        open(4, 0);
        betType();
        run("gui 10");
        assertTrue(run("gui 2", "gui 50").contains("0: PAPER x1 \"3番\""));
    }

    /**
     * A bet menu must cancel clicks anywhere in its view, including the player's own inventory,
     * while an ordinary chest must not be touched.
     */
    @Test
    void betMenusTakeEveryClickAndOtherInventoriesNone() {
        open(4, 0);
        run("/racebet");
        // a click in the player's own inventory below a bet menu (a shift-click would move the item in)
        InventoryClickEvent own = new InventoryClickEvent(server.player().getOpenInventory(), 27 + 9);
        // Raw slot 27 + 9 = 36 lies below a 27-slot top inventory, so this click lands in the
        // player's inventory.
        Bukkit.getPluginManager().callEvent(own);
        assertTrue(own.isCancelled());
        run("close");
        // A chest with no holder checks that the click handling matches bet menus only.
        server.player().openInventory(Bukkit.createInventory(null, 27, "Chest"));
        InventoryClickEvent chest = new InventoryClickEvent(server.player().getOpenInventory(), 0);
        Bukkit.getPluginManager().callEvent(chest);
        assertFalse(chest.isCancelled());
    }

    /**
     * Nine horses need two grid pages for exacta (馬単, slot 16) and trifecta (三連単, slot 13). On
     * page 1, slot row × 9 + n is horse n for that row's place, e.g. slot 20 is horse 2 for
     * second, and page 2 starts at horse 9.
     */
    @Test
    void exactaAndTrifectaGridsWithPagesReachTheSlip() {
        open(9, 0);
        betType();
        // The exacta mode screen has no box (CHEST) option.
        String modes = run("gui 16");
        assertFalse(modes.contains("CHEST"), modes);
        String grid = run("gui 11");
        assertTrue(grid.contains("[GUI] 馬単: oval") && grid.contains("51: ARROW x1 \"次のページ →\""), grid);
        // Slot 44 submits the exacta grid; with no picks it asks for at least one horse per place.
        assertTrue(run("gui 44").contains("1着と2着の馬をそれぞれ1頭以上選んでください。"));
        run("gui 10", "gui 20");
        // Slot 51 turns the page, and horse 1 for first and horse 2 for second, picked on page 1,
        // must still count after the turn.
        String page2 = run("gui 51");
        assertTrue(page2.contains("1: PLAYER_HEAD x1 \"9番\"") && page2.contains("45: ARROW"), page2);
        String slip = run("gui 19", "gui 45", "gui 44");
        assertTrue(slip.contains("0: PAPER x1 \"1番→2番\"") && slip.contains("9: PAPER x1 \"1番→9番\""), slip);

        run("/racebet", "gui 0", "gui 13");
        grid = run("gui 15");
        assertTrue(grid.contains("[GUI] 三連単: oval") && grid.contains("49: PAPER x1 \"ページ\" {1 / 2}"), grid);
        assertTrue(run("gui 51").contains("{2 / 2}"));
        // Horse 9 as axis on page 2, back to page 1 with slot 45, horse 1 for second; third place
        // is still empty, so slot 53 refuses.
        run("gui 10", "gui 45", "gui 19");
        assertTrue(run("gui 53").contains("1着・2着・3着の馬をそれぞれ1頭以上選んでください。"));
        // Horses 2 and 3 fill third, and slot 11 adds horse 2 as a second axis, which axis mode
        // refuses; clicking 11 again removes it.
        run("gui 29", "gui 30", "gui 11");
        assertTrue(run("gui 53").contains("軸1頭流しでは、軸は1頭だけ選択してください。"));
        slip = run("gui 11", "gui 53");
        assertTrue(slip.contains("0: PAPER x1 \"9番→1番→2番\"") && slip.contains("9: PAPER x1 \"9番→1番→3番\""), slip);
    }

    /**
     * Slip buttons for row 0 are slot 5 (+100), slot 4 (-100) and slot 7 (delete); later rows use
     * the same slots nine further on. Slot 49 clears the slip and slot 53 confirms.
     */
    @Test
    void slipButtonsConfirmAndItsErrors() {
        open(4, 250);
        betType();
        run("gui 15", "gui 11", "gui 0", "gui 1");
        assertTrue(run("gui 50", "gui 5").contains("2: GOLD_NUGGET x1 \"賭け金: 200G\""));
        assertTrue(run("gui 4").contains("2: GOLD_NUGGET x1 \"賭け金: 100G\""));
        String two = run("gui 45", "gui 2", "gui 3", "gui 50", "gui 14");
        assertTrue(two.contains("11: GOLD_NUGGET x1 \"賭け金: 200G\""), two);
        // Deleting row 0 moves the 3→4 row up to row 0 with its 200G stake.
        String deleted = run("gui 7");
        assertTrue(deleted.contains("0: PAPER x1 \"3番→4番\"") && deleted.contains("賭け金: 200G"), deleted);
        assertFalse(deleted.contains("\"1番→2番\""), deleted);
        assertFalse(run("gui 49").contains("PAPER"));
        assertTrue(run("gui 53").contains("買い目がありません。"));

        run("gui 45", "gui 0", "gui 1", "gui 50", "gui 5", "gui 5");
        // A 300-coin stake against 250 coins is refused and nothing is charged; lowering it to 200
        // then buys it, leaving 50.
        assertTrue(run("gui 53").contains("所持金が足りません。（必要: 300.00 coins）"));
        assertEquals(250.0, balance(), 0.001);
        run("gui 4");
        assertTrue(run("gui 53").contains("馬券を 1 枚購入しました。（合計 200.00 coins）"));
        assertEquals(50.0, balance(), 0.001);

        betType();
        // The slip is filled before /race start, so confirming afterwards is refused as closed and
        // the balance stays at 50.
        run("gui 10", "gui 0", "gui 50", "/race start oval");
        assertTrue(run("gui 53").contains("このレースの馬券発売は締め切られました。"));
        assertEquals(50.0, balance(), 0.001);
        assertTrue(run("/racebet", "gui 0").contains("このレースは現在馬券を受け付けていません。"));
    }

    /**
     * Buys one 200-coin trifecta ticket (horses 1, 2, 3), starts the race and stops the server
     * mid-race. bets.yml must hold the ticket, and after a restart /race end with no finishers
     * refunds the whole 200.
     */
    @Test
    void ticketsSurviveARestartAndARaceWithoutFinishersRefundsThem() throws Exception {
        open(4, 300);
        betType();
        run("gui 13", "gui 11", "gui 10", "gui 20", "gui 30", "gui 53", "gui 5");
        assertTrue(run("gui 53").contains("馬券を 1 枚購入しました。（合計 200.00 coins）"));
        run("/race start oval", "wait 2");
        // The race has not finished when the server stops, so the ticket is still open when
        // bets.yml is written.
        server.stop();
        server = null;
        String bets = Files.readString(dir.resolve("plugins/HorseRacing/bets.yml"));
        assertTrue(bets.contains("oval:") && bets.contains("betType: TRIFECTA") && bets.contains("amount: 200.0"), bets);

        server = StandInServer.start(dir.toFile(), new File("target/classes"));
        // After the restart the balance reads 0.0, so the 200.0 checked below comes from the
        // refund alone.
        assertEquals(0.0, balance(), 0.001);
        run("/race standby oval 4");
        String end = run("/race end oval");
        assertTrue(end.contains("コース「oval」のレースは不成立です。馬券は全額払い戻されます。"), end);
        assertTrue(end.contains("200.00 coins が払い戻されました。"), end);
        assertEquals(200.0, balance(), 0.001);
        // After a further wait the refunded ticket must be gone from bets.yml.
        run("wait 6");
        assertFalse(Files.readString(dir.resolve("plugins/HorseRacing/bets.yml")).contains("TRIFECTA"));
    }
}
