/*
 * Declares the per-tick hooks a racing horse uses to update its state and steer.
 */
package com.example.horseracing;

import org.bukkit.util.Vector;

public interface RaceStrategy {
    void updateHorseState(RacingHorse horse, boolean isCornering);
    Vector findBestMoveDirection(RacingHorse horse, Vector pathDir, boolean isCornering);
}
