/*
 * Draws a saved course with particles for a set time: the Catmull-Rom path from Course, optionally
 * widened into inner, center and outer lane lines, plus the goal line, and separately the gate's
 * bounding box. Each show method starts a task that repeats every 20 ticks, redraws from the
 * Course on each run and cancels itself after the requested seconds. Particle types are resolved
 * once by name, so a name the running server does not define falls back to the next candidate or
 * to CRIT.
 */
package com.example.horseracing;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class CourseViewer {

    private final HorseRacingPlugin plugin;
    private final Course course;

    /**
     * Returns the first name the Particle enum accepts after upper-casing. valueOf throws
     * IllegalArgumentException for an unknown name, so the loop moves on, and CRIT is used if none
     * match.
     */
    private static Particle resolveParticle(String... names) {
        for (String n : names) {
            try {
                return Particle.valueOf(n.toUpperCase());
            } catch (IllegalArgumentException ignored) {}
        }
        return Particle.CRIT;
    }

    private static final Particle P_INNER_LINE  = resolveParticle("SOUL_FIRE_FLAME", "FLAME"); // 内側 or スプライン
    private static final Particle P_CENTER_LINE = resolveParticle("FLAME");                     // 中央
    private static final Particle P_GOAL_LINE   = resolveParticle("COMPOSTER", "VILLAGER_HAPPY");
    /**
     * Dust particles need DustOptions data, which the second drawLine overload supplies.
     */
    private static final Particle P_DUST        = resolveParticle("DUST", "REDSTONE");         // DustOptions用

    public CourseViewer(HorseRacingPlugin plugin, Course course) {
        this.plugin = plugin;
        this.course = course;
    }

    public void showForPlayer(Player player, int durationSeconds) {
        new BukkitRunnable() {
            private int ticks = 0;
            // Counts in ticks but advances 20 per run, matching the 20-tick period. For 5 seconds
            // the limit is 100, so the runs at 0, 20, 40, 60 and 80 draw and the sixth cancels.
            // Zero seconds cancels before anything is drawn.
            private final int durationTicks = durationSeconds * 20;

            @Override
            public void run() {
                if (ticks >= durationTicks) {
                    cancel();
                    return;
                }

                // The path is fetched on every run, so changes to the course show up without
                // restarting the task.
                List<Location> insidePath = course.getSplinePath();

                if (course.getWidth() > 0) {
                    drawCourseLanes(insidePath, course.getWidth());
                } else {
                    // コース幅が設定されていなければ、スプラインパスを1本の線で描画
                    for (int i = 0; i < insidePath.size() - 1; i++) {
                        drawLine(insidePath.get(i), insidePath.get(i + 1), P_INNER_LINE);
                    }
                }

                if (course.isGoalLineSet()) {
                    drawLine(course.getGoalPos1(), course.getGoalPos2(), P_GOAL_LINE);
                }

                ticks += 20;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void drawCourseLanes(List<Location> insidePath, double width) {
        for (int i = 0; i < insidePath.size() - 1; i++) {
            Location currentInside = insidePath.get(i);
            Location nextInside = insidePath.get(i + 1);

            // Normalized so that the offsets below scale by width in blocks.
            Vector direction = nextInside.toVector().subtract(currentInside.toVector()).normalize();
            Vector outsideVector;
            if (course.isClockwise()) {
                // Turns the horizontal part of the heading by 90 degrees: heading (1,0,0) gives
                // (0,0,-1) when clockwise and (0,0,1) otherwise. Dropping y shortens the vector,
                // so it is normalized again: (0.6,0.8,0) gives (0,0,-0.6), which becomes (0,0,-1).
                outsideVector = new Vector(direction.getZ(), 0, -direction.getX()).normalize();
            } else {
                outsideVector = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
            }

            Location currentOutside = currentInside.clone().add(outsideVector.clone().multiply(width));
            Location nextOutside = nextInside.clone().add(outsideVector.clone().multiply(width));
            Location currentCenter = currentInside.clone().add(outsideVector.clone().multiply(width / 2.0));
            Location nextCenter = nextInside.clone().add(outsideVector.clone().multiply(width / 2.0));

            drawLine(currentInside, nextInside, P_INNER_LINE);
            drawLine(currentCenter, nextCenter, P_CENTER_LINE);
            drawLine(currentOutside, nextOutside, P_INNER_LINE);
        }
    }

    /**
     * 2点間を一定間隔でパーティクル描画する。
     */
    private void drawLine(Location start, Location end, Particle particle) {
        double distance = start.distance(end);
        // Particles every 0.4 blocks with the end excluded; a zero-length line draws nothing and
        // never divides by zero.
        for (double i = 0; i < distance; i += 0.4) {
            double x = start.getX() + (i / distance) * (end.getX() - start.getX());
            double y = start.getY() + (i / distance) * (end.getY() - start.getY());
            double z = start.getZ() + (i / distance) * (end.getZ() - start.getZ());

            Location particleLoc = new Location(start.getWorld(), x, y, z);
            start.getWorld().spawnParticle(particle, particleLoc, 1, 0, 0, 0, 0);
        }
    }

    public void showGateBoundary(Player player, int durationSeconds) {
        if (!course.isGateSet()) {
            player.sendMessage(ChatColor.RED + plugin.tr("course_viewer.gate_not_set"));
            return;
        }

        new BukkitRunnable() {
            private int ticks = 0;
            private final int durationTicks = durationSeconds * 20;

            @Override
            public void run() {
                if (ticks >= durationTicks) {
                    cancel();
                    return;
                }
                drawBoundingBox();
                ticks += 20;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void drawBoundingBox() {
        World world = Bukkit.getWorld(course.getGateWorldName());
        // Nothing is drawn while the gate's world is not loaded.
        if (world == null) return;

        double minX = course.getGateMinX(), minY = course.getGateMinY(), minZ = course.getGateMinZ();
        // Bounds are inclusive block coordinates and a block spans one unit, so each max is moved
        // to the far face: min_x 2 and max_x 5 put edges at 2 and 6, around 4 blocks.
        double maxX = course.getGateMaxX() + 1, maxY = course.getGateMaxY() + 1, maxZ = course.getGateMaxZ() + 1;

        Location p1 = new Location(world, minX, minY, minZ);
        Location p2 = new Location(world, maxX, minY, minZ);
        Location p3 = new Location(world, minX, maxY, minZ);
        Location p4 = new Location(world, maxX, maxY, minZ);
        Location p5 = new Location(world, minX, minY, maxZ);
        Location p6 = new Location(world, maxX, minY, maxZ);
        Location p7 = new Location(world, minX, maxY, maxZ);
        Location p8 = new Location(world, maxX, maxY, maxZ);

        // One yellow dust setting of size 1.0 is shared by all twelve edges.
        Particle.DustOptions dustOptions = new Particle.DustOptions(Color.YELLOW, 1.0F);

        // The twelve box edges: four along x, then four along y, then four along z.
        drawLine(p1, p2, dustOptions); drawLine(p3, p4, dustOptions);
        drawLine(p5, p6, dustOptions); drawLine(p7, p8, dustOptions);
        drawLine(p1, p3, dustOptions); drawLine(p2, p4, dustOptions);
        drawLine(p5, p7, dustOptions); drawLine(p6, p8, dustOptions);
        drawLine(p1, p5, dustOptions); drawLine(p2, p6, dustOptions);
        drawLine(p3, p7, dustOptions); drawLine(p4, p8, dustOptions);
    }

    /**
     * DustOptions付きの線描画。
     */
    private void drawLine(Location start, Location end, Particle.DustOptions options) {
        double distance = start.distance(end);
        for (double i = 0; i < distance; i += 0.4) {
            double x = start.getX() + (i / distance) * (end.getX() - start.getX());
            double y = start.getY() + (i / distance) * (end.getY() - start.getY());
            double z = start.getZ() + (i / distance) * (end.getZ() - start.getZ());

            Location particleLoc = new Location(start.getWorld(), x, y, z);
            start.getWorld().spawnParticle(
                    P_DUST, particleLoc, 1, 0, 0, 0, 0, options
            );
        }
    }
}
