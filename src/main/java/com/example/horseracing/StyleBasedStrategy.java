package com.example.horseracing;

import java.util.List;

import org.bukkit.Location;

public class StyleBasedStrategy extends BaseRaceStrategy {

    public StyleBasedStrategy(Race race, List<Location> racePath, List<RacingHorse> participants, int totalLanes, double totalRaceDistance,
                            double BASE_PACE_FACTOR, double POSITION_PHASE_THRESHOLD, double SPURT_PHASE_THRESHOLD, double FINAL_LEG_GUTS_STAMINA_RATIO,
                            double FINAL_LEG_GUTS_BONUS_SCALE, double SPURT_BASE_MULTIPLIER, double RESERVE_NIGE_FACTOR,
                            double RESERVE_SENKO_FACTOR, double RESERVE_SASHI_FACTOR, double RESERVE_OIKOMI_FACTOR,
                            double POSITION_NIGE_FACTOR, double POSITION_SENKO_FACTOR, double POSITION_SASHI_FACTOR,
                            double POSITION_OIKOMI_FACTOR, double SPURT_NIGE_FACTOR, double SPURT_SENKO_FACTOR,
                            double SPURT_SASHI_FACTOR, double SPURT_OIKOMI_FACTOR, double STAMINA_DRAIN_BASE,
                            double OVER_RACING_DRAIN_MULTIPLIER, double DISTANCE_PENALTY_FACTOR,
                            double OVER_RACING_NORMAL_TRIGGER_CHANCE, double OVER_RACING_CROWDED_CHANCE,
                            double OVER_RACING_CALM_CHANCE_BASE, double OVER_RACING_LOW_STAMINA_CALM_MULTIPLIER,
                            double STAMINA_DEPLETED_DECEL_FACTOR, boolean pack_tightening_enabled,
                            double pack_tightening_until, int pack_max_gap, double pack_leader_penalty,
                            double pack_trailer_boost) {
        super(race, racePath, participants, totalLanes, totalRaceDistance, BASE_PACE_FACTOR, POSITION_PHASE_THRESHOLD,
                SPURT_PHASE_THRESHOLD, FINAL_LEG_GUTS_STAMINA_RATIO, FINAL_LEG_GUTS_BONUS_SCALE, SPURT_BASE_MULTIPLIER,
                RESERVE_NIGE_FACTOR, RESERVE_SENKO_FACTOR, RESERVE_SASHI_FACTOR, RESERVE_OIKOMI_FACTOR,
                POSITION_NIGE_FACTOR, POSITION_SENKO_FACTOR, POSITION_SASHI_FACTOR, POSITION_OIKOMI_FACTOR,
                SPURT_NIGE_FACTOR, SPURT_SENKO_FACTOR, SPURT_SASHI_FACTOR, SPURT_OIKOMI_FACTOR,
                STAMINA_DRAIN_BASE, OVER_RACING_DRAIN_MULTIPLIER, DISTANCE_PENALTY_FACTOR,
                OVER_RACING_NORMAL_TRIGGER_CHANCE, OVER_RACING_CROWDED_CHANCE, OVER_RACING_CALM_CHANCE_BASE,
                OVER_RACING_LOW_STAMINA_CALM_MULTIPLIER, STAMINA_DEPLETED_DECEL_FACTOR,
                pack_tightening_enabled, pack_tightening_until, pack_max_gap, pack_leader_penalty,
                pack_trailer_boost);
    }

    @Override
    public void updateHorseState(RacingHorse horse, boolean isCornering) {
        if (horse.getEntity() == null || horse.getState() == HorseState.GATED) {
            return;
        }

        // Centralized Over-Racing check
        updateOverRacingState(horse);

        double progress = path.isEmpty() ? 0 : (double) horse.getPathIndex() / path.size();
        double targetSpeed;

        if (horse.isOverRacing()) {
            // Override default behavior and push beyond top speed
            targetSpeed = horse.getTopSpeed() * 1.15;
        } else {
            // 1. Calculate Target Speed based on phase (spurt, escape, calculated)
            targetSpeed = calculatePacedSpeed(horse, progress);
        }

        targetSpeed = adjustTargetSpeedForPack(horse, targetSpeed, progress);

        // 2. Adjust current speed towards target speed (helper)
        double finalSpeed = adjustSpeedTowardsTarget(horse, targetSpeed);

        // 3. Apply stamina drain using the standard formula from the base class
        double staminaChange = calculateStaminaDrain(horse, finalSpeed);

        // 4. Apply final speed and stamina changes
        horse.setCurrentSpeed(Math.max(0.1, finalSpeed));
        horse.setCurrentStamina(Math.max(0, horse.getCurrentStamina() - staminaChange));
    }
}
