/*
 * Holds one player's in-progress course as an ordered checkpoint list with undo/redo, previews it
 * as a flame-particle path, and derives a smoothed Catmull-Rom path from the checkpoints. Edits go
 * through addCheckpoint, removeLastCheckpoint and restoreLastCheckpoint, which move points between
 * the checkpoint list and a redo stack. startParticleTask starts a repeating task that redraws the
 * smoothed path while the plugin's builder map still holds this player's UUID. Either
 * stopParticleTask or removal from that map ends it.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CourseBuilder {
    private final String courseName;
    private final UUID playerUUID;
    /**
     * Ordered route. getCheckpoints hands out this same list, so a caller that modifies it changes
     * the builder's course.
     */
    private final List<Location> checkpoints;
    private final List<Location> undoneCheckpoints = new ArrayList<>(); // redo 用に取り消した地点
    private BukkitTask particleTask;

    public CourseBuilder(String courseName, Player player) {
        this.checkpoints = new ArrayList<>();
        this.courseName = courseName;
        this.playerUUID = player.getUniqueId();
    }

    public void addCheckpoint(Location location) {
        this.checkpoints.add(location);
        // A new point drops the redo history: after undoing C from [A,B,C] and then adding D, redo
        // cannot bring C back.
        this.undoneCheckpoints.clear();
    }


    public List<Location> getCheckpoints() {
        return checkpoints;
    }

    public boolean removeLastCheckpoint() {
        if (checkpoints.isEmpty()) {
            return false;
        }
        // Undo is last-in-first-out: from [A,B,C], two undos leave [A] with the redo stack [C,B],
        // and a redo then restores B first.
        undoneCheckpoints.add(checkpoints.remove(checkpoints.size() - 1));
        return true;
    }

    public boolean restoreLastCheckpoint() {
        if (undoneCheckpoints.isEmpty()) {
            return false;
        }
        checkpoints.add(undoneCheckpoints.remove(undoneCheckpoints.size() - 1));
        return true;
    }

    public String getCourseName() {
        return courseName;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public void startParticleTask(HorseRacingPlugin plugin) {
        // Cancelling any earlier task keeps a single preview timer per builder.
        if (particleTask != null) {
            particleTask.cancel();
        }
        this.particleTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task stops itself once this player's builder is no longer registered, even
                // if stopParticleTask was never called.
                if (!plugin.getCourseBuilders().containsKey(playerUUID)) {
                    this.cancel();
                    return;
                }
                drawSmoothPath();
            }
        }.runTaskTimer(plugin, 0L, 10L); // 0.5秒ごとに描画
    }

    public void stopParticleTask() {
        if (particleTask != null) {
            particleTask.cancel();
            particleTask = null;
        }
    }
    
    private void drawSmoothPath() {
        if (checkpoints.size() < 2) return;

        List<Location> smoothPath = getSplinePath();
        for (int i = 0; i < smoothPath.size() - 1; i++) {
            drawLine(smoothPath.get(i), smoothPath.get(i + 1));
        }
    }
    
    /**
     * チェックポイントリストからスプラインパス（滑らかな曲線）の点を生成します。
     * @return パスを構成するLocationのリスト
     */
    public List<Location> getSplinePath() {
        List<Location> path = new ArrayList<>();
        // With zero or one checkpoint, the checkpoint list itself is returned rather than a new
        // list.
        if (this.checkpoints.size() < 2) {
            return this.checkpoints;
        }

        for (int i = 0; i < checkpoints.size() - 1; i++) {
            // At the ends the missing neighbour is replaced by the endpoint itself, so the first
            // and last segments still get four control points.
            Location p0 = (i > 0) ? checkpoints.get(i - 1) : checkpoints.get(i);
            Location p1 = checkpoints.get(i);
            Location p2 = checkpoints.get(i + 1);
            Location p3 = (i + 2 < checkpoints.size()) ? checkpoints.get(i + 2) : p2;

            // Samples t = 0.0 to 0.9 per segment and leaves t = 1 to the next segment's t = 0, so
            // each checkpoint appears once. n checkpoints give 10*(n-1)+1 points, e.g. 3 give 21.
            for (int j = 0; j < 10; j++) { // 1区間あたりの分割数
                float t = (float) j / 10;
                
                double x = catmullRom(p0.getX(), p1.getX(), p2.getX(), p3.getX(), t);
                double y = catmullRom(p0.getY(), p1.getY(), p2.getY(), p3.getY(), t);
                double z = catmullRom(p0.getZ(), p1.getZ(), p2.getZ(), p3.getZ(), t);

                Location pointOnSpline = new Location(p1.getWorld(), x, y, z);
                path.add(pointOnSpline);
            }
        }
        // Adds the final checkpoint, which t < 1 sampling never reaches.
        path.add(checkpoints.get(checkpoints.size() - 1)); // 最後の点を追加
        return path;
    }

    // カトムルロムスプライン補間を計算するヘルパーメソッド
    private double catmullRom(double p0, double p1, double p2, double p3, float t) {
        // At t = 0 this reduces to p1 and at t = 1 to p2, so the curve passes through every
        // checkpoint.
        return 0.5 * (
            (2 * p1) +
            (-p0 + p2) * t +
            (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t +
            (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t
        );
    }

    private void drawLine(Location start, Location end) {
        double distance = start.distance(end);
        // Steps 0.4 blocks from start toward end, with end excluded: a distance of 1.0 places
        // particles at 0, 0.4 and 0.8. A zero distance skips the loop, so i/distance never divides
        // by zero.
        for (double i = 0; i < distance; i += 0.4) {
            double x = start.getX() + (i / distance) * (end.getX() - start.getX());
            double y = start.getY() + (i / distance) * (end.getY() - start.getY());
            double z = start.getZ() + (i / distance) * (end.getZ() - start.getZ());
            Location particleLoc = new Location(start.getWorld(), x, y, z);
            // One flame with zero offset and zero speed, so it stays at the computed point.
            start.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0, 0, 0, 0);
        }
    }
}
