/*
 * Persists each course as a YAML file named after the course in a "courses" folder under the
 * plugin's data folder, and rebuilds Course objects from those files. saveCourse writes the name,
 * checkpoints and centroid. The direction, gate, spawn-point, goal-line and width save methods
 * each reload the existing file, set only their own keys and save. They return false until
 * saveCourse has created the file, and they leave the other keys as they were. Locations are
 * stored as comma-separated strings by a private serializer pair that loadCourse reverses.
 */
package com.example.horseracing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CourseManager {

    private final HorseRacingPlugin plugin;
    private final File coursesFolder;

    public CourseManager(HorseRacingPlugin plugin) {
        this.plugin = plugin;
        this.coursesFolder = new File(plugin.getDataFolder(), "courses");
        if (!coursesFolder.exists()) {
            coursesFolder.mkdirs();
        }
    }

    // Locationオブジェクトを文字列に変換するヘルパーメソッド
    private String serializeLocation(Location loc) {
        // A null location is written as an empty string, which deserializeLocation turns back into
        // null.
        if (loc == null) return "";
        // Locale.ROOT forces '.' as the decimal separator; a locale writing "12,50" would add
        // commas and shift the fields that deserializeLocation splits. Values are rounded to two
        // decimals, e.g. x = 10.456 is stored as 10.46.
        return String.format(Locale.ROOT, "%s,%.2f,%.2f,%.2f,%.2f,%.2f",
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    }

    // 文字列をLocationオブジェクトに変換するヘルパーメソッド
    private Location deserializeLocation(String serialized) {
        if (serialized == null || serialized.isEmpty()) return null;
        String[] parts = serialized.split(",");
        // The fields are world name, x, y, z, yaw and pitch, and any further fields are ignored. A
        // non-numeric field throws NumberFormatException instead of returning null.
        if (parts.length < 6) return null; // 形式が不正

        World world = Bukkit.getWorld(parts[0]);
        // Null when the named world is not loaded on this server.
        if (world == null) return null;

        return new Location(world,
                Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]),
                Double.parseDouble(parts[3]),
                Float.parseFloat(parts[4]),
                Float.parseFloat(parts[5]));
    }


    public void saveCourse(CourseBuilder builder) {
        File courseFile = new File(coursesFolder, builder.getCourseName() + ".yml");
        // Loading the existing file first keeps keys written by the other save methods, such as
        // the gate, width and spawn points, when a course is saved again.
        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);

        config.set("course-name", builder.getCourseName());
        
        // チェックポイントをStringリストに変換して保存
        List<String> serializedCheckpoints = new ArrayList<>();
        for (Location loc : builder.getCheckpoints()) {
            serializedCheckpoints.add(serializeLocation(loc));
        }
        config.set("checkpoints", serializedCheckpoints);

        // 重心を計算して保存
        Course tempCourse = new Course(builder.getCourseName(), builder.getCheckpoints());
        config.set("centroid", serializeLocation(tempCourse.getCentroid()));

        try {
            config.save(courseFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save course file: " + courseFile.getName());
            e.printStackTrace();
        }
    }

    public Course loadCourse(String courseName) {
        File courseFile = new File(coursesFolder, courseName + ".yml");
        // Null means no file exists for this name.
        if (!courseFile.exists()) return null;

        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);
        
        List<String> serializedCheckpoints = config.getStringList("checkpoints");
        List<Location> checkpoints = new ArrayList<>();
        for (String s : serializedCheckpoints) {
            Location checkpoint = deserializeLocation(s);
            if (checkpoint != null) checkpoints.add(checkpoint); // 読めない地点（未ロードのワールド・不正な形式）は飛ばす
        }

        Course course = new Course(courseName, checkpoints);
        // A file without a saved direction loads as not clockwise.
        course.setClockwise(config.getBoolean("is-clockwise", false));
        
        // A stored centroid whose world is not loaded deserializes to null here.
        if (config.contains("centroid")) {
            course.setCentroid(deserializeLocation(config.getString("centroid")));
        } else {
            // なければその場で計算
            course.recalculateCentroid();
        }
        
        // Width is 0 when it was never saved, and CourseViewer then draws a single line instead of
        // lanes.
        course.setWidth(config.getInt("width", 0));
        
        // The goal line is loaded when pos1 exists; both ends go through deserializeLocation and
        // may come back null.
        if (config.contains("goal-line.pos1")) {
            course.setGoalPos1(deserializeLocation(config.getString("goal-line.pos1")));
            course.setGoalPos2(deserializeLocation(config.getString("goal-line.pos2")));
        }

        // ゲート情報の読み込み
        if (config.contains("gate.bounds.world")) {
            // The six bounds are integer block coordinates written by saveGate.
            course.setGateWorldName(config.getString("gate.bounds.world"));
            course.setGateMinX(config.getInt("gate.bounds.min_x"));
            course.setGateMinY(config.getInt("gate.bounds.min_y"));
            course.setGateMinZ(config.getInt("gate.bounds.min_z"));
            course.setGateMaxX(config.getInt("gate.bounds.max_x"));
            course.setGateMaxY(config.getInt("gate.bounds.max_y"));
            course.setGateMaxZ(config.getInt("gate.bounds.max_z"));
        }
        if (config.contains("gate.doors")) {
            // Door and frame entries are "x,y,z" strings with no world; they belong to the gate's
            // bounds world.
            course.setGateDoors(config.getStringList("gate.doors"));
            course.setGateFrame(config.getStringList("gate.frame"));
        }
        
        if (config.contains("spawnpoints")) {
            List<String> serializedSpawns = config.getStringList("spawnpoints");
            List<Location> spawnPoints = new ArrayList<>();
            for (String s : serializedSpawns) {
                // Each entry is added as returned, so an unreadable spawn point leaves a null in
                // its slot and the list order matches the file.
                spawnPoints.add(deserializeLocation(s));
            }
            course.setSpawnPoints(spawnPoints);
        }

        return course;
    }

    public boolean saveCourseDirection(String courseName, boolean isClockwise) {
        File courseFile = new File(coursesFolder, courseName + ".yml");
        // Returns false without creating a file when the course was never saved.
        if (!courseFile.exists()) return false;
        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);
        config.set("is-clockwise", isClockwise);
        try {
            config.save(courseFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean saveGate(String courseName, Location pos1, Location pos2) {
        File courseFile = new File(coursesFolder, courseName + ".yml");
        if (!courseFile.exists()) return false;

        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);
        
        // 範囲を保存
        config.set("gate.bounds.world", pos1.getWorld().getName());
        // Per-axis min/max makes the corner order irrelevant: pos1 x = 5 and pos2 x = 2 store
        // min_x 2 and max_x 5. Block coordinates are the floored doubles.
        int minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        int minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        int minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        int maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        int maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        int maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
        config.set("gate.bounds.min_x", minX);
        config.set("gate.bounds.min_y", minY);
        config.set("gate.bounds.min_z", minZ);
        config.set("gate.bounds.max_x", maxX);
        config.set("gate.bounds.max_y", maxY);
        config.set("gate.bounds.max_z", maxZ);

        // 範囲内のブロックをスキャンして保存
        List<String> gateDoors = new ArrayList<>();
        List<String> gateFrame = new ArrayList<>();
        // Scans the inclusive box, so min_x 2 to max_x 5 covers 4 columns, and a 4x3x2 gate reads
        // 24 blocks.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = pos1.getWorld().getBlockAt(x, y, z);
                    // Air is skipped; iron bars are recorded as doors and every other block type
                    // as frame.
                    if (block.getType() != Material.AIR) {
                        String serializedBlock = String.format("%d,%d,%d", x, y, z);
                        if (block.getType() == Material.IRON_BARS) {
                            gateDoors.add(serializedBlock);
                        } else {
                            gateFrame.add(serializedBlock);
                        }
                    }
                }
            }
        }
        config.set("gate.doors", gateDoors);
        config.set("gate.frame", gateFrame);

        try {
            config.save(courseFile);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save gate: " + courseFile.getName());
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean saveSpawnPoints(String courseName, List<Location> spawnPoints) {
        File courseFile = new File(coursesFolder, courseName + ".yml");
        if (!courseFile.exists()) return false;
        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);

        List<String> serializedPoints = new ArrayList<>();
        for (Location loc : spawnPoints) {
            serializedPoints.add(serializeLocation(loc));
        }
        // Replaces the whole stored list; earlier spawn points are not merged.
        config.set("spawnpoints", serializedPoints);

        try {
            config.save(courseFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public List<String> getCourseNames() {
        // listFiles returns null when the folder cannot be listed, which is handled by returning
        // the empty list below.
        File[] files = coursesFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        if (files == null) return new ArrayList<>();

        List<String> courseNames = new ArrayList<>();
        for (File file : files) {
            // The file name without ".yml" is the name that loadCourse and the save methods
            // expect.
            courseNames.add(file.getName().replace(".yml", ""));
        }
        return courseNames;
    }
    
    public boolean saveGoalLine(String courseName, Location pos1, Location pos2) {
        File courseFile = new File(coursesFolder, courseName + ".yml");
        if (!courseFile.exists()) return false;

        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);
        // Null corners are stored as empty strings and load back as null.
        config.set("goal-line.pos1", serializeLocation(pos1));
        config.set("goal-line.pos2", serializeLocation(pos2));

        try {
            config.save(courseFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean saveCourseWidth(String courseName, int width) {
        File courseFile = new File(coursesFolder, courseName + ".yml");
        if (!courseFile.exists()) return false;
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(courseFile);
        // loadCourse passes this value to setWidth, and CourseViewer draws lanes only when it is
        // above zero.
        config.set("width", width);

        try {
            config.save(courseFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
}
