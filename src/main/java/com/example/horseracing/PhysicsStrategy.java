/*
 * Runs each horse's speed and steering for a race. updateHorseState first calls the base class's
 * over-racing update. It then takes a paced target, or a boosted target while over-racing, applies
 * the pack adjustment and speed step, scales the result for slope and corners, and drains stamina.
 * findBestMoveDirection builds three probe vectors (straight, inward, outward), scores each
 * against live entities and picks one, sometimes at random. computeMoveDirectionsAsync repeats
 * that scoring for a whole field from DecisionSnapshot values and a path passed in, with no random
 * pick. Lanes count from 1 at the inside rail outward to totalLanes.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.entity.Horse;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class PhysicsStrategy extends BaseRaceStrategy {
    /**
     * The inner-lane bonus is max(0, base - futureLane * step). For example, base 30 and step 5
     * give lane 1 a bonus of 25, and lane 6 or wider gets 0.
     */
    private final double laneInnerBonusBase;
    private final double laneInnerBonusStep;
    /**
     * Added whenever a probe's projected lane is lower (further inside) than the horse's target
     * lane.
     */
    private final double diveInBonus;
    private final double overtakeBonus;
    /**
     * Per-call probability that findBestMoveDirection returns one of the two non-best probes,
     * chosen uniformly.
     */
    private final double maverickChance;
    /**
     * Angle of the outward probe on every lane, and of the inward probe below
     * aggressiveOuterLaneStart.
     */
    private final double probeAngleDeg;
    /**
     * Look-ahead distance is base + (intelligence - 1) * scale. For example, base 3, scale 2 and
     * intelligence 1.5 give 4.
     */
    private final double collisionCheckBase;
    private final double collisionCheckIntelligenceScale;
    private final double uphillPenaltyFactor;
    private final double downhillBonusFactor;
    private final double slopeThreshold;
    private final double cornerSpeedLossFactor;
    /**
     * Multiplies overtakeBonus only for SASHI and OIKOMI horses; other styles use 1.0.
     */
    private final double overtakeStyleMultiplier;
    private final double outerLaneInwardAngleDeg;
    /**
     * From this lane outward, the inward probe angle becomes outerLaneInwardAngleDeg + (lane -
     * start) * aggressiveInwardAngleStepDeg. For example, start 4, base 20° and step 5° give lane
     * 6 an angle of 30°.
     */
    private final int aggressiveOuterLaneStart;
    private final double aggressiveInwardAngleStepDeg;
    /**
     * Scales the look-ahead distance for the inward probe of outer-lane horses, and the
     * straight-lane penalty and dive bonus below apply only to those lanes.
     */
    private final double aggressiveInwardCollisionScale;
    private final double aggressiveOuterStraightPenalty;
    private final double aggressiveOuterDiveBonus;

    /**
     * Copies the per-horse values that steering needs, so snapshot scoring reads positions from
     * these fields instead of from entities.
     */
    public static class DecisionSnapshot {
        public final UUID horseUUID;
        public final int pathIndex;
        public final int targetLane;
        public final double currentSpeed;
        public final double intelligence;
        public final RunningStyle runningStyle;
        public final double x;
        public final double y;
        public final double z;

        public DecisionSnapshot(UUID horseUUID, int pathIndex, int targetLane,
                                double currentSpeed, double intelligence, RunningStyle runningStyle,
                                double x, double y, double z) {
            this.horseUUID = horseUUID;
            this.pathIndex = pathIndex;
            this.targetLane = targetLane;
            this.currentSpeed = currentSpeed;
            this.intelligence = intelligence;
            this.runningStyle = runningStyle;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
    
    public PhysicsStrategy(Race race, List<Location> path, List<RacingHorse> competitors,
                          int totalLanes, double courseLength, double basePaceFactor,
                          double positionPhaseThreshold, double spurtPhaseThreshold,
                          double finalLegGutsStaminaRatio, double finalLegGutsBonusScale,
                          double spurtBaseMultiplier,
                          double reserveNigeFactor, double reserveSenkoFactor,
                          double reserveSashiFactor, double reserveOikomiFactor,
                          double positionNigeFactor, double positionSenkoFactor,
                          double positionSashiFactor, double positionOikomiFactor,
                          double spurtNigeFactor, double spurtSenkoFactor,
                          double spurtSashiFactor, double spurtOikomiFactor,
                          double staminaDrainBase, double overRacingDrainMultiplier,
                          double distancePenaltyFactor,
                          double overRacingNormalTriggerChance,
                          double overRacingCrowdedChance, double overRacingCalmChanceBase,
                          double overRacingLowStaminaCalmMultiplier,
                          double staminaDepletedDecelFactor,
                          boolean packTighteningEnabled,
                          double packTighteningUntil, int packMaxGap,
                          double packLeaderPenalty, double packTrailerBoost,
                          double laneInnerBonusBase,
                          double laneInnerBonusStep, double diveInBonus,
                          double overtakeBonus, double maverickChance,
                          double probeAngleDeg,
                          double collisionCheckBase,
                          double collisionCheckIntelligenceScale,
                          double uphillPenaltyFactor, double downhillBonusFactor,
                          double slopeThreshold,
                          double cornerSpeedLossFactor,
                          double overtakeStyleMultiplier,
                          double outerLaneInwardAngleDeg,
                          int aggressiveOuterLaneStart,
                          double aggressiveInwardAngleStepDeg,
                          double aggressiveInwardCollisionScale,
                          double aggressiveOuterStraightPenalty,
                          double aggressiveOuterDiveBonus) {
        // The base class receives the pace, stamina, over-racing and pack settings. The fields
        // below hold only the steering, terrain and lane-choice tuning.
        super(race, path, competitors, totalLanes, courseLength, basePaceFactor,
              positionPhaseThreshold, spurtPhaseThreshold,
              finalLegGutsStaminaRatio, finalLegGutsBonusScale,
              spurtBaseMultiplier,
              reserveNigeFactor, reserveSenkoFactor, reserveSashiFactor, reserveOikomiFactor,
              positionNigeFactor, positionSenkoFactor,
              positionSashiFactor, positionOikomiFactor,
              spurtNigeFactor, spurtSenkoFactor, spurtSashiFactor, spurtOikomiFactor,
              staminaDrainBase, overRacingDrainMultiplier,
              distancePenaltyFactor,
              overRacingNormalTriggerChance, overRacingCrowdedChance, overRacingCalmChanceBase,
              overRacingLowStaminaCalmMultiplier, staminaDepletedDecelFactor,
              packTighteningEnabled, packTighteningUntil, packMaxGap,
              packLeaderPenalty, packTrailerBoost);

        this.laneInnerBonusBase = laneInnerBonusBase;
        this.laneInnerBonusStep = laneInnerBonusStep;
        this.diveInBonus = diveInBonus;
        this.overtakeBonus = overtakeBonus;
        this.maverickChance = maverickChance;
        this.probeAngleDeg = probeAngleDeg;
        this.collisionCheckBase = collisionCheckBase;
        this.collisionCheckIntelligenceScale = collisionCheckIntelligenceScale;
        this.uphillPenaltyFactor = uphillPenaltyFactor;
        this.downhillBonusFactor = downhillBonusFactor;
        this.slopeThreshold = slopeThreshold;
        this.cornerSpeedLossFactor = cornerSpeedLossFactor;
        this.overtakeStyleMultiplier = overtakeStyleMultiplier;
        this.outerLaneInwardAngleDeg = outerLaneInwardAngleDeg;
        this.aggressiveOuterLaneStart = aggressiveOuterLaneStart;
        this.aggressiveInwardAngleStepDeg = aggressiveInwardAngleStepDeg;
        this.aggressiveInwardCollisionScale = aggressiveInwardCollisionScale;
        this.aggressiveOuterStraightPenalty = aggressiveOuterStraightPenalty;
        this.aggressiveOuterDiveBonus = aggressiveOuterDiveBonus;
    }
    
    @Override
    public void updateHorseState(RacingHorse racingHorse, boolean isCornering) {
        Horse horse = racingHorse.getEntity();
        // A missing entity or a horse still in the gate keeps its speed and stamina unchanged.
        if (horse == null || racingHorse.getState() == HorseState.GATED) return;
        
        // Runs first because the branch below reads isOverRacing() right after it.
        updateOverRacingState(racingHorse);
        
        // Progress is pathIndex / path.size(); an empty path gives 0 instead of dividing by zero.
        double raceProgress = path.isEmpty() ? 0 : ((double)racingHorse.getPathIndex() / path.size());
        double targetSpeed;
        
        if (racingHorse.isOverRacing()) {
            // Over-racing skips pacing and aims 15% above top speed.
            targetSpeed = racingHorse.getTopSpeed() * 1.15;
        } else {
            targetSpeed = calculatePacedSpeed(racingHorse, raceProgress);
        }

        // TightPack 補正
        double adjustedTargetSpeed = adjustTargetSpeedForPack(racingHorse, targetSpeed, raceProgress);

        // 速度適用
        double currentSpeed = adjustSpeedTowardsTarget(racingHorse, adjustedTargetSpeed);

        // 坂道補正
        int pathIndex = racingHorse.getPathIndex();
        // The slope comes from the segment ahead of the current node, so a horse on the final node
        // gets no slope effect.
        if (pathIndex < path.size() - 1) {
            Location pCurrent = path.get(pathIndex);
            Location pNext = path.get(pathIndex + 1);
            double yDiff = pNext.getY() - pCurrent.getY();
            double distance = pCurrent.distance(pNext);
    
            // Segments of 0.1 or shorter are skipped so that near-duplicate nodes do not produce a
            // huge slope.
            if (distance > 0.1) {
                // Rise is divided by the 3D segment length. For example, a rise of 1 over a
                // distance of 10 gives a slope of 0.1.
                double slope = yDiff / distance;
                if (slope > slopeThreshold) { // 上り坂
                    // The penalty scales with (2 - power), so stronger horses lose less. For
                    // example, slope 0.1, factor 0.5 and power 1.2 give 0.04, so speed is
                    // multiplied by 0.96.
                    double penalty = slope * uphillPenaltyFactor * (2.0 - racingHorse.getPower());
                    currentSpeed *= (1.0 - penalty);
                } else if (slope < -slopeThreshold) { // 下り坂
                    // Unlike the uphill case, the downhill bonus grows with power.
                    double bonus = Math.abs(slope) * downhillBonusFactor * racingHorse.getPower();
                    currentSpeed *= (1.0 + bonus);
                }
            }
        }

        // コーナー速度調整
        if (isCornering) {
            // Loss scales with (2 - cornering). For example, factor 0.05 and cornering 1.5 give
            // 0.025, so speed is multiplied by 0.975.
            double speedLossFactor = cornerSpeedLossFactor * (2.0 - racingHorse.getCornering());
            currentSpeed *= (1.0 - speedLossFactor);
        }

        // Drain is computed from the fully adjusted speed before the 0.1 floor is applied; stamina
        // is then clamped at 0 and the stored speed never drops below 0.1.
        double staminaDrain = calculateStaminaDrain(racingHorse, currentSpeed);
        racingHorse.setCurrentSpeed(Math.max(0.1, currentSpeed));
        racingHorse.setCurrentStamina(Math.max(0, racingHorse.getCurrentStamina() - staminaDrain));
    }
    
    @Override
    public Vector findBestMoveDirection(RacingHorse racingHorse, Vector pathDir, boolean isCornering) {
        Vector forwardVec = pathDir;
        int pathIndex = racingHorse.getPathIndex();
        // Clamps to the last segment so that pathIndex + 1 stays valid. With fewer than two nodes
        // the index goes negative, and the lane measurement below is skipped.
        if (pathIndex >= path.size() - 1) pathIndex = path.size() - 2;

        Location currentPos = racingHorse.getEntity() != null ? racingHorse.getEntity().getLocation() : null;
        int currentLane = racingHorse.getTargetLane();
        // The lane is measured from the entity's actual position against the current segment;
        // without an entity the target lane stands in.
        if (currentPos != null && pathIndex >= 0) {
            currentLane = calculateCurrentLane(currentPos, getClosestPointOnSegment(currentPos, path.get(pathIndex), path.get(pathIndex+1)), pathDir);
        }

        double inwardAngle = Math.toRadians(probeAngleDeg);
        // Horses at or beyond the aggressive lane start aim inward more steeply the further out
        // they are.
        if (currentLane >= aggressiveOuterLaneStart) {
            double extraAngle = (currentLane - aggressiveOuterLaneStart) * aggressiveInwardAngleStepDeg;
            inwardAngle = Math.toRadians(outerLaneInwardAngleDeg + extraAngle);
        }

        Vector probeStraight = forwardVec;
        Vector probeInward;
        Vector probeOutward;

        // On a clockwise course inward is a positive Y rotation, otherwise negative. The outward
        // probe uses probeAngleDeg on the opposite side.
        if (race.getCourse().isClockwise()) {
            probeInward = forwardVec.clone().rotateAroundY(inwardAngle);
            probeOutward = forwardVec.clone().rotateAroundY(-Math.toRadians(probeAngleDeg));
        } else {
            probeInward = forwardVec.clone().rotateAroundY(-inwardAngle);
            probeOutward = forwardVec.clone().rotateAroundY(Math.toRadians(probeAngleDeg));
        }

        // Only the inward probe passes true, which enables the outer-lane collision scaling and
        // exempts it from the straight-lane penalty.
        double scoreInward = calculateMoveScore(racingHorse, probeInward, pathDir, isCornering, true);
        double scoreStraight = calculateMoveScore(racingHorse, probeStraight, pathDir, isCornering, false);
        double scoreOutward = calculateMoveScore(racingHorse, probeOutward, pathDir, isCornering, false);

        RaceLogger.logThoughtProcess(racingHorse, scoreInward, scoreStraight, scoreOutward);

        // The excluded option is found with the same tie rules as the normal choice below, so a
        // maverick turn never returns the probe that would have won.
        if (ThreadLocalRandom.current().nextDouble() < maverickChance) {
            List<Vector> otherOptions = new ArrayList<>();
            if (scoreStraight >= scoreInward && scoreStraight >= scoreOutward) {
                otherOptions.add(probeInward);
                otherOptions.add(probeOutward);
            } else if (scoreInward > scoreOutward) {
                otherOptions.add(probeStraight);
                otherOptions.add(probeOutward);
            } else {
                otherOptions.add(probeStraight);
                otherOptions.add(probeInward);
            }
            return otherOptions.get(ThreadLocalRandom.current().nextInt(otherOptions.size()));
        }

        // Ties go to straight; inward must strictly beat outward, so an inward/outward tie picks
        // outward.
        if (scoreStraight >= scoreInward && scoreStraight >= scoreOutward) {
            return probeStraight;
        } else if (scoreInward > scoreOutward) {
            return probeInward;
        } else {
            return probeOutward;
        }
    }

    /**
     * Returns a map from horse UUID to chosen direction. Collisions are judged only against the
     * given snapshots, and the given path and clockwise flag replace the live course.
     */
    public Map<UUID, Vector> computeMoveDirectionsAsync(
            List<DecisionSnapshot> snapshots,
            List<Location> racePath,
            boolean isClockwise
    ) {
        Map<UUID, Vector> result = new HashMap<>();
        // With fewer than two path nodes or no snapshots there is nothing to steer along, so the
        // map is empty.
        if (racePath.size() < 2 || snapshots.isEmpty()) {
            return result;
        }

        for (DecisionSnapshot self : snapshots) {
            // Clamps into [0, size - 2] so that both segment endpoints exist.
            int pathIndex = Math.max(0, Math.min(self.pathIndex, racePath.size() - 2));
            Vector pathDir = racePath.get(pathIndex + 1).toVector().subtract(racePath.get(pathIndex).toVector()).normalize();

            // The lane for the angle choice is measured from snapshot coordinates. Scoring,
            // however, compares against the stored targetLane.
            int currentLane = calculateCurrentLaneFromSnapshot(self, racePath.get(pathIndex), racePath.get(pathIndex + 1), pathDir, isClockwise);
            double inwardAngle = Math.toRadians(probeAngleDeg);
            if (currentLane >= aggressiveOuterLaneStart) {
                double extraAngle = (currentLane - aggressiveOuterLaneStart) * aggressiveInwardAngleStepDeg;
                inwardAngle = Math.toRadians(outerLaneInwardAngleDeg + extraAngle);
            }

            Vector probeStraight = pathDir;
            Vector probeInward;
            Vector probeOutward;

            if (isClockwise) {
                probeInward = pathDir.clone().rotateAroundY(inwardAngle);
                probeOutward = pathDir.clone().rotateAroundY(-Math.toRadians(probeAngleDeg));
            } else {
                probeInward = pathDir.clone().rotateAroundY(-inwardAngle);
                probeOutward = pathDir.clone().rotateAroundY(Math.toRadians(probeAngleDeg));
            }

            double scoreInward = calculateMoveScoreFromSnapshot(self, probeInward, pathDir, snapshots, racePath, isClockwise, true);
            double scoreStraight = calculateMoveScoreFromSnapshot(self, probeStraight, pathDir, snapshots, racePath, isClockwise, false);
            double scoreOutward = calculateMoveScoreFromSnapshot(self, probeOutward, pathDir, snapshots, racePath, isClockwise, false);

            Vector bestDir;
            // Same tie rule as findBestMoveDirection, but with no maverick step, so no random pick
            // is made here.
            if (scoreStraight >= scoreInward && scoreStraight >= scoreOutward) {
                bestDir = probeStraight;
            } else if (scoreInward > scoreOutward) {
                bestDir = probeInward;
            } else {
                bestDir = probeOutward;
            }
            // Snapshots sharing a UUID overwrite each other; the last one wins.
            result.put(self.horseUUID, bestDir);
        }
        return result;
    }

    private double calculateMoveScoreFromSnapshot(
            DecisionSnapshot self,
            Vector probeDirection,
            Vector pathDir,
            List<DecisionSnapshot> snapshots,
            List<Location> racePath,
            boolean isClockwise,
            boolean isProbeInward
    ) {
        // The outer-lane check uses targetLane, not the measured lane, so a horse drifting outward
        // keeps its old scaling until its target changes.
        double checkDistance = collisionCheckBase + (self.intelligence - 1.0) * collisionCheckIntelligenceScale;
        if (self.targetLane >= aggressiveOuterLaneStart && isProbeInward) {
            checkDistance *= aggressiveInwardCollisionScale;
        }

        // The projection runs 20 × speed along the probe's horizontal components, with y
        // unchanged. For example, speed 0.5 heading +x lands 10 blocks ahead.
        double futureX = self.x + probeDirection.getX() * self.currentSpeed * 20.0;
        double futureY = self.y;
        double futureZ = self.z + probeDirection.getZ() * self.currentSpeed * 20.0;

        for (DecisionSnapshot other : snapshots) {
            // Horses more than 12 path nodes apart are ignored regardless of distance.
            if (self.horseUUID.equals(other.horseUUID) || Math.abs(other.pathIndex - self.pathIndex) > 12) continue;
            double nowDistSq = distSq(self.x, self.y, self.z, other.x, other.y, other.z);
            // A cheap prefilter on current distance skips anyone beyond checkDistance + 4 before
            // the projected test.
            if (nowDistSq > (checkDistance + 4.0) * (checkDistance + 4.0)) continue;
            // Only this horse is projected forward; others are compared at their current
            // positions. Any hit scores -1000, which loses to every unblocked probe unless the
            // bonuses sum below -1100.
            double projectedDistSq = distSq(futureX, futureY, futureZ, other.x, other.y, other.z);
            if (projectedDistSq < (checkDistance * checkDistance)) return -1000.0;
        }

        double score = 100.0;
        int pathIndex = Math.max(0, Math.min(self.pathIndex, racePath.size() - 2));
        Location p1 = racePath.get(pathIndex);
        Location p2 = racePath.get(pathIndex + 1);

        int currentLane = self.targetLane;
        int futureLane = calculateCurrentLaneFromCoordinates(futureX, futureY, futureZ, p1, p2, pathDir, isClockwise);
        double finalBonus = 0;

        double raceProgress = racePath.isEmpty() ? 0 : ((double) self.pathIndex / racePath.size());
        // The overtake bonus applies only after the positioning phase, only when a horse is ahead
        // in this or an adjacent lane, and only to probes that change lane.
        if (raceProgress > positionPhaseThreshold && isBlockedInLaneFromSnapshot(self, snapshots, pathDir)) {
            double styleMultiplier = (self.runningStyle == RunningStyle.SASHI || self.runningStyle == RunningStyle.OIKOMI) ? overtakeStyleMultiplier : 1.0;
            if (futureLane != currentLane) finalBonus += overtakeBonus * styleMultiplier;
        }

        if (futureLane < currentLane) {
            finalBonus += diveInBonus;
            if (currentLane >= aggressiveOuterLaneStart) finalBonus += aggressiveOuterDiveBonus;
        }
        // An outer-lane horse whose non-inward probe keeps it in the same lane is pushed to move
        // in.
        if (currentLane >= aggressiveOuterLaneStart && !isProbeInward && futureLane == currentLane) {
            finalBonus -= aggressiveOuterStraightPenalty;
        }

        // The lane bonus rewards inner lanes and is floored at 0, so outer lanes are never
        // penalised here.
        finalBonus += Math.max(0, laneInnerBonusBase - (futureLane * laneInnerBonusStep));

        boolean isCornering = isCorneringAt(pathIndex, racePath);
        boolean isFinalSpurt = isFinalSpurt(self.pathIndex, racePath.size());
        double trackAptitude = getTrackConditionAptitude(self.horseUUID);
        // Aptitude is looked up by UUID among competitors, because the snapshot does not carry it.
        int idealLane = getAdaptiveIdealLane(self.runningStyle, self.pathIndex, racePath.size(), isCornering, trackAptitude);

        // 20 points minus 5 per lane away from the ideal lane. For example, future lane 3 with
        // ideal 1 gives 10, which becomes 15 on a corner or in the final spurt and is then
        // multiplied by intelligence. Five or more lanes off turns the bonus negative.
        double strategicBonus = 20 - Math.abs(futureLane - idealLane) * 5;
        if (isCornering || isFinalSpurt) strategicBonus *= 1.5;
        finalBonus += strategicBonus * self.intelligence;
        return score + finalBonus;
    }

    private boolean isBlockedInLaneFromSnapshot(DecisionSnapshot self, List<DecisionSnapshot> snapshots, Vector pathDir) {
        // Look-ahead is 2 + 5 × speed. For example, speed 0.6 gives 5 blocks.
        double dynamicCheckDistance = 2.0 + self.currentSpeed * 5.0;
        for (DecisionSnapshot other : snapshots) {
            if (self.horseUUID.equals(other.horseUUID)) continue;
            if (Math.abs(other.pathIndex - self.pathIndex) > 10) continue;
            // Horses in the same lane or either neighbouring lane count as blockers.
            if (Math.abs(other.targetLane - self.targetLane) > 1) continue;

            double dx = other.x - self.x;
            double dz = other.z - self.z;
            // 同期版と同じく、進行方向の前にいる馬だけを壁とみなす
            if ((dx * pathDir.getX() + dz * pathDir.getZ()) > 0 && (dx * dx + dz * dz) < dynamicCheckDistance * dynamicCheckDistance) return true;
        }
        return false;
    }

    private int calculateCurrentLaneFromSnapshot(DecisionSnapshot snapshot, Location p1, Location p2, Vector pathDir, boolean isClockwise) {
        return calculateCurrentLaneFromCoordinates(snapshot.x, snapshot.y, snapshot.z, p1, p2, pathDir, isClockwise);
    }

    private int calculateCurrentLaneFromCoordinates(double x, double y, double z, Location p1, Location p2, Vector pathDir, boolean isClockwise) {
        // The Location uses p1's world so it can be passed to getClosestPointOnSegment.
        Location loc = new Location(p1.getWorld(), x, y, z);
        Location closest = getClosestPointOnSegment(loc, p1, p2);
        Vector toHorse = new Vector(x - closest.getX(), 0, z - closest.getZ());
        // The path direction rotated 90° horizontally; the side chosen depends on course
        // direction, so it points away from the inside rail.
        Vector outsideVector = isClockwise ? new Vector(pathDir.getZ(), 0, -pathDir.getX()).normalize()
                : new Vector(-pathDir.getZ(), 0, pathDir.getX()).normalize();
        double lateralDistance = toHorse.dot(outsideVector);
        // Points on the inside of the rail line count as lane 1.
        if (lateralDistance < 0) return 1;
        double courseWidth = race.getCourse().getWidth();
        double laneWidth = courseWidth / totalLanes;
        // Lane width is course width / totalLanes. For example, width 12 with 6 lanes gives 2; a
        // lateral distance of 5 gives lane 3. Results are clamped to [1, totalLanes].
        int lane = (int) (lateralDistance / laneWidth) + 1;
        return Math.max(1, Math.min(totalLanes, lane));
    }

    /**
     * Includes the vertical difference, unlike the blocked-lane check, which uses only x and z.
     */
    private double distSq(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    private double calculateMoveScore(RacingHorse self, Vector probeDirection, Vector pathDir, boolean isCornering, boolean isProbeInward) {
        Horse selfHorse = self.getEntity();
        // Without an entity, the probe is scored as blocked.
        if (selfHorse == null) return -1000;
        double checkDistance = collisionCheckBase + (self.getIntelligence() - 1.0) * collisionCheckIntelligenceScale;
        if (self.getTargetLane() >= aggressiveOuterLaneStart && isProbeInward) {
            checkDistance *= aggressiveInwardCollisionScale;
        }
        // The horse's box is grown by 0.5 on every side, then stretched toward the probe direction
        // by checkDistance. Any overlap with a nearby horse's box vetoes the probe.
        BoundingBox checkBox = self.getEntity().getBoundingBox().clone().expand(0.5);
        checkBox.expand(probeDirection, checkDistance);

        for (RacingHorse other : competitors) {
            if (self.equals(other) || other.getEntity() == null) continue;
            // Uses the same 12-node window and checkDistance + 4 prefilter as the snapshot scorer.
            if (Math.abs(other.getPathIndex() - self.getPathIndex()) > 12) continue;
            double distSq = other.getEntity().getLocation().distanceSquared(selfHorse.getLocation());
            if (distSq > (checkDistance + 4.0) * (checkDistance + 4.0)) continue;
            if (checkBox.overlaps(other.getEntity().getBoundingBox())) return -1000;
        }

        double score = 100;
        int pathIndex = self.getPathIndex();
        if (pathIndex >= path.size() - 1) pathIndex = path.size() - 2;
        
        // Projects the live position 20 × speed along the probe. The lane is then measured against
        // the current segment.
        Location futurePos = selfHorse.getLocation().clone().add(probeDirection.clone().multiply(self.getCurrentSpeed() * 20.0));
        int futureLane = calculateCurrentLane(futurePos, getClosestPointOnSegment(futurePos, path.get(pathIndex), path.get(pathIndex+1)), pathDir);

        int currentLane = self.getTargetLane();
        double finalBonus = 0;

        double raceProgress = path.isEmpty() ? 0 : ((double) self.getPathIndex() / path.size());
        // Matches the snapshot scorer, but blocking is tested with the entity's facing direction
        // rather than the path direction.
        if (raceProgress > positionPhaseThreshold && isBlockedInLane(self) && futureLane != currentLane) {
            double styleMultiplier = (self.getRunningStyle() == RunningStyle.SASHI || self.getRunningStyle() == RunningStyle.OIKOMI) ? overtakeStyleMultiplier : 1.0;
            finalBonus += overtakeBonus * styleMultiplier;
        }

        if (futureLane < currentLane) {
            finalBonus += diveInBonus;
            if (currentLane >= aggressiveOuterLaneStart) finalBonus += aggressiveOuterDiveBonus;
        }
        if (currentLane >= aggressiveOuterLaneStart && !isProbeInward && futureLane == currentLane) {
            finalBonus -= aggressiveOuterStraightPenalty;
        }

        finalBonus += Math.max(0, laneInnerBonusBase - (futureLane * laneInnerBonusStep));

        boolean isFinalSpurt = isFinalSpurt(self.getPathIndex(), path.size());
        int idealLane = getAdaptiveIdealLane(self.getRunningStyle(), self.getPathIndex(), path.size(), isCornering, self.getTrackConditionAptitude(race.getTrackCondition()));
        double strategicBonus = 20 - Math.abs(futureLane - idealLane) * 5;
        if (isCornering || isFinalSpurt) strategicBonus *= 1.5;
        finalBonus += strategicBonus * self.getIntelligence();
        score += finalBonus;
        return score;
    }

    /**
     * Corners and all non-spurt stretches aim for lane 1. The running style affects the ideal lane
     * only in the final spurt on a straight.
     */
    private int getAdaptiveIdealLane(RunningStyle style, int pathIndex, int pathSize, boolean isCornering, double trackAptitude) {
        if (isCornering) return 1;
        if (isFinalSpurt(pathIndex, pathSize)) {
            int styleLane = getIdealLaneForStyle(style, totalLanes);
            return applyTrackConditionLaneAdjustment(styleLane, trackAptitude);
        }
        return 1;
    }
    
    private boolean isFinalSpurt(int pathIndex, int pathSize) {
        if (pathSize <= 0) {
            return false;
        }
        // Final spurt means pathIndex above 80% of the node count. For example, with 100 nodes
        // that is index 81 onward.
        return pathIndex > pathSize * 0.8;
    }
    
    /**
     * Cornering means the next segment turns enough that the dot product of the unit directions
     * falls below 0.99, about 8°. This needs index + 2 to exist, otherwise the result is false.
     */
    private boolean isCorneringAt(int pathIndex, List<Location> racePath) {
        if (pathIndex >= 0 && pathIndex < racePath.size() - 2) {
            Vector dir = racePath.get(pathIndex + 1).toVector()
                        .subtract(racePath.get(pathIndex).toVector()).normalize();
            Vector nextDir = racePath.get(pathIndex + 2).toVector()
                             .subtract(racePath.get(pathIndex + 1).toVector()).normalize();
            return dir.dot(nextDir) < 0.99;
        }
        return false;
    }
    
    private int applyTrackConditionLaneAdjustment(int baseLane, double trackAptitude) {
        TrackCondition condition = race.getTrackCondition();
        int bias = condition.getOuterLaneBias();
        // A bias of zero or below leaves the style lane as is, apart from clamping.
        if (bias <= 0) {
            return clampLane(baseLane);
        }

        // Good aptitude cancels the outward shift. For example, bias 2 and aptitude 1.25 give
        // round(0.25 × 2 × 4) = 2, so the lane stays at its base. Aptitude at or below 1 takes the
        // full shift of +2.
        int aptitudePullToInside = (int) Math.round(Math.max(0.0, trackAptitude - 1.0) * bias * 4.0);
        int adjustedLane = baseLane + bias - aptitudePullToInside;
        return clampLane(adjustedLane);
    }

    private int clampLane(int lane) {
        return Math.max(1, Math.min(totalLanes, lane));
    }

    /**
     * A linear search over competitors; an unknown UUID falls back to a neutral 1.0.
     */
    private double getTrackConditionAptitude(UUID horseEntityUuid) {
        for (RacingHorse competitor : competitors) {
            if (competitor.getHorseUUID().equals(horseEntityUuid)) {
                return competitor.getTrackConditionAptitude(race.getTrackCondition());
            }
        }
        return 1.0;
    }
    
    /**
     * The fraction of the lane count is truncated and floored at 1. For example, 10 lanes give
     * NIGE 2, SENKO 4, SASHI 6 and OIKOMI 8, while 3 lanes give 1, 1, 1 and 2.
     */
    private int getIdealLaneForStyle(RunningStyle style, int totalLanes) {
        switch (style) {
            case NIGE: return Math.max(1, (int)(totalLanes * 0.2));
            case SENKO: return Math.max(1, (int)(totalLanes * 0.4));
            case SASHI: return Math.max(1, (int)(totalLanes * 0.6));
            case OIKOMI: return Math.max(1, (int)(totalLanes * 0.8));
            default: return Math.max(1, totalLanes / 2);
        }
    }

    private int calculateCurrentLane(Location horseLocation, Location insideRailPoint, Vector pathDirection) {
        // The vertical offset is kept here, but outsideVector has y = 0, so only the horizontal
        // offset affects the lane.
        Vector toHorse = horseLocation.toVector().subtract(insideRailPoint.toVector());
        Vector outsideVector;
        if (race.getCourse().isClockwise()) {
            outsideVector = new Vector(pathDirection.getZ(), 0, -pathDirection.getX()).normalize();
        } else {
            outsideVector = new Vector(-pathDirection.getZ(), 0, pathDirection.getX()).normalize();
        }
        double lateralDistance = toHorse.dot(outsideVector);
        if (lateralDistance < 0) return 1;
        double courseWidth = race.getCourse().getWidth();
        double laneWidth = courseWidth / totalLanes;
        int lane = (int) (lateralDistance / laneWidth) + 1;
        return Math.max(1, Math.min(totalLanes, lane));
    }

    /**
     * Projects loc onto segment p1-p2 with t clamped to [0, 1]. For example, p1 (0,0,0), p2
     * (10,0,0) and loc (4,0,3) give t = 0.4 and the point (4,0,0). A segment shorter than 0.001
     * returns p1 itself, not a copy.
     */
    private Location getClosestPointOnSegment(Location loc, Location p1, Location p2) {
        Vector p1ToLoc = loc.toVector().subtract(p1.toVector());
        Vector p1ToP2 = p2.toVector().subtract(p1.toVector());
        double segmentLengthSq = p1ToP2.lengthSquared();
        if (segmentLengthSq < 1.0e-6) return p1;
        double dot = p1ToLoc.dot(p1ToP2);
        double t = Math.max(0, Math.min(1, dot / segmentLengthSq));
        return p1.clone().add(p1ToP2.multiply(t));
    }

    private boolean isBlockedInLane(RacingHorse self) {
        Horse selfHorse = self.getEntity();
        if (selfHorse == null) return false;
        
        double speed = self.getCurrentSpeed(); 
        double dynamicCheckDistance = 2.0 + speed * 5.0; 
        
        int currentLane = self.getTargetLane();
        // "Ahead" is judged by the entity's facing, which includes pitch, rather than by the path
        // direction used in the snapshot version.
        Vector selfDirection = selfHorse.getLocation().getDirection().normalize();

        for (RacingHorse other : competitors) {
            if (self.equals(other) || other.getEntity() == null) continue;
            if (Math.abs(other.getPathIndex() - self.getPathIndex()) > 10) continue;
            if (Math.abs(other.getTargetLane() - currentLane) > 1) continue;

            Vector toOther = other.getEntity().getLocation().toVector().subtract(selfHorse.getLocation().toVector());
            
            // Counts only horses in front of the facing direction and within 2 + 5 × speed blocks
            // in 3D distance.
            if (selfDirection.dot(toOther) > 0 && toOther.lengthSquared() < dynamicCheckDistance * dynamicCheckDistance) {
                return true;
            }
        }
        return false;
    }
}
