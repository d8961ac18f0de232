/*
 * Collects one player's spawn points for a named course and shows them with a repeating particle
 * effect while selection lasts. addPoint rejects a spot already in the list. The particle task
 * reads the same live list on every run, so added or removed points show up on the next pass.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class SpawnPointSelector {
    private final String courseName;
    private final List<Location> tempSpawnPoints = new ArrayList<>();
    private BukkitTask particleTask;

    public SpawnPointSelector(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseName() {
        return courseName;
    }

    public List<Location> getTempSpawnPoints() {
        return tempSpawnPoints;
    }

    /**
     * Duplicates are judged with yaw and pitch zeroed, so two clicks on the same block with
     * different facing count as one; the original location, facing included, is what gets stored.
     */
    public boolean addPoint(Location location) {
        Location normalized = location.clone();
        normalized.setYaw(0);
        normalized.setPitch(0);

        for (Location existing : tempSpawnPoints) {
            Location existingNormalized = existing.clone();
            existingNormalized.setYaw(0);
            existingNormalized.setPitch(0);
            if (existingNormalized.equals(normalized)) {
                return false;
            }
        }
        tempSpawnPoints.add(location);
        return true;
    }

    public void removeLastPoint() {
        if (!tempSpawnPoints.isEmpty()) {
            tempSpawnPoints.remove(tempSpawnPoints.size() - 1);
        }
    }

    public void startParticleTask(HorseRacingPlugin plugin) {
        // Cancelling any previous task keeps a single particle loop per selector; the new one runs
        // every 20 ticks starting immediately.
        if (particleTask != null) {
            particleTask.cancel();
        }
        particleTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Location loc : tempSpawnPoints) {
                    loc.getWorld().spawnParticle(Particle.DUST, loc, 5, 0.1, 0.1, 0.1, new Particle.DustOptions(Color.LIME, 1.0f));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L); // Runs every second (20 ticks)
    }

    public void stopParticleTask() {
        if (particleTask != null) {
            particleTask.cancel();
        }
    }
}
