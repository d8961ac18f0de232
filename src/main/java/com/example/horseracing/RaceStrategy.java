package com.example.horseracing;

import org.bukkit.util.Vector;

public interface RaceStrategy {
    void updateHorseState(RacingHorse horse, boolean isLeader);
    Vector findBestMoveDirection(RacingHorse horse, Vector spawnToGoalVector, boolean isReachedGoal);
}
