/*
 * Drives a horse at a near-constant pace: on each tick the target speed is 95% of top speed plus a
 * small random jitter, regardless of running style or race phase. The inherited helpers then do
 * the shared work in a fixed order: over-racing update, pack adjustment of the target, easing the
 * current speed toward it, then stamina drain. The results are clamped and written back onto the
 * horse.
 */
package com.example.horseracing;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;

public class SimpleRandomStrategy extends BaseRaceStrategy {

    /**
     * BASE_SPEED_FACTOR scales top speed to the cruising target, and RANDOM_VARIANCE is the
     * half-width of the uniform jitter added on each tick.
     */
    private static final double BASE_SPEED_FACTOR = 0.95;
    private static final double RANDOM_VARIANCE = 0.02;

    public SimpleRandomStrategy(Race race, List<Location> racePath, List<RacingHorse> participants, int totalLanes, double totalRaceDistance,
                             double basePaceFactor, double positionPhaseThreshold, double spurtPhaseThreshold, double finalLegGutsStaminaRatio,
                             double finalLegGutsBonusScale, double spurtBaseMultiplier, double reserveNigeFactor,
                             double reserveSenkoFactor, double reserveSashiFactor, double reserveOikomiFactor,
                             double positionNigeFactor, double positionSenkoFactor, double positionSashiFactor,
                             double positionOikomiFactor, double spurtNigeFactor, double spurtSenkoFactor,
                             double spurtSashiFactor, double spurtOikomiFactor, double staminaDrainBase,
                             double overRacingDrainMultiplier, double distancePenaltyFactor,
                             double overRacingNormalTriggerChance, double overRacingCrowdedChance,
                             double overRacingCalmChanceBase, double overRacingLowStaminaCalmMultiplier,
                             double staminaDepletedDecelFactor, boolean packTighteningEnabled,
                             double packTighteningUntil, int packMaxGap, double packLeaderPenalty,
                             double packTrailerBoost) {
        // This strategy keeps no instance state of its own; every tuning value goes to the base
        // class.
        super(race, racePath, participants, totalLanes, totalRaceDistance, basePaceFactor, positionPhaseThreshold,
                spurtPhaseThreshold, finalLegGutsStaminaRatio, finalLegGutsBonusScale, spurtBaseMultiplier,
                reserveNigeFactor, reserveSenkoFactor, reserveSashiFactor, reserveOikomiFactor,
                positionNigeFactor, positionSenkoFactor, positionSashiFactor, positionOikomiFactor,
                spurtNigeFactor, spurtSenkoFactor, spurtSashiFactor, spurtOikomiFactor,
                staminaDrainBase, overRacingDrainMultiplier, distancePenaltyFactor,
                overRacingNormalTriggerChance, overRacingCrowdedChance, overRacingCalmChanceBase,
                overRacingLowStaminaCalmMultiplier, staminaDepletedDecelFactor,
                packTighteningEnabled, packTighteningUntil, packMaxGap, packLeaderPenalty,
                packTrailerBoost);
    }

    @Override
    public void updateHorseState(RacingHorse horse, boolean isCornering) {
        // A horse whose entity is gone or that is still in the gate gets no update, so its speed
        // and stamina stay frozen until it is released.
        if (horse.getEntity() == null || horse.getState() == HorseState.GATED) {
            return;
        }

        // Centralized Over-Racing check
        updateOverRacingState(horse);

        // 1. Calculate Target Speed with a simple random variance
        double baseTargetSpeed = horse.getTopSpeed() * BASE_SPEED_FACTOR;
        // For example, top speed 0.80 gives a base of 0.76 and a target anywhere in [0.74, 0.78),
        // drawn fresh on each tick.
        double chaos = ThreadLocalRandom.current().nextDouble(-RANDOM_VARIANCE, RANDOM_VARIANCE);
        double targetSpeed = baseTargetSpeed + chaos;

        // Progress is path index over path size, or 0 for an empty path to avoid dividing by zero;
        // it tells the pack adjustment how far into the race the horse is.
        double raceProgress = path.isEmpty() ? 0 : (double) horse.getPathIndex() / path.size();
        targetSpeed = adjustTargetSpeedForPack(horse, targetSpeed, raceProgress);

        // 2. Adjust current speed towards target speed (helper)
        double finalSpeed = adjustSpeedTowardsTarget(horse, targetSpeed);

        // 3. Calculate stamina drain using the standard formula from the base class
        double staminaChange = calculateStaminaDrain(horse, finalSpeed);

        // 4. Apply results
        horse.setCurrentSpeed(Math.max(0.1, finalSpeed));
        // Speed never drops below 0.1 and stamina never below 0, whatever the helpers returned;
        // the drain was computed from the unclamped speed.
        horse.setCurrentStamina(Math.max(0, horse.getCurrentStamina() - staminaChange));
    }
}
