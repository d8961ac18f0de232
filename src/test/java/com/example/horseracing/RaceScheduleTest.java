/*
 * Tests the automatic schedule and the daily race plan. start can write a raceGenerator block into
 * generator_settings.yml before the server boots. Each test then builds courses through console
 * commands and advances ticks, and where the plug-in works off wall-clock time it really sleeps.
 * Two tests read LocalTime.now() and skip themselves with assumeTrue near midnight, where their
 * computed times would cross into another day. Results are matched as text in the replies to
 * console and tick.
 */
package com.example.horseracing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** ジョブ22（自動開催・next・next start）とジョブ23（1日のレース予定・天気と馬場状態）。 */
class RaceScheduleTest {
    @TempDir
    Path dir;

    /**
     * Null until start runs; start can throw before assigning it, which is why stop checks for
     * null.
     */
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** generator_settings.yml を置いて（null なら置かずに）サーバーを起動する。 */
    private void start(String generatorSettings) throws IOException {
        // Written before the server boots, so the plug-in finds these settings instead of saving
        // its shipped file. Callers indent each key by two spaces to nest it under raceGenerator.
        if (generatorSettings != null) {
            File data = new File(dir.toFile(), "plugins/HorseRacing");
            // The data folder does not exist before this first start, so it is made before the
            // file is written.
            data.mkdirs();
            Files.writeString(new File(data, "generator_settings.yml").toPath(), "raceGenerator:\n" + generatorSettings);
        }
        server = StandInServer.start(dir.toFile(), new File("target/classes"));
    }

    /** TestCourse のコースに、G1 の最大頭数（32頭）まで並べられるスポーン地点を付け直す。 */
    private void buildCourseFor32() {
        TestCourse.build(server, "oval");
        // Opening setspawn again replaces the course's four spawns, which is why save reports 32
        // and not 36.
        TestCourse.run(server, "/race setspawn oval", "hold 0");
        for (int i = 0; i < 32; i++) {
            // Lays out 4 rows of 8: i / 8 picks the row x = -2, -5, -8 or -11, and i % 8 - 4 picks
            // z from -4 to 3. Example: i = 9 gives x = -2 - 3 = -5 and z = 1 - 4 = -3.
            server.console("click right " + (-2 - 3 * (i / 8)) + " 63 " + (i % 8 - 4));
        }
        assertTrue(server.console("/race save").contains("スポーン地点を 32 か所保存しました。"));
    }

    @Test
    void scheduleStatusStartEndAndNextShowTheAutomaticRace() throws IOException {
        start(null);
        String status = server.console("/race schedule");
        // Without a settings file the defaults are a 15-minute interval and a 300-second betting
        // window.
        assertTrue(status.contains("自動スケジュール状態: 停止中") && status.contains("間隔: 15分 / 受付: 300秒"), status);
        assertTrue(server.console("/race next").contains("予定されているレースはありません。"));

        String started = server.console("/race schedule start");
        assertTrue(started.contains("自動レーススケジュールを開始しました。（15分間隔）"), started);
        // Captures the HH:mm of the next automatic race so that status and /race next can be
        // checked against the same time.
        Matcher time = Pattern.compile("次回開催: (\\d\\d:\\d\\d)").matcher(started);
        assertTrue(time.find(), started);
        assertTrue(server.console("/race schedule start").contains("自動レーススケジュールは既に稼働中です。"));
        status = server.console("/race schedule status");
        assertTrue(status.contains("稼働中") && status.contains("次回自動開催: " + time.group(1)), status);
        String next = server.console("/race next");
        assertTrue(next.contains("=== 次のレース ===") && next.contains("発走時刻: " + time.group(1))
                && next.contains("レース名: 自動開催") && next.contains("/race next start で今すぐ開始できます。"), next);

        assertTrue(server.console("/race schedule end").contains("自動レーススケジュールを停止しました。"));
        // After end, stop gets the already-stopped reply, while an unknown word such as pause gets
        // the usage line.
        assertTrue(server.console("/race schedule stop").contains("自動レーススケジュールは停止中です。"));
        assertTrue(server.console("/race next").contains("予定されているレースはありません。"));
        assertTrue(server.console("/race schedule pause").contains("使用法: /race schedule <start|end|status>"));

        // With op removed, these console commands are expected to be refused, so they are checked
        // against this player's permissions.
        server.player().setOp(false);
        assertTrue(server.console("/race schedule start").contains("このコマンドを実行する権限がありません。"));
        assertTrue(server.console("/race next start").contains("このコマンドを実行する権限がありません。"));
    }

    @Test
    void nextStartOpensARaceNowAndStartsItAfterTheBettingWindow() throws IOException {
        // A daily count of 0 to 0 keeps the generator from planning races, so /race next start is
        // the only way a race opens here.
        start("  dailyRaceCount: {min: 0, max: 0}\n");
        assertTrue(server.console("/race next start").contains("コースが1つも登録されていないため、レースを開催できません。"));

        TestCourse.build(server, "oval");
        String refused = server.console("/race next start");
        // The four spawns of TestCourse are too few for the race next start picks; the reply shows
        // 4 before the number needed.
        assertTrue(refused.contains("スポーン地点が不足しています。(4/"), refused);
        assertTrue(server.console("horses").contains("(no horses)"));
        // 6100 ticks are the 300-second window at 20 ticks a second (6000) plus 100.
        server.tick(6100); // 開催されなかったレースの締切（startRaceCountdown）を先に済ませる

        buildCourseFor32();
        String opened = server.console("/race next start");
        // (?s) lets .* cross line breaks, so the opening line may sit anywhere in the multi-line
        // reply.
        assertTrue(opened.contains("次のレースを今すぐ開始します。")
                && opened.matches("(?s).*一般競走\\d+ の馬券発売を開始しました！ 締切まで 300 秒。.*"), opened);
        assertTrue(server.console("horses").contains("1番 "));
        // 5999 ticks stop one tick short of the 6000-tick window, so nothing may close yet.
        String window = server.tick(300 * 20 - 1);
        assertFalse(window.contains("締め切りました"), window);
        // The one missing tick plus six seconds (120 ticks) must bring both the close and the
        // start.
        String closed = server.tick(1 + 6 * 20);
        assertTrue(closed.matches("(?s).*一般競走\\d+ の馬券発売を締め切りました。まもなく発走です！.*")
                && closed.contains("oval スタート！"), closed);
    }

    @Test
    void shippedGeneratorSettingsIsSavedAndMakesTodaysSchedule() throws IOException {
        start(null);
        File settings = new File(dir.toFile(), "plugins/HorseRacing/generator_settings.yml");
        // start(null) writes no file, so only the plug-in can have saved this one.
        assertTrue(settings.isFile());
        buildCourseFor32();
        assertTrue(server.tick(400).contains("本日のレース予定が決まりました！"));
    }

    @Test
    void scheduleStartWithAnIntervalPastMidnightWaitsForTomorrow() throws IOException {
        start("  dailyRaceCount: {min: 0, max: 0}\n");
        TestCourse.build(server, "oval");
        Path config = dir.resolve("plugins/HorseRacing/config.yml");
        // Now plus 1439 minutes is one minute earlier on the next day: from 10:00 it is 09:59
        // tomorrow. The minute of ticks below must then open no betting.
        Files.writeString(config, Files.readString(config).replace("interval-minutes: 15", "interval-minutes: 1439"));
        // The reload makes the running plug-in read the new interval, as the start reply's minute
        // count then shows.
        server.console("/race reloadai");
        assertTrue(server.console("/race schedule start").contains("（1439分間隔）"));
        String ticks = server.tick(1200);
        assertFalse(ticks.contains("馬券発売"), ticks);
    }

    @Test
    void dueDailyRaceOpensAtItsTimeAndRuns() throws Exception {
        // 2R は数秒後、1R はその1分前（予定を作る時には既に過ぎている）
        LocalTime due = LocalTime.now().plusSeconds(8).truncatedTo(ChronoUnit.SECONDS);
        // Keeps due and the minute before it inside today, away from midnight, and skips the test
        // otherwise.
        assumeTrue(due.isAfter(LocalTime.of(0, 2)) && due.isBefore(LocalTime.of(23, 58)));
        // LocalTime.toString gives HH:mm:ss, or HH:mm when the seconds are 0. Two races one minute
        // apart run on a fixed heavy track, shown as 重.
        start("  firstRaceTime: \"" + due.minusMinutes(1) + "\"\n  dailyRaceCount: {min: 2, max: 2}\n"
                + "  raceIntervalMinutes: {min: 1, max: 1}\n  trackCondition: {mode: fixed, defaultCondition: heavy}\n");
        buildCourseFor32();
        String generated = server.tick(400);
        // 1R's time has already passed when the plan is made, yet no betting may open for it.
        assertTrue(generated.contains("本日のレース予定が決まりました！") && !generated.contains("馬券発売"), generated);
        // Sleeps the real time left until due plus half a second; Math.max keeps the wait at zero
        // if setup has already run past due.
        Thread.sleep(Math.max(0, Duration.between(LocalTime.now(), due).toMillis()) + 500);
        String opened = server.tick(600);
        // The opening line is stamped with due's HH:mm, and 1R must not appear at all.
        assertTrue(opened.contains("[" + due.format(DateTimeFormatter.ofPattern("HH:mm")) + "] 2R 一般競走2 の馬券発売を開始しました！ 締切まで 300 秒。")
                && opened.contains("レース「2R 一般競走2」馬場状態: 重") && !opened.contains("1R"), opened);
        // The 300-second window (6000 ticks) plus six seconds (120 ticks) up to the start.
        String closed = server.tick(300 * 20 + 6 * 20);
        assertTrue(closed.contains("2R 一般競走2 の馬券発売を締め切りました。") && closed.contains("oval スタート！"), closed);
        // 1200 ticks (60 s) for the first horse to finish.
        assertTrue(server.tick(60 * 20).contains("finishes in 1 place!"));
    }

    @Test
    void rainHeldPastTheThresholdWorsensTheRacesStillToCome() throws Exception {
        // 馬場の変化は実時間の待機（changeCooldownSeconds、最短60秒）を要するので、1度だけ実時間で待つ
        assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 57)));
        // Weather mode starting from good, with a 30-second rain threshold and a 60-second change
        // cooldown.
        start("  firstRaceTime: \"23:59\"\n  dailyRaceCount: {min: 1, max: 1}\n"
                + "  trackCondition: {mode: weather, defaultCondition: good, weatherRainThresholdSeconds: 30,"
                + " changeCooldownSeconds: 60}\n");
        buildCourseFor32();
        server.console("/weather rain");
        String generated = server.tick(400);
        assertTrue(generated.contains("本日のレース予定が決まりました！") && !generated.contains("馬券発売"), generated);
        // 雨の秒数がしきい値に届いても、待機時間が過ぎるまでは変わらない
        assertFalse(server.tick(600 * 30).contains("馬場状態が"));
        // 61 s of real time passes the 60-second cooldown.
        Thread.sleep(61_000);
        assertTrue(server.tick(600).contains("馬場状態が 稍重 に変化しました。(雨天が続いたため)"));
        // The race still to come, 1R, must open with the changed condition.
        assertTrue(server.console("/race next start").contains("レース「1R 一般競走1」馬場状態: 稍重"));
    }
}
