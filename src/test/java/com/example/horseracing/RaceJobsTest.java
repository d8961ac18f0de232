package com.example.horseracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Jobs 15-19: standby, start and the race, end, debug ai / debug off, reloadai. */
class RaceJobsTest {

    /**
     * JUnit fills this with a new empty folder for each test, so every server starts without data
     * files.
     */
    @TempDir
    Path dir;

    private StandInServer server;
    private File data;

    @BeforeEach
    void setUp() {
        // Loads the plug-in from target/classes, so the main classes must be compiled before these
        // tests run.
        server = StandInServer.start(dir.toFile(), new File("target/classes"));
        data = new File(dir.toFile(), "plugins/HorseRacing");
        TestCourse.build(server, "oval");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    private Material block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /**
     * Rewrites config.yml on disk as text. The assertion fails the test at once if from is
     * missing, so a changed default can't turn the replace into a silent no-op. The running
     * plug-in only sees the edit after the /race reloadai that each caller sends next.
     */
    private void setConfig(String from, String to) throws IOException {
        Path config = new File(data, "config.yml").toPath();
        String text = Files.readString(config, StandardCharsets.UTF_8);
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to), StandardCharsets.UTF_8);
    }

    /**
     * Null from getRace means no race is running on oval; the finish loop polls this every tick.
     */
    private boolean raceRunning() {
        return ((HorseRacingPlugin) server.plugin()).getRaceManager().getRace("oval") != null;
    }

    /**
     * Counts literal, non-overlapping matches of part: quote turns off regex meaning, and limit -1
     * keeps the trailing empty piece. Example: "1番 2番 " split on "番 " gives ["1", "2", ""], so 3 -
     * 1 = 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void raceRunsFromStandbyToItsEndUnderEachRaceMode() throws IOException {
        // Holds the race-mode now in config.yml. The first pass swaps physics for physics, which
        // changes nothing but still asserts that physics is the shipped default.
        String mode = "physics";
        for (String next : new String[] {"physics", "simple", "style"}) {
            setConfig("race-mode: " + mode, "race-mode: " + next);
            mode = next;
            assertTrue(server.console("/race reloadai").contains("AI設定を再読み込みしました。"));

            String out = server.console("/race standby oval 4 good");
            assertTrue(out.contains("レースを準備しました。馬場状態: 良"), out);
            String horses = server.console("horses");
            for (int n = 1; n <= 4; n++) {
                assertTrue(horses.contains(n + "番 "), horses);
            }
            // The first spawn was clicked on block (-2, 63, -3), and a horse there is expected at
            // that block's top centre: -2 + 0.5, 63 + 1, -3 + 0.5.
            assertTrue(horses.contains("-1.50 64.00 -2.50"), horses);

            // 101 ticks are just over five seconds at 20 ticks a second. The start reply and the
            // tick output are joined so the bet-closing, countdown and start lines are searched
            // together.
            out = server.console("/race start oval") + server.tick(101);
            assertTrue(out.contains("oval のベット受付を締め切りました。オッズが確定しました。"), out);
            assertTrue(out.contains("oval 5秒前！"), out);
            assertTrue(out.contains("oval スタート！"), out);
            // At the start the door at x=-1 is cleared while the frame at x=-3 stays; the next 100
            // ticks (5 s) must clear the frame too.
            assertEquals(Material.AIR, block(-1, 64, 0), "door opens at the start");
            assertEquals(Material.STONE, block(-3, 64, 0), "frame stays for 5 s");
            out = server.tick(100);
            assertEquals(Material.AIR, block(-3, 64, 0), mode + ": frame gone after 5 s");

            // Steps one tick at a time for at most 1200 ticks (a minute). It leaves the loop as
            // soon as the race is gone, so the output ends with the finish and cleanup lines.
            for (int t = 0; t < 1200 && raceRunning(); t++) {
                out += server.tick(1);
            }
            assertFalse(raceRunning(), mode + ": the race ends");
            assertTrue(out.contains(" finishes in 1 place! (Time: "), mode + ": winner announced");
            assertTrue(out.contains("1着の馬がゴールしたため、15秒後にレースを自動的に終了します。"), out);
            assertTrue(out.contains("全ての馬がゴールしました！レースは終了です。"), mode + ": every horse finishes");
            // Counting " place! (Time: " instead of "finishes in 1 place" catches every finisher's
            // line, not only the winner's.
            assertEquals(4, count(out, " place! (Time: "), mode + ": four finishers");
            assertEquals("(no horses)", server.console("horses").trim(), mode + ": horses removed");
            // The gate must be back as TestCourse built it, checked on both door rows (y 64 and
            // 65) and on the frame's back and side.
            assertEquals(Material.IRON_BARS, block(-1, 64, 0), mode + ": door back");
            assertEquals(Material.IRON_BARS, block(-1, 65, 3), mode + ": door back");
            assertEquals(Material.STONE, block(-3, 64, 0), mode + ": frame back");
            assertEquals(Material.STONE, block(-1, 65, 4), mode + ": frame back");
            assertFalse(out.contains("Exception"), out);
            server.console("wait 15"); // the winner's 15-s timer of this race runs out before the next one
        }

        // horses.yml is read while the server is still running, so the stats of all three races
        // must already be on disk. Summing over every horse gives 3 races × 4 finishers = 12 and
        // one win per race = 3.
        ConfigurationSection horses = YamlConfiguration.loadConfiguration(new File(data, "horses.yml"))
                .getConfigurationSection("horses");
        int races = 0;
        int wins = 0;
        for (String id : horses.getKeys(false)) {
            races += horses.getInt(id + ".totalRaces");
            wins += horses.getInt(id + ".wins");
        }
        assertEquals(3 * 4, races, "each finisher's totalRaces counts its race");
        assertEquals(3, wins, "one winner per race");
    }

    @Test
    void endStopsARaceAtOnceAndRestoresTheGate() {
        server.console("/race standby oval 3");
        server.console("/race start oval");
        // Eleven seconds pass the five-second countdown and the five seconds the frame stays after
        // the start, so the race is running and the frame is gone when end comes.
        server.console("wait 11");
        assertTrue(raceRunning());
        assertEquals(Material.AIR, block(-3, 65, 0), "frame removed");

        String out = server.console("/race end oval");
        assertTrue(out.contains("レース「oval」が管理者によって終了されました。"), out);
        assertTrue(out.contains("コース「oval」のレースを終了しました。"), out);
        assertFalse(raceRunning());
        assertEquals("(no horses)", server.console("horses").trim());
        assertEquals(Material.IRON_BARS, block(-1, 64, -3));
        assertEquals(Material.STONE, block(-3, 65, 0));
        // 40 ticks (2 s) after the end, no finish line may appear.
        assertFalse(server.tick(40).contains("finishes in"), "nothing runs on after the end");

        server.console("/race standby oval 3");
        server.console("/race start oval");
        // Two seconds is still inside the countdown, so this end comes before the start. The
        // ten-second wait after it checks that neither the start nor the gate opening happens
        // later.
        server.console("wait 2");
        assertTrue(server.console("/race end oval").contains("コース「oval」のレースを終了しました。"));
        out = server.console("wait 10");
        assertFalse(out.contains("スタート！"), "the countdown stops with its race: " + out);
        assertEquals(Material.IRON_BARS, block(-1, 64, -3), "door stands after an end in the countdown");
        assertEquals(Material.STONE, block(-3, 65, 0), "frame stands after an end in the countdown");

        // With no race left, a second end gets the no-race reply, and end without a course name
        // gets the usage line.
        assertTrue(server.console("/race end oval").contains("コース「oval」で開催中のレースはありません。"));
        assertTrue(server.console("/race end").contains("使用法: /race end <コース名>"));
    }

    @Test
    void debugAiSendsTheWatchedHorsesLinesUntilDebugOff() throws IOException {
        setConfig("race-mode: physics", "race-mode: simple"); // no strategy "thought" lines in this mode
        server.console("/race reloadai");
        assertTrue(server.console("/race debug ai oval").contains("そのコースで開催中のレースはありません。"));
        server.console("/race standby oval 4");
        server.console("/race start oval");

        String out = server.console("/race debug ai oval 3");
        assertTrue(out.contains("のAIデバッグ表示を開始しました。"), out);
        assertTrue(out.contains("/race debug off で終了します。"), out);
        out = server.console("wait 7");
        // The leading newline puts horse 3's line on a line of its own, as a player message. Horse
        // 1's lines instead carry the console log prefix checked two lines down.
        assertTrue(out.contains("\n[AI 馬番3 動作] 状態: RACING, PathIdx: "), out);
        // Horse 2's lines must not appear at all, neither sent to the player nor logged, while
        // horse 1's lines are logged.
        assertFalse(out.contains("[AI 馬番2 "), "only the watched horse goes to the player");
        assertTrue(out.contains("[INFO] [HorseRacing] [AI 馬番1 動作]"), "horse 1 still logs to the console");

        assertTrue(server.console("/race debug off").contains("AIデバッグ表示を終了しました。"));
        // This tag matches both the player form and the logged form, so horse 3 must produce
        // neither over these 20 ticks.
        assertFalse(server.tick(20).contains("[AI 馬番3 "), "no lines after debug off");

        // A non-number, a number above the four horses, and 0 are each refused; without a course
        // name the usage line comes.
        assertTrue(server.console("/race debug ai oval x").contains("番号は数字で指定してください。"));
        assertTrue(server.console("/race debug ai oval 5").contains("その番号の馬はいません。"));
        assertTrue(server.console("/race debug ai oval 0").contains("その番号の馬はいません。"));
        assertTrue(server.console("/race debug ai").contains("使用法: /race debug ai <コース名> [馬番]"));
    }

    @Test
    void reloadAiMakesAndNamesTheConfiguredProfile() throws IOException {
        File fast = new File(data, "ai-profiles/fast.yml");
        // fast.yml must not exist beforehand, so the later isFile proves that /race reloadai
        // created it for the profile named in config.yml.
        assertFalse(fast.exists());
        setConfig("ai-profile: default", "ai-profile: fast");
        String out = server.console("/race reloadai");
        assertTrue(out.contains("AI設定を再読み込みしました。（プロファイル: fast）"), out);
        assertTrue(fast.isFile());
    }

    @Test
    void standbyErrorsLeaveNoRace() {
        assertTrue(server.console("/race standby oval").contains("使用法: /race standby <コース名> <頭数> [馬場状態]"));
        assertTrue(server.console("/race standby oval four").contains("頭数は数字で指定してください。"));
        assertTrue(server.console("/race standby oval 0").contains("頭数は1以上で指定してください。"));
        assertTrue(server.console("/race standby nowhere 2").contains("コース「nowhere」が見つかりません。"));
        String out = server.console("/race standby oval 5");
        assertTrue(out.contains("指定頭数(5頭)がスポーン地点数(4箇所)を超えています。"), out);
        assertTrue(out.contains("頭数は 4 以下で指定してください。"), out);
        assertTrue(server.console("/race standby oval 2 mud").contains("馬場状態は 標準 / 良 / 稍重 / 重 / 不良 のいずれかで指定してください。"));

        // Course bare gets two checkpoints and one spawn but no goal line, gate or width, and
        // standby must refuse it.
        TestCourse.run(server, "/race create bare", "hold 0", "click right 0 63 20", "click right 30 63 20", "/race save",
                "/race setspawn bare", "hold 0", "click right -2 63 20", "/race save");
        out = server.console("/race standby bare 1");
        assertTrue(out.contains("コース「bare」の設定が不十分なため、レースを開始できません。"), out);
        // After all these refusals neither course has a race and no horse has been spawned.
        assertNull(((HorseRacingPlugin) server.plugin()).getRaceManager().getRace("bare"));
        assertNull(((HorseRacingPlugin) server.plugin()).getRaceManager().getRace("oval"));
        assertEquals("(no horses)", server.console("horses").trim());

        server.console("/race standby oval 2");
        assertNotNull(((HorseRacingPlugin) server.plugin()).getRaceManager().getRace("oval"));
        // A second standby on a course with a running race is skipped, and the horse count stays
        // at the first race's two.
        assertTrue(server.console("/race standby oval 2").contains("コース「oval」では既にレースが進行中のため、次のレースはスキップされます。"));
        assertEquals(2, count(server.console("horses"), "番 "));
    }
}
