/*
 * Starts servers from the plugin in target/classes over a temporary data folder and checks
 * owned-horse commands, language fallback, config upgrade and tab completion by matching console
 * replies. Files such as config.yml or messages_en.yml are written into the data folder before the
 * start, usually as the shipped file with one setting replaced. A second start over the same
 * folder shows what survived a restart.
 */
package com.example.horseracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Jobs 2, 3, 4 and 24: language, config upgrade, tab completion and owned horses. */
class HorseLanguageConfigTabTest {

    /**
     * Both the plugin classes and its shipped resource files are read from this folder.
     */
    private static final File CLASSES = new File("target/classes");

    @TempDir
    Path dir;

    /**
     * The plugin's data folder inside this test's temporary directory.
     */
    private File data() {
        return new File(dir.toFile(), "plugins/HorseRacing");
    }

    /**
     * Creates the data folder first so the file is in place before the server starts and loads it.
     */
    private void writeData(String name, String text) throws IOException {
        data().mkdirs();
        Files.writeString(new File(data(), name).toPath(), text, StandardCharsets.UTF_8);
    }

    /**
     * Returns the resource text as shipped, so a test can change one setting with a string replace
     * and keep the rest.
     */
    private static String shipped(String name) throws IOException {
        return Files.readString(new File(CLASSES, name).toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Five gets reach the default limit and a sixth is refused. The rename and the retirement are
     * still there after a second start over the same folder, and the freed slot allows another
     * get.
     */
    @Test
    void playerGetsListsNamesAndRetiresHorsesThatSurviveARestart() {
        StandInServer server = StandInServer.start(dir.toFile(), CLASSES);
        server.player().setOp(false); // 馬の管理は一般プレイヤーのコマンド
        for (int i = 0; i < 5; i++) {
            assertTrue(server.console("/race horse get").contains("を手に入れました！"));
        }
        assertTrue(server.console("/race horse get").contains("馬を入手できませんでした。所有数が上限に達していないか確認してください。"));

        String list = server.console("/race horse list");
        assertTrue(list.contains("=== あなたの馬 ==="));
        assertTrue(list.contains("5. ") && list.contains("0勝 / 0戦（勝率 0.0％）"), list);
        String info = server.console("/race horse info 1");
        assertTrue(info.contains("世代: 1代目 / 年齢: 3歳") && info.contains("戦績: 0戦0勝"), info);

        String name24 = "Silence Suzuka ABCDEFGHI"; // ちょうど24文字
        assertTrue(server.console("/race horse name 1 " + name24).contains("馬の名前を「" + name24 + "」に変更しました。"));
        String retired = server.console("/race horse retire 5");
        assertTrue(retired.contains("を引退させました。お疲れさまでした！"), retired);
        server.console("stop");

        server = StandInServer.start(dir.toFile(), CLASSES);
        list = server.console("/race horse list");
        assertTrue(list.contains(name24), list);
        // With horse 5 retired only four remain, so the list stops at 4.
        assertTrue(list.contains("4. ") && !list.contains("5. "), list);
        assertTrue(server.console("/race horse get").contains("を手に入れました！"));
        server.stop();
    }

    /**
     * With the limit edited down to 1, a second get is refused. Each wrong argument gets its own
     * reply, and the horse from the first get is still listed after all of them.
     */
    @Test
    void horseCommandErrorsAndConfiguredLimit() throws IOException {
        writeData("config.yml", shipped("config.yml").replace("player-max-horses: 5", "player-max-horses: 1"));
        StandInServer server = StandInServer.start(dir.toFile(), CLASSES);
        assertTrue(server.console("/race horse list").contains("所有している馬はいません。/race horse get で入手できます。"));
        String usage = "使用法: /race horse <list|info|name|retire|get>";
        assertTrue(server.console("/race horse").contains(usage));
        // An unknown action such as sell gets the general usage line.
        assertTrue(server.console("/race horse sell 1").contains(usage));

        server.console("/race horse get");
        assertTrue(server.console("/race horse get").contains("馬を入手できませんでした。"));

        assertTrue(server.console("/race horse info").contains("使用法: /race horse info <番号>"));
        assertTrue(server.console("/race horse info one").contains("番号は数字で指定してください。"));
        assertTrue(server.console("/race horse info 2").contains("その番号の馬は見つかりません。"));
        assertTrue(server.console("/race horse name 1 ").contains("使用法: /race horse name <番号> <新しい名前>"));
        assertTrue(server.console("/race horse name x Foo").contains("番号は数字で指定してください。"));
        assertTrue(server.console("/race horse name 1 ABCDEFGHIJKLMNOPQRSTUVWXY").contains("名前は24文字以内にしてください。"));
        assertTrue(server.console("/race horse retire").contains("使用法: /race horse retire <番号>"));
        // Numbers start at 1, so 0 is reported as not found.
        assertTrue(server.console("/race horse retire 0").contains("その番号の馬は見つかりません。"));
        assertTrue(server.console("/race horse list").contains("1. "), "refused commands keep the horse");
        server.stop();
    }

    /**
     * With language en, a key removed from messages_en.yml (horse_none; (?m) lets ^ match each
     * line start) falls back to the Japanese text. The unsupported value fr gives Japanese
     * throughout.
     */
    @Test
    void languageEnGivesEnglishWithJapaneseFallbackAndOtherValuesJapanese() throws IOException {
        writeData("config.yml", shipped("config.yml").replace("language: ja", "language: en"));
        // 英語ファイルに無いキーは日本語で出る
        writeData("messages_en.yml", shipped("messages_en.yml").replaceAll("(?m)^  horse_none:.*\\n", ""));
        StandInServer server = StandInServer.start(dir.toFile(), CLASSES);
        assertTrue(server.console("/race horse").contains("Usage: /race horse <list|info|name|retire|get>"));
        assertTrue(server.console("/race horse list").contains("所有している馬はいません。"));
        server.stop();

        writeData("config.yml", shipped("config.yml").replace("language: ja", "language: fr"));
        server = StandInServer.start(dir.toFile(), CLASSES);
        assertTrue(server.console("/race horse").contains("使用法: /race horse <list|info|name|retire|get>"));
        server.stop();
    }

    /**
     * A config with config-version 0 is copied to a backup named config_backup_ plus digit groups
     * and replaced by the shipped config, whose limit of 5 then applies.
     */
    @Test
    void olderConfigVersionIsBackedUpAndReplaced() throws IOException {
        String old = "config-version: 0\nhorse-data:\n  limits:\n    player-max-horses: 1\n";
        writeData("config.yml", old);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is captured only during start so the backup notice can be read, and restored
        // in finally even if start throws.
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        StandInServer server;
        try {
            server = StandInServer.start(dir.toFile(), CLASSES);
        } finally {
            System.setOut(out);
        }
        File[] backups = data().listFiles((d, n) -> n.matches("config_backup_\\d{8}_\\d{6}\\.yml"));
        assertEquals(1, backups.length);
        assertEquals(old, Files.readString(backups[0].toPath(), StandardCharsets.UTF_8));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("古い config.yml を " + backups[0].getName() + " にバックアップしました。"));
        String fresh = Files.readString(new File(data(), "config.yml").toPath(), StandardCharsets.UTF_8);
        assertTrue(fresh.contains("config-version: 1") && fresh.contains("player-max-horses: 5"), fresh);
        server.console("/race horse get");
        // Under the old limit of 1 this second get would be refused.
        assertFalse(server.console("/race horse get").contains("馬を入手できませんでした。"), "old limit no longer applies");
        server.stop();
    }

    /**
     * Completions are compared as joined text, so their order is checked too: /race s gives eight
     * subcommands, horse numbers run 1 to 5, and debug ai oval offers 1 to 8.
     */
    @Test
    void tabCompletesRaceSubcommandsAndArguments() {
        StandInServer server = StandInServer.start(dir.toFile(), CLASSES);
        TestCourse.build(server, "oval");
        assertEquals("save, setgoal, setwidth, setgate, setspawn, setdirection, standby, start",
                server.console("tab /race s").trim());
        assertEquals("list, info, name, retire, get", server.console("tab /race horse ").trim());
        assertEquals("1, 2, 3, 4, 5", server.console("tab /race horse retire ").trim());
        assertEquals("oval", server.console("tab /race setgoal o").trim());
        assertEquals("cw, ccw, clockwise, counterclockwise", server.console("tab /race setdirection oval c").trim());
        assertEquals("standard, 良, 稍重, 重, 不良", server.console("tab /race standby oval 8 ").trim());
        assertEquals("1, 2, 3, 4, 5, 6, 7, 8", server.console("tab /race debug ai oval ").trim());
        server.stop();
    }
}
