/*
 * Describes a race course: its name, its checkpoint list, the goal line corners, the starting gate
 * box and the spawn points. The checkpoints feed a Catmull-Rom spline path, and the course length
 * is summed along that path and cached. The centroid is the plain average of the checkpoint
 * coordinates. The gate and goal fields are stored values; isGateSet and isGoalLineSet report
 * whether they have been assigned.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * コースの定義と状態を管理するクラス
 */
public class Course {

    private final String courseName;
    private List<Location> checkpoints;
    private Location centroid;
    private boolean isClockwise = false;
    /**
     * -1 means the length has not been computed yet; getCourseLength stores any positive result
     * here, and no method in this class resets it.
     */
    private double courseLength = -1.0;
    private int width = 0;
    private Location goalPos1;
    private Location goalPos2;
    private String gateWorldName;
    private int gateMinX;
    private int gateMinY;
    private int gateMinZ;
    private int gateMaxX;
    private int gateMaxY;
    private int gateMaxZ;
    private List<String> gateDoors = new ArrayList<>();
    private List<String> gateFrame = new ArrayList<>();
    private List<Location> spawnPoints = new ArrayList<>();

    public Course(String courseName, List<Location> checkpoints) {
        this.courseName = courseName;
        // The list is copied, so later changes to the caller's list do not change the course.
        this.checkpoints = (checkpoints != null) ? new ArrayList<>(checkpoints) : new ArrayList<>();
        if (checkpoints != null && !checkpoints.isEmpty()) recalculateCentroid();
    }

    public List<Location> getSplinePath() {
        List<Location> path = new ArrayList<>();
        // With fewer than two checkpoints, the stored list itself is returned rather than a new
        // one.
        if (checkpoints.size() < 2) return checkpoints;
        for (int i = 0; i < checkpoints.size() - 1; i++) {
            // At the ends the neighbouring point is repeated (p0 = p1 on the first segment, p3 =
            // p2 on the last), so every segment has four control points.
            Location p0 = (i > 0) ? checkpoints.get(i - 1) : checkpoints.get(i);
            Location p1 = checkpoints.get(i);
            Location p2 = checkpoints.get(i + 1);
            Location p3 = (i + 2 < checkpoints.size()) ? checkpoints.get(i + 2) : p2;
            // Each segment is sampled at t = 0, 0.05 … 0.95; t = 1 is left out because it equals
            // the next segment's start, and the last checkpoint is added once after the loop, so 4
            // checkpoints give 3 × 20 + 1 = 61 points.
            for (int j = 0; j < 20; j++) {
                float t = j / 20.0f;
                double x = catmullRom(p0.getX(), p1.getX(), p2.getX(), p3.getX(), t);
                double y = catmullRom(p0.getY(), p1.getY(), p2.getY(), p3.getY(), t);
                double z = catmullRom(p0.getZ(), p1.getZ(), p2.getZ(), p3.getZ(), t);
                path.add(new Location(p1.getWorld(), x, y, z));
            }
        }
        path.add(checkpoints.get(checkpoints.size() - 1));
        return path;
    }

    private double catmullRom(double p0, double p1, double p2, double p3, float t) {
        // Catmull-Rom blend: t = 0 gives p1 and t = 1 gives p2, so the curve passes through every
        // checkpoint.
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
    }

    public void recalculateCentroid() {
        if (checkpoints.isEmpty()) return;
        double totalX = 0, totalY = 0, totalZ = 0;
        for (Location loc : checkpoints) {
            totalX += loc.getX();
            totalY += loc.getY();
            totalZ += loc.getZ();
        }
        // The mean of all checkpoint coordinates, placed in the first checkpoint's world; e.g. (0,
        // 64, 0) and (10, 64, 20) give (5, 64, 10).
        this.centroid = new Location(checkpoints.get(0).getWorld(), totalX / checkpoints.size(), totalY / checkpoints.size(), totalZ / checkpoints.size());
    }

    public double getCourseLength() {
        // Only a positive value is returned from the cache, so with fewer than two checkpoints 0
        // is returned again on each call and is never stored.
        if (courseLength > 0) return courseLength;
        if (checkpoints.size() < 2) return 0.0;
        List<Location> coursePath = getSplinePath();
        double total = 0.0;
        for (int i = 0; i < coursePath.size() - 1; i++) {
            // Straight distances between consecutive samples add up to an estimate of the curve
            // length; Location.distance needs both points to be in the same world.
            total += coursePath.get(i).distance(coursePath.get(i + 1));
        }
        this.courseLength = total;
        return this.courseLength;
    }

    public String getCourseName() { return courseName; }
    public List<Location> getCheckpoints() { return checkpoints; }
    public Location getCentroid() { return centroid; }
    public void setCentroid(Location centroid) { this.centroid = centroid; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public Location getGoalPos1() { return goalPos1; }
    public void setGoalPos1(Location loc) { this.goalPos1 = loc; }
    public Location getGoalPos2() { return goalPos2; }
    public void setGoalPos2(Location loc) { this.goalPos2 = loc; }
    public boolean isGoalLineSet() { return goalPos1 != null && goalPos2 != null; }
    /**
     * A gate counts as set once its world name is assigned; the coordinates default to 0.
     */
    public boolean isGateSet() { return gateWorldName != null; }
    public String getGateWorldName() { return gateWorldName; }
    public void setGateWorldName(String gateWorldName) { this.gateWorldName = gateWorldName; }
    public int getGateMinX() { return gateMinX; }
    public void setGateMinX(int gateMinX) { this.gateMinX = gateMinX; }
    public int getGateMinY() { return gateMinY; }
    public void setGateMinY(int gateMinY) { this.gateMinY = gateMinY; }
    public int getGateMinZ() { return gateMinZ; }
    public void setGateMinZ(int gateMinZ) { this.gateMinZ = gateMinZ; }
    public int getGateMaxX() { return gateMaxX; }
    public void setGateMaxX(int gateMaxX) { this.gateMaxX = gateMaxX; }
    public int getGateMaxY() { return gateMaxY; }
    public void setGateMaxY(int gateMaxY) { this.gateMaxY = gateMaxY; }
    public int getGateMaxZ() { return gateMaxZ; }
    public void setGateMaxZ(int gateMaxZ) { this.gateMaxZ = gateMaxZ; }
    public List<String> getGateDoors() { return gateDoors; }
    public void setGateDoors(List<String> gateDoors) { this.gateDoors = gateDoors; }
    public List<String> getGateFrame() { return gateFrame; }
    public void setGateFrame(List<String> gateFrame) { this.gateFrame = gateFrame; }
    public List<Location> getSpawnPoints() { return spawnPoints; }
    public void setSpawnPoints(List<Location> spawnPoints) { this.spawnPoints = spawnPoints; }
    public boolean isClockwise() { return isClockwise; }
    public void setClockwise(boolean clockwise) { isClockwise = clockwise; }
}
