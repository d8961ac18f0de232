/*
 * Exercises the course editing commands through console lines and simulated clicks on a
 * StandInServer running over a per-test folder. Each test checks both the chat replies and the
 * YAML files written under plugins/HorseRacing/courses. Locations are saved as a world name
 * followed by five numbers with two decimals, and gates as integer bounds plus block lists.
 * Commands that change blocks are checked by reading types back from the world named world.
 * Particle commands are checked through the server's particle output. Each test gets a fresh
 * server in start, and stop shuts it down.
 */
package com.example.horseracing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Jobs 5-14: building a course at the console (checkpoints, spawns, goal, gate, width, view, grass, debug). */
class CourseBuildingTest {

    /**
     * JUnit creates a new folder for each test, so every course starts out unsaved.
     */
    @TempDir
    Path dir;

    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandInServer.start(dir.toFile(), new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String say(String line) {
        return server.console(line);
    }

    /**
     * The plugin keeps one YAML file per saved course at this path; tests read it directly instead
     * of going through commands.
     */
    private File courseFile(String name) {
        return new File(dir.toFile(), "plugins/HorseRacing/courses/" + name + ".yml");
    }

    /**
     * Loads the file again on each call, so every read sees the latest save.
     */
    private YamlConfiguration course(String name) {
        return YamlConfiguration.loadConfiguration(courseFile(name));
    }

    /**
     * Clicks on blocks at y = 63 make 63 the ground level in these tests; plants are set at 64 and
     * above.
     */
    private Material block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /**
     * Walks a whole create session: usage, a second create refused, one checkpoint too few to
     * save, undo and redo with their empty-history replies, then save and cancel.
     */
    @Test
    void createUndoRedoSaveAndCancel() {
        server.player().getInventory().setItem(8, new ItemStack(Material.BLAZE_ROD)); // 普通のブレイズロッドは残る
        assertTrue(say("/race create").contains("使用法: /race create <コース名>"));
        assertTrue(say("/race create track").contains("コース「track」の作成を開始しました。"));
        assertTrue(say("/race create other").contains("既にコース作成モード中です。"));
        say("hold 0");
        // The marker is in slot 0 after hold 0, so this click adds the first checkpoint.
        assertTrue(say("click right 0 63 0").contains("チェックポイントを追加しました。（現在 1 個）"));
        assertTrue(say("/race save").contains("チェックポイントを2つ以上設定してください。"));
        say("click right 30 63 0");
        // The third point at 60 63 5 is undone, redone and undone again, so save sees only two
        // points.
        say("click right 60 63 5");
        assertTrue(say("/race undo").contains("最後のチェックポイントを取り消しました。（残り 2 個）"));
        assertTrue(say("/race redo").contains("取り消したチェックポイントを元に戻しました。（現在 3 個）"));
        assertTrue(say("/race redo").contains("今はやり直せる操作がありません。"));
        assertTrue(say("/race undo").contains("（残り 2 個）"));
        assertTrue(say("/race save").contains("コース「track」を保存しました。"));
        // A checkpoint sits at the block centre one block up: block 0 63 0 becomes 0.50, 64.00,
        // 0.50.
        assertEquals(List.of("world,0.50,64.00,0.50,0.00,0.00", "world,30.50,64.00,0.50,0.00,0.00"),
                course("track").getStringList("checkpoints"));
        String inv = say("inv");
        // Ending the session by saving takes back the course marker but leaves the plain blaze rod
        // in slot 8.
        assertTrue(inv.contains("8: BLAZE_ROD x1") && !inv.contains("コースマーカー"), inv);

        say("/race create dropped");
        say("click right 0 63 0");
        say("click right 30 63 0");
        assertTrue(say("/race cancel").contains("コースの作成をキャンセルしました。"));
        assertFalse(courseFile("dropped").exists());
        inv = say("inv");
        assertTrue(inv.contains("8: BLAZE_ROD x1") && !inv.contains("コースマーカー"), inv);
        // After cancel no session is left, so both save and undo report that there is nothing to
        // act on.
        assertTrue(say("/race save").contains("保存できる編集中のデータがありません。"));
        assertTrue(say("/race undo").contains("今は取り消せる操作がありません。"));
    }

    /**
     * Spawn points are added to a two-point course saved just before. A repeated block is refused,
     * and running setspawn again for the same course saves the session and ends it.
     */
    @Test
    void setSpawnRefusesRepeatsUndoesAndSavesOnSecondSetspawn() {
        TestCourse.run(server, "/race create oval", "hold 0", "click right 0 63 0", "click right 30 63 0", "/race save");
        assertTrue(say("/race setspawn").contains("使用法: /race setspawn <コース名>"));
        say("/race setspawn oval");
        say("hold 0");
        assertTrue(say("click right -2 63 -3").contains("スポーン地点を追加しました。（現在 1 か所）"));
        // The same block twice is refused as a duplicate, so the count stays at 1.
        assertTrue(say("click right -2 63 -3").contains("その地点は既に追加されています。"));
        say("click right -2 63 -1");
        say("click right -2 63 1");
        assertTrue(say("/race undo").contains("最後のスポーン地点を取り消しました。（残り 2 か所）"));
        // Spawns use the same +0.5, +1, +0.5 offset as checkpoints: block -2 63 -3 is saved as
        // -1.50, 64.00, -2.50.
        assertTrue(say("/race setspawn oval").contains("コース「oval」のスポーン地点を 2 か所保存しました。"));
        assertEquals(List.of("world,-1.50,64.00,-2.50,0.00,0.00", "world,-1.50,64.00,-0.50,0.00,0.00"),
                course("oval").getStringList("spawnpoints"));

        say("/race setspawn oval");
        say("click right 5 63 5");
        // Cancel keeps the two points already saved and takes the tool back, leaving the inventory
        // empty.
        assertTrue(say("/race cancel").contains("スポーン地点の設定をキャンセルしました。"));
        assertEquals(2, course("oval").getStringList("spawnpoints").size());
        assertTrue(say("inv").contains("(empty)"));
    }

    /**
     * A goal line needs two clicks; the first only records the start point, and nothing is written
     * until the second click.
     */
    @Test
    void setGoalSavesTheLineAfterTwoClicks() {
        TestCourse.run(server, "/race create oval", "hold 0", "click right 0 63 0", "click right 30 63 0", "/race save");
        assertTrue(say("/race setgoal").contains("使用法: /race setgoal <コース名>"));
        assertTrue(say("/race setgoal nope").contains("コース「nope」が見つかりません。"));
        say("/race setgoal oval");
        // A second setgoal on the same course while its session is open cancels that session
        // instead of starting another.
        assertTrue(say("/race setgoal oval").contains("ゴールラインの設定をキャンセルしました。"));
        say("/race setgoal oval");
        say("hold 0");
        assertTrue(say("click right 20 63 -5").contains("ゴールラインの始点を設定しました。"));
        assertFalse(course("oval").contains("goal-line"));
        assertTrue(say("click right 20 63 5").contains("コース「oval」のゴールラインを保存しました。"));
        // Unlike checkpoints, goal points keep the block corner without offset: block 20 63 -5 is
        // saved as 20.00, 63.00, -5.00.
        assertEquals("world,20.00,63.00,-5.00,0.00,0.00", course("oval").getString("goal-line.pos1"));
        assertEquals("world,20.00,63.00,5.00,0.00,0.00", course("oval").getString("goal-line.pos2"));
        assertTrue(say("inv").contains("(empty)"));
    }

    /**
     * TestCourse.build places the gate. Its bounds are x -3..-1, y 64..65, z -4..4, with 14 door
     * blocks and 26 frame blocks, and the interior point -2 64 0 is in neither list.
     */
    @Test
    void setGateSavesBoxWithIronBarsAsDoorsAndOtherBlocksAsFrame() {
        TestCourse.build(server, "oval");
        YamlConfiguration c = course("oval");
        assertEquals("world", c.getString("gate.bounds.world"));
        assertEquals(List.of(-3, 64, -4, -1, 65, 4), List.of(c.getInt("gate.bounds.min_x"), c.getInt("gate.bounds.min_y"),
                c.getInt("gate.bounds.min_z"), c.getInt("gate.bounds.max_x"), c.getInt("gate.bounds.max_y"),
                c.getInt("gate.bounds.max_z")));
        List<String> doors = c.getStringList("gate.doors");
        List<String> frame = c.getStringList("gate.frame");
        assertEquals(14, doors.size());
        assertTrue(doors.contains("-1,64,0") && doors.contains("-1,65,3"));
        assertEquals(26, frame.size());
        assertTrue(frame.contains("-3,64,0") && frame.contains("-1,65,4") && !frame.contains("-2,64,0"));

        // Even for a course that does not exist, the left and right corner clicks that follow end
        // in the save-failure reply.
        assertTrue(say("/race setgate").contains("使用法: /race setgate <コース名>"));
        say("/race setgate nope");
        say("hold 0");
        say("click left 0 64 0");
        assertTrue(say("click right 1 64 1").contains("ゲートを保存できませんでした。"));
    }

    /**
     * The teleport target is the gate box's top centre: with x -3..-1, top y 65 and z -4..4, the
     * block spans give -1.5, 66.0, 0.5.
     */
    @Test
    void tpGateLandsOnTheGateTopCentre() {
        assertTrue(say("/race tpgate").contains("使用法: /race tpgate <コース名>"));
        assertTrue(say("/race tpgate nope").contains("コース「nope」が見つかりません。"));
        TestCourse.run(server, "/race create bare", "hold 0", "click right 0 63 0", "click right 30 63 0", "/race save");
        assertTrue(say("/race tpgate bare").contains("コース「bare」にはゲートが設定されていません。"));
        TestCourse.build(server, "oval");
        assertTrue(say("/race tpgate oval").contains("コース「oval」のゲートへテレポートしました。"));
        Location at = server.player().getLocation();
        assertEquals(List.of(-1.5, 66.0, 0.5), List.of(at.getX(), at.getY(), at.getZ()));
    }

    /**
     * Width must be a whole number of 1 or more, and direction must be cw or ccw. Both need a
     * saved course, and each setting is written straight to the YAML.
     */
    @Test
    void setWidthDirectionAndLengthAreSavedAndShown() throws IOException {
        TestCourse.build(server, "oval");
        assertTrue(say("/race setwidth oval").contains("使用法: /race setwidth <コース名> <幅>"));
        assertTrue(say("/race setwidth oval x").contains("幅は1以上の整数で指定してください。"));
        assertTrue(say("/race setwidth oval 0").contains("幅は1以上の整数で指定してください。"));
        assertTrue(say("/race setwidth nope 5").contains("コース「nope」は保存されていません。"));
        assertTrue(say("/race setwidth oval 6").contains("コース「oval」の幅を 6 に設定しました。"));
        assertEquals(6, course("oval").getInt("width"));

        assertTrue(say("/race setdirection oval").contains("使用法: /race setdirection <コース名> <cw|ccw>"));
        assertTrue(say("/race setdirection oval up").contains("向きは cw（時計回り）か ccw（反時計回り）で指定してください。"));
        assertTrue(say("/race setdirection nope cw").contains("コース「nope」は保存されていません。"));
        assertTrue(say("/race setdirection oval cw").contains("コース「oval」の向きを時計回りに設定しました。"));
        assertTrue(course("oval").getBoolean("is-clockwise"));
        say("/race setdirection oval ccw");
        // The default of true makes this pass only when is-clockwise was actually written as
        // false.
        assertFalse(course("oval").getBoolean("is-clockwise", true));

        // 読めないチェックポイント（未ロードのワールド、壊れた行）があってもコースは読み込める
        YamlConfiguration c = course("oval");
        List<String> points = new ArrayList<>(c.getStringList("checkpoints"));
        points.add("world_nether,120.50,64.00,0.50,0.00,0.00");
        points.add("broken");
        c.set("checkpoints", points);
        c.save(courseFile("oval"));
        // The length is still reported, as 90.0m, with the nether point and the broken line
        // present.
        assertTrue(say("/race length oval").contains("コース「oval」の長さ: 90.0m"));
        assertTrue(say("/race length nope").contains("コース「nope」が見つかりません。"));
    }

    /**
     * List offers a view command for each course. View draws particles for 30 seconds, so they
     * show after wait 2 and stop once 30 more have passed.
     */
    @Test
    void listOffersViewAndViewDrawsLanesAndGoalFor30Seconds() {
        TestCourse.build(server, "oval");
        assertTrue(say("/race list").contains("- oval [/race view oval]"));
        assertTrue(say("/race view").contains("使用法: /race view <コース名>"));
        assertTrue(say("/race view nope").contains("コース「nope」が見つかりません。"));
        // Reading particles before each check discards earlier output, so the next read holds only
        // new particles.
        say("particles");
        assertTrue(say("/race view oval").contains("コース「oval」をパーティクルで30秒間表示します。"));
        say("wait 2");
        String drawn = say("particles");
        assertTrue(drawn.contains("SOUL_FIRE_FLAME") && drawn.contains("FLAME") && drawn.contains("COMPOSTER"), drawn);
        // After wait 30 and one more read, a further wait 2 must bring no particles at all.
        say("wait 30");
        say("particles");
        say("wait 2");
        assertTrue(say("particles").contains("(no particles)"));
    }

    /**
     * Height 3 cuts plants from y 64 up to 67 along the path. The fern at 68, the fern 20 blocks
     * off the line at z 20 and the stone stay, so 5 of the 8 placed blocks are cut.
     */
    @Test
    void clearGrassRemovesPlantsAlongThePathUpToTheGivenHeight() {
        TestCourse.build(server, "oval");
        TestCourse.run(server, "/setblock 10 64 1 SHORT_GRASS", "/setblock 20 64 -2 FERN", "/setblock 20 65 -2 TALL_GRASS",
                "/setblock 40 64 3 DEAD_BUSH", "/setblock 50 67 0 LARGE_FERN", "/setblock 50 68 0 FERN",
                "/setblock 50 64 20 FERN", "/setblock 60 64 0 STONE");
        assertTrue(say("/race cleargrass").contains("使用法: /race cleargrass <コース名> [高さ 1〜6]"));
        assertTrue(say("/race cleargrass nope").contains("コース「nope」が見つかりません。"));
        assertTrue(say("/race cleargrass oval x").contains("高さは数字（1〜6）で指定してください。"));
        assertTrue(say("/race cleargrass oval 3").contains("コース「oval」沿いの草を 5 ブロック刈りました。"));
        for (int[] p : new int[][] {{10, 64, 1}, {20, 64, -2}, {20, 65, -2}, {40, 64, 3}, {50, 67, 0}}) {
            assertEquals(Material.AIR, block(p[0], p[1], p[2]));
        }
        assertEquals(Material.FERN, block(50, 68, 0));
        assertEquals(Material.FERN, block(50, 64, 20));
        assertEquals(Material.STONE, block(60, 64, 0));
    }

    /**
     * An edit session takes corner 1 from a left click and corner 2 from a right click. Apply cuts
     * plants only inside the box 4 64 4 to 7 66 7, so the fern at 9 64 9 and the stone stay, and
     * one undo restores exactly the two cut blocks.
     */
    @Test
    void clearGlassEditAppliesInTheBoxAndUndoPutsPlantsBack() {
        TestCourse.run(server, "/setblock 5 64 5 FERN", "/setblock 6 65 6 SHORT_GRASS", "/setblock 6 64 6 STONE",
                "/setblock 9 64 9 FERN");
        assertTrue(say("/race clearglass").contains("使用法: /race clearglass <edit|apply|undo|cancel>"));
        // Apply and undo before any edit report a missing box and an empty history.
        assertTrue(say("/race clearglass apply").contains("範囲が指定されていません。ツールで角1と角2を指定してください。"));
        assertTrue(say("/race clearglass undo").contains("元に戻せる草刈りがありません。"));
        say("/race clearglass edit");
        say("hold 0");
        assertTrue(say("click left 4 64 4").contains("草刈り範囲の角1を設定しました。"));
        assertTrue(say("click right 7 66 7").contains("草刈り範囲の角2を設定しました。"));
        assertTrue(say("/race clearglass apply").contains("範囲内の草を 2 ブロック刈りました。"));
        assertEquals(List.of(Material.AIR, Material.AIR, Material.STONE, Material.FERN),
                List.of(block(5, 64, 5), block(6, 65, 6), block(6, 64, 6), block(9, 64, 9)));
        // A second undo finds nothing left, so each apply can be undone once.
        assertTrue(say("/race clearglass undo").contains("2 ブロックを元に戻しました。"));
        assertEquals(List.of(Material.FERN, Material.SHORT_GRASS), List.of(block(5, 64, 5), block(6, 65, 6)));
        assertTrue(say("/race clearglass undo").contains("元に戻せる草刈りがありません。"));
        // Cancel ends the session, takes the tool back and forgets the corners, so apply again has
        // no box.
        assertTrue(say("/race clearglass cancel").contains("草刈り編集を終了しました。"));
        assertTrue(say("inv").contains("(empty)"));
        assertTrue(say("/race clearglass apply").contains("範囲が指定されていません。"));
    }

    /**
     * Checks usage for each debug target, the gate box drawn with DUST particles for 30 seconds,
     * and the spawn list numbered from 1 with one decimal.
     */
    @Test
    void debugGateDrawsTheBoxAndDebugSpawnsListsPoints() {
        TestCourse.build(server, "oval");
        assertTrue(say("/race debug").contains("使用法: /race debug <gate|spawns|ai|off>"));
        assertTrue(say("/race debug gate").contains("使用法: /race debug gate <コース名>"));
        assertTrue(say("/race debug gate nope").contains("コース「nope」が見つかりません。"));
        assertTrue(say("/race debug spawns").contains("使用法: /race debug spawns <コース名>"));
        assertTrue(say("/race debug xyz").contains("対象は gate / spawns / ai / off のいずれかです。"));
        say("particles");
        assertTrue(say("/race debug gate oval").contains("コース「oval」のゲート範囲を30秒間表示します。"));
        say("wait 1");
        assertTrue(say("particles").startsWith("DUST "));
        String spawns = say("/race debug spawns oval");
        assertTrue(spawns.contains("=== コース「oval」のスポーン地点 ==="), spawns);
        // The four spawn points of the test course run from Z=-2.5 to Z=3.5 at X=-1.5.
        assertTrue(spawns.contains("1: X=-1.5, Y=64.0, Z=-2.5") && spawns.contains("4: X=-1.5, Y=64.0, Z=3.5"), spawns);
    }
}
