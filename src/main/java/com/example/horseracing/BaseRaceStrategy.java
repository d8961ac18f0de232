/*
 * Abstract base for race strategies that holds the race, its path, the competing horses, the lane
 * count, the course length and all profile-tuned numbers. calculatePacedSpeed picks a target speed
 * from the race phase and running style. adjustTargetSpeedForPack can stretch or trim that target
 * to keep the field together. adjustSpeedTowardsTarget moves the current speed toward the target.
 * calculateStaminaDrain prices the chosen speed in stamina. updateOverRacingState switches the
 * over-racing flag, and over-racing raises that drain. isCrowded, which looks at the horses in
 * competitors, feeds both the over-racing trigger and the final-phase bonus.
 */
package com.example.horseracing;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Horse;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * 全ゲーム戦略が共通して持つデータやロジックを保持する基底クラス。
 * Strategyインターフェースのデフォルト実装を一部提供する。
 * プロファイルから読み込まれた各種パラメータも保持する。
 */
public abstract class BaseRaceStrategy implements RaceStrategy {

    protected final Race race;
    protected final List<Location> path;
    protected final List<RacingHorse> competitors;
    protected final int totalLanes;
    protected final double courseLength;

    // --- プロファイルから読み込むパラメータ ---
    protected final double basePaceFactor;
    /**
     * Compared with raceProgress in calculatePacedSpeed. The spurt threshold is tested first, so
     * the position phase covers progress above this value but not above spurtPhaseThreshold.
     */
    protected final double positionPhaseThreshold;
    protected final double spurtPhaseThreshold;
    /**
     * Fraction of max stamina below which a horse counts as tiring. It switches on the guts bonus
     * in the spurt and raises the chance of calming down.
     */
    protected final double finalLegGutsStaminaRatio;
    protected final double finalLegGutsBonusScale;
    protected final double spurtBaseMultiplier;
    /**
     * The reserve* and position* factors are added to basePaceFactor. The spurt* factors multiply
     * topSpeed together with the guts or base multiplier.
     */
    protected final double reserveNigeFactor;
    protected final double reserveSenkoFactor;
    protected final double reserveSashiFactor;
    protected final double reserveOikomiFactor;
    protected final double positionNigeFactor;
    protected final double positionSenkoFactor;
    protected final double positionSashiFactor;
    protected final double positionOikomiFactor;
    protected final double spurtNigeFactor;
    protected final double spurtSenkoFactor;
    protected final double spurtSashiFactor;
    protected final double spurtOikomiFactor;
    /**
     * Stamina cost per unit of speed, before the over-racing and distance penalties.
     */
    protected final double staminaDrainBase;
    protected final double overRacingDrainMultiplier;
    protected final double distancePenaltyFactor;
    /**
     * Chance that a NORMAL horse is eligible to start over-racing on a given call; HOT_HEADED
     * horses are always eligible.
     */
    protected final double overRacingNormalTriggerChance;
    protected final double overRacingCrowdedChance;
    protected final double overRacingCalmChanceBase;
    protected final double overRacingLowStaminaCalmMultiplier;
    protected final double staminaDepletedDecelFactor;
    /**
     * Pack settings: the gap is measured in path indices, and the two ratios scale the target
     * speed.
     */
    protected final boolean packTighteningEnabled;
    protected final double packTighteningUntil;
    protected final int packMaxGap;
    protected final double packLeaderPenalty;
    protected final double packTrailerBoost;

    /**
     * Stores every value unchanged and checks none of them.
     */
    protected BaseRaceStrategy(Race race, List<Location> path, List<RacingHorse> competitors, int totalLanes, double courseLength,
                               double basePaceFactor, double positionPhaseThreshold, double spurtPhaseThreshold, double finalLegGutsStaminaRatio, double finalLegGutsBonusScale,
                               double spurtBaseMultiplier, double reserveNigeFactor, double reserveSenkoFactor, double reserveSashiFactor, double reserveOikomiFactor,
                               double positionNigeFactor, double positionSenkoFactor, double positionSashiFactor, double positionOikomiFactor,
                               double spurtNigeFactor, double spurtSenkoFactor, double spurtSashiFactor, double spurtOikomiFactor,
                               double staminaDrainBase, double overRacingDrainMultiplier, double distancePenaltyFactor,
                               double overRacingNormalTriggerChance, double overRacingCrowdedChance, double overRacingCalmChanceBase, double overRacingLowStaminaCalmMultiplier,
                               double staminaDepletedDecelFactor,
                               boolean packTighteningEnabled, double packTighteningUntil, int packMaxGap, double packLeaderPenalty, double packTrailerBoost) {
        this.race = race;
        this.path = path;
        this.competitors = competitors;
        this.totalLanes = totalLanes;
        this.courseLength = courseLength;

        this.basePaceFactor = basePaceFactor;
        this.positionPhaseThreshold = positionPhaseThreshold;
        this.spurtPhaseThreshold = spurtPhaseThreshold;
        this.finalLegGutsStaminaRatio = finalLegGutsStaminaRatio;
        this.finalLegGutsBonusScale = finalLegGutsBonusScale;
        this.spurtBaseMultiplier = spurtBaseMultiplier;
        this.reserveNigeFactor = reserveNigeFactor;
        this.reserveSenkoFactor = reserveSenkoFactor;
        this.reserveSashiFactor = reserveSashiFactor;
        this.reserveOikomiFactor = reserveOikomiFactor;
        this.positionNigeFactor = positionNigeFactor;
        this.positionSenkoFactor = positionSenkoFactor;
        this.positionSashiFactor = positionSashiFactor;
        this.positionOikomiFactor = positionOikomiFactor;
        this.spurtNigeFactor = spurtNigeFactor;
        this.spurtSenkoFactor = spurtSenkoFactor;
        this.spurtSashiFactor = spurtSashiFactor;
        this.spurtOikomiFactor = spurtOikomiFactor;
        this.staminaDrainBase = staminaDrainBase;
        this.overRacingDrainMultiplier = overRacingDrainMultiplier;
        this.distancePenaltyFactor = distancePenaltyFactor;
        this.overRacingNormalTriggerChance = overRacingNormalTriggerChance;
        this.overRacingCrowdedChance = overRacingCrowdedChance;
        this.overRacingCalmChanceBase = overRacingCalmChanceBase;
        this.overRacingLowStaminaCalmMultiplier = overRacingLowStaminaCalmMultiplier;
        this.staminaDepletedDecelFactor = staminaDepletedDecelFactor;
        this.packTighteningEnabled = packTighteningEnabled;
        this.packTighteningUntil = packTighteningUntil;
        this.packMaxGap = packMaxGap;
        this.packLeaderPenalty = packLeaderPenalty;
        this.packTrailerBoost = packTrailerBoost;
    }

    // RaceStrategyのデフォルト実装。
    @Override
    public Vector findBestMoveDirection(RacingHorse racingHorse, Vector pathDir, boolean isCornering) {
        // Leaves the heading along the path; subclasses can override this to steer.
        return pathDir; // デフォルトでは進行方向をそのまま返す
    }

    /**
     * 気性難化(OverRacing)の状態を更新する。
     */
    protected void updateOverRacingState(RacingHorse racingHorse) {
        Horse horse = racingHorse.getEntity();
        // A horse with no spawned entity keeps its current over-racing state.
        if (horse == null) return;

        if (!racingHorse.isOverRacing()) {
            // Only HOT_HEADED horses, and NORMAL horses that pass a roll, can start over-racing.
            // Any other temperament never does.
            boolean canTrigger = (racingHorse.getTemperament() == Temperament.HOT_HEADED) ||
                    (racingHorse.getTemperament() == Temperament.NORMAL && Math.random() < overRacingNormalTriggerChance);

            // Starting also needs the horse to be crowded and a second roll to pass. For example,
            // a NORMAL horse with chances 0.5 and 0.3 starts with probability 0.15 per call while
            // crowded.
            if (canTrigger && isCrowded(racingHorse) && Math.random() < overRacingCrowdedChance) {
                racingHorse.setOverRacing(true);
                // Shows angry particles at head height as the visible sign.
                horse.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, horse.getLocation().add(0, horse.getHeight(), 0), 5);
            }
        } else {
            // Calming scales with intelligence. For example, base 0.02 with intelligence 0.8 gives
            // 0.016, and a low-stamina multiplier of 2 raises that to 0.032.
            double calmChance = overRacingCalmChanceBase * racingHorse.getIntelligence();
            if (racingHorse.getCurrentStamina() < racingHorse.getMaxStamina() * finalLegGutsStaminaRatio) {
                calmChance *= overRacingLowStaminaCalmMultiplier;
            }
            if (Math.random() < calmChance) {
                racingHorse.setOverRacing(false);
            }
        }
    }

    /**
     * 現在のコース進行度と脚質に応じて、馬が「狙うべき」目標速度を決定します。
     */
    protected double calculatePacedSpeed(RacingHorse horse, double raceProgress) {
        RunningStyle style = horse.getRunningStyle();
        double topSpeed = horse.getTopSpeed();

        double pacedSpeed = 0.0;

        if (raceProgress > spurtPhaseThreshold) { // 最終局面
            // Below the stamina ratio, guts sets the multiplier: guts 0.9 with scale 0.5 gives
            // 1.25, while guts under 0.4 gives less than 1. Otherwise spurtBaseMultiplier applies.
            double gutsBonusFactor = (horse.getCurrentStamina() < horse.getMaxStamina() * finalLegGutsStaminaRatio)
                    ? (1.0 + (horse.getGuts() - 0.4) * finalLegGutsBonusScale) : spurtBaseMultiplier;
            switch (style) {
                case NIGE: pacedSpeed = topSpeed * spurtNigeFactor * gutsBonusFactor; break;
                case SENKO: pacedSpeed = topSpeed * spurtSenkoFactor * gutsBonusFactor; break;
                case SASHI: pacedSpeed = topSpeed * spurtSashiFactor * gutsBonusFactor; break;
                case OIKOMI: pacedSpeed = topSpeed * spurtOikomiFactor * gutsBonusFactor; break;
                // A running style outside the four known ones uses top speed with only the
                // multiplier.
                default: pacedSpeed = topSpeed * gutsBonusFactor; break;
            }
            // Crowded horses get an extra 5% in the final phase.
            if (isCrowded(horse)) pacedSpeed *= 1.05;
        } else if (raceProgress > positionPhaseThreshold) { // 位置取り段階
            switch (style) {
                // The factors are additive: for example, base 0.8 plus 0.1 gives 0.9 × topSpeed.
                case NIGE: pacedSpeed = topSpeed * (basePaceFactor + positionNigeFactor); break;
                case SENKO: pacedSpeed = topSpeed * (basePaceFactor + positionSenkoFactor); break;
                case SASHI: pacedSpeed = topSpeed * (basePaceFactor + positionSashiFactor); break;
                case OIKOMI: pacedSpeed = topSpeed * (basePaceFactor + positionOikomiFactor); break;
                default: pacedSpeed = topSpeed * basePaceFactor; break;
            }
        } else { // 序盤の様子見
            switch (style) {
                case NIGE: pacedSpeed = topSpeed * (basePaceFactor + reserveNigeFactor); break;
                case SENKO: pacedSpeed = topSpeed * (basePaceFactor + reserveSenkoFactor); break;
                case SASHI: pacedSpeed = topSpeed * (basePaceFactor + reserveSashiFactor); break;
                case OIKOMI: pacedSpeed = topSpeed * (basePaceFactor + reserveOikomiFactor); break;
                default: pacedSpeed = topSpeed * basePaceFactor; break;
            }
        }
        return pacedSpeed;
    }

    /**
     * 実際の加速・減速を行います。
     */
    protected double adjustSpeedTowardsTarget(RacingHorse racingHorse, double targetSpeed) {
        double speed = racingHorse.getCurrentSpeed();
        if (racingHorse.getCurrentStamina() > 0) {
            // Below the target, the horse gains its full acceleration per call and may overshoot.
            // Above the target, it loses 1% per call but never drops below the target.
            speed = (speed < targetSpeed) ? speed + racingHorse.getAcceleration() : Math.max(targetSpeed, speed * 0.99);
        } else {
            // With stamina at zero or below, the target is ignored and speed decays by the
            // depleted factor.
            speed *= staminaDepletedDecelFactor;
        }
        // Speed never falls below 0.1, so a horse with no stamina still creeps forward.
        return Math.max(0.1, speed);
    }

    /**
     * 目標速度を集団戦術に基づいて調整する。
     */
    protected double adjustTargetSpeedForPack(RacingHorse racingHorse, double targetSpeed, double raceProgress) {
        // Does nothing when the feature is off or once progress reaches the cutoff.
        if (!packTighteningEnabled || raceProgress >= packTighteningUntil) {
            return targetSpeed;
        }

        // 最前と最後尾の馬のパスインデックスを取得
        int leaderPathIndex = -1;
        int trailerPathIndex = Integer.MAX_VALUE;
        // Finds the highest and lowest path index in the field. With an empty competitors list,
        // the leader stays at -1, so gapToLeader is negative and the target is left unchanged.
        for (RacingHorse h : competitors) {
            leaderPathIndex = Math.max(leaderPathIndex, h.getPathIndex());
            trailerPathIndex = Math.min(trailerPathIndex, h.getPathIndex());
        }

        int selfPathIndex = racingHorse.getPathIndex();
        int gapToLeader = leaderPathIndex - selfPathIndex;
        int gapToTrailer = selfPathIndex - trailerPathIndex;

        // A negative gap is only possible when this horse is not in competitors and is ahead of
        // all of them.
        if (gapToLeader < 0) { // 自分が出走馬リストの誰よりも先にいる場合は何もしない
        } else {
            // The trailer boost is checked first, so a horse far from both ends is sped up. For
            // example, with maxGap 20 and leader/self/trailer at 100/70/40, the gap to the leader
            // is 30, so the target is multiplied by 1 + boost.
            if (gapToLeader >= packMaxGap) {
                // 先頭から離されすぎた馬はペースを上げる
                return targetSpeed * (1.0 + packTrailerBoost);
            } else if (gapToTrailer >= packMaxGap) {
                // 最後尾を離しすぎた馬はペースを落とす
                return targetSpeed * (1.0 - packLeaderPenalty);
            }
        }
        return targetSpeed;
    }


    /**
     * スタミナ消費量を計算します。
     */
    protected double calculateStaminaDrain(RacingHorse racingHorse, double speed) {
        // Drain grows linearly with the speed being run.
        double base = speed * staminaDrainBase;
        if (racingHorse.isOverRacing()) base *= overRacingDrainMultiplier;
        double distDiff = Math.abs(this.courseLength - racingHorse.getPreferredDistance());
        // Adds a penalty per 1000 of mismatch. For example, a course of 2000 with a preferred
        // distance of 1600 gives a diff of 400, so the drain is multiplied by 1 + 0.4 ×
        // distancePenaltyFactor.
        return base * (1.0 + (distDiff / 1000.0) * distancePenaltyFactor);
    }

    /**
     * 馬の密集度をチェックします。
     */
    protected boolean isCrowded(RacingHorse self) {
        Horse selfEntity = self.getEntity();
        if (selfEntity == null) return false;
        final int CROWDED_THRESHOLD = 2;
        int neighbors = 0;
        // The check box is the horse's own box grown 2 blocks on each horizontal side and 1
        // vertically. Clone keeps the entity's own box untouched.
        BoundingBox checkBox = selfEntity.getBoundingBox().clone().expand(2.0, 1.0, 2.0);
        // Then stretched 7 blocks along the facing direction, so horses just ahead count more than
        // horses behind.
        checkBox.expand(selfEntity.getLocation().getDirection(), 7.0);

        for (RacingHorse other : competitors) {
            if (self.equals(other)) continue;
            Horse otherEntity = other.getEntity();
            if (otherEntity == null) continue;
            if (checkBox.overlaps(otherEntity.getBoundingBox())) neighbors++;
        }
        // At least two other horses in the box make the horse crowded.
        return neighbors >= CROWDED_THRESHOLD;
    }
}
