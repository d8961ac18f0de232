/*
 * Builds a complete course only through console commands. /setblock places the gate blocks one at
 * a time, and run then sends the course steps in order. The loops cover y 64 to 65, x -3 to -1 and
 * z -4 to 4, placing a block only where it is door or frame, so the inside of the gate stays
 * empty.
 */
package com.example.horseracing;

import standin.server.StandInServer;

/**
 * テスト用: コンソール操作だけで完成したコースを作る（チェックポイント4つ、スポーン4つ、
 * ゴールライン x=80（z=-12..12、コース幅を越えて張る）、ゲート x=-3..-1 / z=-4..4 / y=64..65（扉は x=-1 の鉄格子、他は石の枠）、幅8）。
 */
final class TestCourse {
    private TestCourse() {
    }

    static void build(StandInServer server, String name) {
        for (int y = 64; y <= 65; y++) {
            for (int x = -3; x <= -1; x++) {
                for (int z = -4; z <= 4; z++) {
                    // The door leaves out z = ±4, so at x = -1 those columns are frame. For
                    // example, (-1, 65, 4) has door false and frame true and gets STONE, as
                    // RaceJobsTest checks.
                    boolean door = x == -1 && z > -4 && z < 4;
                    boolean frame = x == -3 || z == -4 || z == 4;
                    if (door || frame) {
                        server.console("/setblock " + x + " " + y + " " + z + (door ? " IRON_BARS" : " STONE"));
                    }
                }
            }
        }
        run(server, "/race create " + name, "hold 0",
                "click right 0 63 0", "click right 30 63 0", "click right 60 63 0", "click right 90 63 0",
                "/race save",
                "/race setspawn " + name, "hold 0",
                "click right -2 63 -3", "click right -2 63 -1", "click right -2 63 1", "click right -2 63 3",
                "/race save",
                "/race setgoal " + name, "hold 0", "click right 80 63 -12", "click right 80 63 12",
                "/race setgate " + name, "hold 0", "click left -3 64 -4", "click right -1 65 4",
                "/race setwidth " + name + " 8");
    }

    /**
     * Sends each line in order and drops the replies, so callers check results with later
     * commands.
     */
    static void run(StandInServer server, String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }
}
