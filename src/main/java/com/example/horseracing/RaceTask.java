/*
 * Runs one horse race tick by tick. On each run it ranks the competitors by path index and plays
 * overtake and finish effects. It then hands each active horse to the strategy chosen in the
 * constructor and moves the horse by teleporting it one speed-length along the chosen direction,
 * kept inside the course width and pushed away from nearby horses. With the physics strategy and
 * the async option enabled, move directions are computed on one background thread from position
 * snapshots and collected into a cache on a later tick, with a synchronous strategy call as
 * fallback. The race ends when every horse has finished, or through a delayed task started at the
 * first finish, and cancel also stops the background work.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Horse;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Repeating task that manages the flow of a single race.
 */
public class RaceTask extends BukkitRunnable {

    private final HorseRacingPlugin plugin;
    private final Race race;
    /**
     * Spline points of the course; a horse's path index points into this list, and segment
     * directions are taken between neighbouring points.
     */
    private final List<Location> path;
    /**
     * The race's own competitor list, also handed to the strategy; its order sets the starting
     * ranks and breaks ties when ranking.
     */
    private final List<RacingHorse> competitors;
    /**
     * UUIDs of horses that have crossed the goal; a horse in this set is skipped for movement,
     * snapshots and contact pushes, and its size is compared with the competitor count to end the
     * race.
     */
    private final Set<UUID> finishedHorses = new HashSet<>();
    /**
     * Box spanned by the two goal corners, grown 5 blocks up and 5 down so that a horse overlaps
     * it even when the corners sit at a slightly different height.
     */
    private final BoundingBox goalBox;
    /**
     * Lane count is half the course width by integer division, so lanes are about two blocks wide;
     * a width of 9 gives 4 lanes of 2.25 blocks.
     */
    private final int totalLanes;
    /**
     * Only passed on to the strategy constructors.
     */
    private final double courseLength;

    // Managers and Strategies
    private final BettingManager bettingManager;
    private final EffectManager effectManager;
    private final RaceStrategy raceStrategy;
    /**
     * True only for the physics strategy with the profile flag on; fixed for the life of the task.
     */
    private final boolean asyncDecisionEnabled;
    /**
     * Single worker thread, so at most one direction computation runs at a time; null when async
     * decisions are off.
     */
    private final ExecutorService asyncDecisionExecutor;
    /**
     * The one in-flight computation; null means a new one may be scheduled, and it is reset once
     * its result has been read.
     */
    private CompletableFuture<Map<UUID, Vector>> pendingDecisionFuture;
    /**
     * Last non-empty set of computed directions per horse UUID; entries stay until a newer
     * non-empty result replaces the whole map.
     */
    private final Map<UUID, Vector> asyncDecisionCache = new HashMap<>();
    /**
     * Rank of each horse on the previous tick, 1 being furthest along the path, used to detect
     * overtakes.
     */
    private final Map<UUID, Integer> previousRanks = new HashMap<>();

    /**
     * Constructs a new race task.
     *
     * @param plugin        The main plugin instance.
     * @param race          The race object containing race data.
     * @param bettingManager The manager for betting functionalities.
     * @param effectManager  The manager for race effects.
     */
    public RaceTask(HorseRacingPlugin plugin, Race race, BettingManager bettingManager, EffectManager effectManager) {
        this.plugin = plugin;
        this.race = race;
        this.bettingManager = bettingManager;
        this.effectManager = effectManager;
        this.path = race.getCourse().getSplinePath();
        this.competitors = race.getCompetitors();
        Location goal1 = race.getCourse().getGoalPos1();
        Location goal2 = race.getCourse().getGoalPos2();
        // BoundingBox.expand with a Y value grows the box by that amount on both the top and
        // bottom.
        this.goalBox = BoundingBox.of(goal1, goal2).expand(0, 5.0, 0);
        this.totalLanes = race.getCourse().getWidth() / 2;
        this.courseLength = race.getCourse().getCourseLength();

        // Initialize the race strategy based on config
        this.raceStrategy = initializeStrategy();
        // Async work is tied to PhysicsStrategy because only it offers the snapshot-based
        // computation used in scheduleAsyncDecisions.
        this.asyncDecisionEnabled = raceStrategy instanceof PhysicsStrategy
                && plugin.getAiProfileManager().getBoolean("strategy-common.async-decision.enabled", true);
        this.asyncDecisionExecutor = asyncDecisionEnabled ? Executors.newSingleThreadExecutor() : null;

        // Seeds ranks from list order (first competitor rank 1), so the first tick reports an
        // overtake only for horses whose path-index ranking beats their list position.
        for (int i = 0; i < competitors.size(); i++) {
            previousRanks.put(competitors.get(i).getHorseUUID(), i + 1);
        }
    }

    /**
     * Reads the race mode from the main config and every tuning value from the AI profile, each
     * with a built-in default if the key is missing, and builds one strategy from them. All three
     * strategies receive the same shared "strategy-common" values in the same order; only the
     * physics strategy also reads the "physics-strategy" keys.
     */
    private RaceStrategy initializeStrategy() {
        AiProfileManager aiProfile = plugin.getAiProfileManager();
        String mode = plugin.getConfig().getString("race-mode", "physics");

        double basePaceFactor = aiProfile.getDouble("strategy-common.base-pace-factor", 0.95);
        double positionPhaseThreshold = aiProfile.getDouble("strategy-common.position-phase-threshold", 0.5);
        double spurtPhaseThreshold = aiProfile.getDouble("strategy-common.spurt-phase-threshold", 0.75);
        double finalLegGutsStaminaRatio = aiProfile.getDouble("strategy-common.final-leg-guts-stamina-ratio", 0.3);
        double finalLegGutsBonusScale = aiProfile.getDouble("strategy-common.final-leg-guts-bonus-scale", 0.3);
        double spurtBaseMultiplier = aiProfile.getDouble("strategy-common.spurt-base-multiplier", 1.1);
        
        double reserveNigeFactor = aiProfile.getDouble("strategy-common.reserve-phase.nige-factor", 0.01);
        double reserveSenkoFactor = aiProfile.getDouble("strategy-common.reserve-phase.senko-factor", -0.02);
        double reserveSashiFactor = aiProfile.getDouble("strategy-common.reserve-phase.sashi-factor", -0.05);
        double reserveOikomiFactor = aiProfile.getDouble("strategy-common.reserve-phase.oikomi-factor", -0.08);

        double positionNigeFactor = aiProfile.getDouble("strategy-common.position-phase.nige-factor", 0.02);
        double positionSenkoFactor = aiProfile.getDouble("strategy-common.position-phase.senko-factor", 0.03);
        double positionSashiFactor = aiProfile.getDouble("strategy-common.position-phase.sashi-factor", 0.04);
        double positionOikomiFactor = aiProfile.getDouble("strategy-common.position-phase.oikomi-factor", 0.01);
        
        double spurtNigeFactor = aiProfile.getDouble("strategy-common.spurt-phase.nige-factor", 1.0);
        double spurtSenkoFactor = aiProfile.getDouble("strategy-common.spurt-phase.senko-factor", 1.02);
        double spurtSashiFactor = aiProfile.getDouble("strategy-common.spurt-phase.sashi-factor", 1.05);
        double spurtOikomiFactor = aiProfile.getDouble("strategy-common.spurt-phase.oikomi-factor", 1.08);

        double staminaDrainBase = aiProfile.getDouble("strategy-common.stamina-drain-base", 0.3);
        double overRacingDrainMultiplier = aiProfile.getDouble("strategy-common.over-racing-drain-multiplier", 1.8);
        double distancePenaltyFactor = aiProfile.getDouble("strategy-common.distance-penalty-factor", 0.1);
        double overRacingNormalTriggerChance = aiProfile.getDouble("strategy-common.over-racing-normal-trigger-chance", 0.2);
        double overRacingCrowdedChance = aiProfile.getDouble("strategy-common.over-racing-crowded-chance", 0.005);
        double overRacingCalmChanceBase = aiProfile.getDouble("strategy-common.over-racing-calm-chance-base", 0.002);
        double overRacingLowStaminaCalmMultiplier = aiProfile.getDouble("strategy-common.over-racing-low-stamina-calm-multiplier", 2.0);
        double staminaDepletedDecelFactor = aiProfile.getDouble("strategy-common.stamina-depleted-decel-factor", 0.92);
        boolean packTighteningEnabled = aiProfile.getBoolean("strategy-common.pack-tightening.enabled", true);
        double packTighteningUntil = aiProfile.getDouble("strategy-common.pack-tightening.until", 0.82);
        int packMaxGap = aiProfile.getInt("strategy-common.pack-tightening.max-gap", 5);
        double packLeaderPenalty = aiProfile.getDouble("strategy-common.pack-tightening.leader-penalty", 0.06);
        double packTrailerBoost = aiProfile.getDouble("strategy-common.pack-tightening.trailer-boost", 0.10);

        // Mode is compared in lower case, so "Style" also selects the style strategy; any
        // unrecognised mode falls through to the physics strategy.
        switch (mode.toLowerCase()) {
            case "simple":
                return new SimpleRandomStrategy(race, path, competitors, totalLanes, courseLength, 
                        basePaceFactor, positionPhaseThreshold, spurtPhaseThreshold, finalLegGutsStaminaRatio, finalLegGutsBonusScale, spurtBaseMultiplier,
                        reserveNigeFactor, reserveSenkoFactor, reserveSashiFactor, reserveOikomiFactor,
                        positionNigeFactor, positionSenkoFactor, positionSashiFactor, positionOikomiFactor,
                        spurtNigeFactor, spurtSenkoFactor, spurtSashiFactor, spurtOikomiFactor,
                        staminaDrainBase, overRacingDrainMultiplier, distancePenaltyFactor, 
                        overRacingNormalTriggerChance, overRacingCrowdedChance, overRacingCalmChanceBase, overRacingLowStaminaCalmMultiplier, staminaDepletedDecelFactor,
                        packTighteningEnabled, packTighteningUntil, packMaxGap, packLeaderPenalty, packTrailerBoost);
            case "style":
                return new StyleBasedStrategy(race, path, competitors, totalLanes, courseLength, 
                        basePaceFactor, positionPhaseThreshold, spurtPhaseThreshold, finalLegGutsStaminaRatio, finalLegGutsBonusScale, spurtBaseMultiplier,
                        reserveNigeFactor, reserveSenkoFactor, reserveSashiFactor, reserveOikomiFactor,
                        positionNigeFactor, positionSenkoFactor, positionSashiFactor, positionOikomiFactor,
                        spurtNigeFactor, spurtSenkoFactor, spurtSashiFactor, spurtOikomiFactor,
                        staminaDrainBase, overRacingDrainMultiplier, distancePenaltyFactor, 
                        overRacingNormalTriggerChance, overRacingCrowdedChance, overRacingCalmChanceBase, overRacingLowStaminaCalmMultiplier, staminaDepletedDecelFactor,
                        packTighteningEnabled, packTighteningUntil, packMaxGap, packLeaderPenalty, packTrailerBoost);
            case "physics":
            default:
                // These keys are read only when the physics strategy is built, so they have no
                // effect in the other modes.
                double laneInnerBonusBase = aiProfile.getDouble("physics-strategy.lane-inner-bonus-base", 400.0);
                double laneInnerBonusStep = aiProfile.getDouble("physics-strategy.lane-inner-bonus-step", 60.0);
                double diveInBonus = aiProfile.getDouble("physics-strategy.dive-in-bonus", 250.0);
                double overtakeBonus = aiProfile.getDouble("physics-strategy.overtake-bonus", 150.0);
                double maverickChance = aiProfile.getDouble("physics-strategy.maverick-chance", 0.03);
                double probeAngleDeg = aiProfile.getDouble("physics-strategy.probe-angle-deg", 20.0);
                double collisionCheckBase = aiProfile.getDouble("physics-strategy.collision-check-base", 4.0);
                double collisionCheckIntelligenceScale = aiProfile.getDouble("physics-strategy.collision-check-intelligence-scale", 2.0);
                double uphillPenaltyFactor = aiProfile.getDouble("physics-strategy.uphill-penalty-factor", 1.5);
                double downhillBonusFactor = aiProfile.getDouble("physics-strategy.downhill-bonus-factor", 0.8);
                double slopeThreshold = aiProfile.getDouble("physics-strategy.slope-threshold", 0.05);
                double cornerSpeedLossFactor = aiProfile.getDouble("physics-strategy.corner-speed-loss-factor", 0.15);
                double overtakeStyleMultiplier = aiProfile.getDouble("physics-strategy.overtake-style-multiplier", 2.5);
                double outerLaneInwardAngleDeg = aiProfile.getDouble("physics-strategy.outer-lane-inward-angle-deg", 35.0);
                int aggressiveOuterLaneStart = aiProfile.getInt("physics-strategy.aggressive.outer-lane-start", 10);
                double aggressiveInwardAngleStepDeg = aiProfile.getDouble("physics-strategy.aggressive.inward-angle-step-deg", 2.0);
                double aggressiveInwardCollisionScale = aiProfile.getDouble("physics-strategy.aggressive.inward-collision-scale", 0.5);
                double aggressiveOuterStraightPenalty = aiProfile.getDouble("physics-strategy.aggressive.outer-straight-penalty", 500.0);
                double aggressiveOuterDiveBonus = aiProfile.getDouble("physics-strategy.aggressive.outer-dive-bonus", 300.0);

                return new PhysicsStrategy(race, path, competitors, totalLanes, courseLength, 
                        basePaceFactor, positionPhaseThreshold, spurtPhaseThreshold, finalLegGutsStaminaRatio, finalLegGutsBonusScale, spurtBaseMultiplier,
                        reserveNigeFactor, reserveSenkoFactor, reserveSashiFactor, reserveOikomiFactor,
                        positionNigeFactor, positionSenkoFactor, positionSashiFactor, positionOikomiFactor,
                        spurtNigeFactor, spurtSenkoFactor, spurtSashiFactor, spurtOikomiFactor,
                        staminaDrainBase, overRacingDrainMultiplier, distancePenaltyFactor, 
                        overRacingNormalTriggerChance, overRacingCrowdedChance, overRacingCalmChanceBase, overRacingLowStaminaCalmMultiplier, staminaDepletedDecelFactor,
                        packTighteningEnabled, packTighteningUntil, packMaxGap, packLeaderPenalty, packTrailerBoost,
                        laneInnerBonusBase, laneInnerBonusStep, diveInBonus, overtakeBonus,
                        maverickChance, probeAngleDeg, collisionCheckBase, collisionCheckIntelligenceScale,
                        uphillPenaltyFactor, downhillBonusFactor, slopeThreshold, cornerSpeedLossFactor,
                        overtakeStyleMultiplier, outerLaneInwardAngleDeg, aggressiveOuterLaneStart,
                        aggressiveInwardAngleStepDeg, aggressiveInwardCollisionScale,
                        aggressiveOuterStraightPenalty, aggressiveOuterDiveBonus);
        }
    }

    @Override
    public synchronized void cancel() throws IllegalStateException {
        super.cancel();
        if (pendingDecisionFuture != null && !pendingDecisionFuture.isDone()) {
            pendingDecisionFuture.cancel(true);
        }
        if (asyncDecisionExecutor != null && !asyncDecisionExecutor.isShutdown()) {
            asyncDecisionExecutor.shutdownNow();
        }
    }

    @Override
    public void run() {
        // A race marked finished elsewhere stops this task without touching horses or results.
        if (race.getState() == Race.RaceState.FINISHED) {
            cancel();
            return;
        }

        // Collect comes before schedule so that a finished computation is read and cleared in the
        // same tick, letting a new one start at once from current positions; directions used in a
        // tick therefore come from a snapshot taken on an earlier tick.
        collectAsyncDecisions();
        scheduleAsyncDecisions();

        // Checked before any movement, so the tick that finds every horse finished moves nothing;
        // the race is ended through the race manager by course name and this task is cancelled.
        if (finishedHorses.size() >= competitors.size()) {
            Bukkit.broadcastMessage(ChatColor.AQUA + "全ての馬がゴールしました！レースは終了です。");
            plugin.getRaceManager().endRace(race.getCourse().getCourseName());
            cancel();
            return;
        }

        // Ranking works on a copy so the shared competitor list keeps its order.
        List<RacingHorse> currentRanking = new ArrayList<>(competitors);
        // Sorts by path index, highest first; List.sort is stable, so horses on the same index
        // keep their list order. Finished horses stay in the ranking and keep taking up positions.
        currentRanking.sort((h1, h2) -> Integer.compare(h2.getPathIndex(), h1.getPathIndex()));

        Map<UUID, Integer> currentRanks = new HashMap<>();
        for (int i = 0; i < currentRanking.size(); i++) {
            currentRanks.put(currentRanking.get(i).getHorseUUID(), i + 1);
        }

        for (RacingHorse racingHorse : competitors) {
            Horse horse = racingHorse.getEntity();
            // Missing, dead or already finished horses are neither moved nor checked for
            // overtakes.
            if (horse == null || horse.isDead() || finishedHorses.contains(horse.getUniqueId())) {
                continue;
            }

            Integer prevRank = previousRanks.get(horse.getUniqueId());
            Integer currentRank = currentRanks.get(horse.getUniqueId());
            // A smaller rank number means the horse moved up; going from rank 3 to rank 2 plays
            // the effect at the horse's location.
            if (prevRank != null && currentRank != null && currentRank < prevRank) {
                effectManager.playOvertakeEffect(horse.getLocation());
            }

            // The goal check runs before movement, so a horse that reaches the goal is not moved
            // again in that tick or later.
            if (goalBox.overlaps(horse.getBoundingBox())) {
                handleFinish(racingHorse);
                continue;
            }

            // The main logic flow
            double raceProgress = path.isEmpty() ? 0 : (double) racingHorse.getPathIndex() / path.size();
            // Every competitor appears in currentRanks, so the default of 0 is only a fallback.
            int rank = currentRanks.getOrDefault(racingHorse.getHorseUUID(), 0);
            boolean isCornering = determineIfCornering(racingHorse.getPathIndex());
            RaceLogger.logCornerStatus(racingHorse, isCornering);

            // Strategy state is updated before movement in each tick, and effects are updated
            // after it with the progress and rank worked out above.
            raceStrategy.updateHorseState(racingHorse, isCornering);
            updateHorseMovement(racingHorse, isCornering);
            effectManager.updateHorseEffects(racingHorse, raceProgress, rank);
        }

        // Ranks are swapped in only after all horses are handled, so each overtake check compares
        // with the full ranking of the previous tick.
        previousRanks.clear();
        previousRanks.putAll(currentRanks);
    }

    /**
     * Updates the movement of a single horse.
     *
     * @param racingHorse The racing horse object.
     * @param isCornering Whether the horse is currently in a corner.
     */
    private void updateHorseMovement(RacingHorse racingHorse, boolean isCornering) {
        // Picks a target point for the horse, then passes the vector to it to teleportHorse. An
        // approaching horse heads straight along the first path segment until it reaches the
        // start. A racing horse first advances its path index if it has passed the next point,
        // then uses either a straight-ahead target when stuck or the strategy's direction.
        Horse horse = racingHorse.getEntity();

        if (racingHorse.getState() == HorseState.GATED) {
            return; // Horse is waiting for the start signal, do not move.
        }

        // --- Destination Point Determination ---
        Vector pathDir;
        Location finalTargetPoint;
        // The approach phase needs at least two path points, since it reads the first two to get
        // the starting direction.
        if (racingHorse.getState() == HorseState.APPROACHING) {
            pathDir = path.get(1).toVector().subtract(path.get(0).toVector()).normalize();
            // Vector.multiply changes pathDir in place, so from here pathDir has length 10; the
            // dot-product sign test and the lane calculation, which normalizes its own vector,
            // give the same results as with a unit vector.
            finalTargetPoint = horse.getLocation().clone().add(pathDir.multiply(10));

            Location pathStartPoint = path.get(0);
            Vector vectorFromStartLine = horse.getLocation().toVector().subtract(pathStartPoint.toVector());
            // The horse counts as started once it is past the start point in the path direction
            // (positive projection) or within 5 blocks of it (squared distance below 25).
            if (vectorFromStartLine.dot(pathDir) > 0 || horse.getLocation().distanceSquared(pathStartPoint) < 25) {
                racingHorse.setState(HorseState.RACING);
                // Set the lane based on the actual starting position
                int actualLane = calculateCurrentLane(horse.getLocation(), pathStartPoint, pathDir);
                racingHorse.setTargetLane(actualLane); 
                // The tick that switches the horse to racing does not move it; movement resumes on
                // the next tick.
                return;
            }
        } else {
            int pathIndex = racingHorse.getPathIndex();
            // Movement stops when fewer than two segments remain, since later steps read index + 1
            // and the corner check reads index + 2; the horse then only waits for the goal-box
            // check in run.
            if (pathIndex >= path.size() - 2) {
                // At the end of the path, no further decisions
                return;
            }

            // Simple forward progress along the path
            Location pNextOriginal = path.get(pathIndex + 1);
            Vector currentSegmentDir = pNextOriginal.toVector().subtract(path.get(pathIndex).toVector()).normalize();
            
            // If horse has passed the next point, advance the index
            if (pNextOriginal.toVector().subtract(horse.getLocation().toVector()).dot(currentSegmentDir) < 0) {
                racingHorse.incrementPathIndex();
                // Re-fetch indices after incrementing
                pathIndex = racingHorse.getPathIndex();
                if (pathIndex >= path.size() - 2) {
                    return; // Already at the end
                }
            }
            
            // Direction of the current path segment
            pathDir = path.get(pathIndex + 1).toVector().subtract(path.get(pathIndex).toVector()).normalize();

            // Check for stuckness
            updateStuckState(racingHorse);
            // In this branch the multiply also scales pathDir to length 10 before it is passed to
            // teleportHorse; the bounds code there normalizes its own vector, so clamping is
            // unaffected.
            if (racingHorse.isStuck()) {
                // When stuck, always try to go straight
                finalTargetPoint = horse.getLocation().clone().add(pathDir.multiply(10));
            } else {
                Vector bestMoveDirection = null;
                // A cached direction may have been computed from positions one or more ticks old;
                // a horse with no cache entry falls back to a synchronous strategy call.
                if (asyncDecisionEnabled) {
                    bestMoveDirection = asyncDecisionCache.get(racingHorse.getHorseUUID());
                }
                if (bestMoveDirection == null) {
                    bestMoveDirection = raceStrategy.findBestMoveDirection(racingHorse, pathDir, isCornering);
                }
                // Only the direction of this target matters, because teleportHorse normalizes the
                // vector and moves by the horse's current speed.
                finalTargetPoint = horse.getLocation().clone().add(bestMoveDirection.clone().multiply(5.0));
            }
            RaceLogger.logAction(racingHorse, pathIndex, finalTargetPoint);
        }

        Vector idealMoveVec = finalTargetPoint.toVector().subtract(horse.getLocation().toVector());
        teleportHorse(horse, racingHorse, idealMoveVec, pathDir);
    }

    /**
     * Runs on the main thread each tick. A completed future is read without blocking through
     * getNow; a failed or cancelled future throws from getNow and is swallowed. In every completed
     * case the future is cleared so scheduleAsyncDecisions can start the next one.
     */
    private void collectAsyncDecisions() {
        if (!asyncDecisionEnabled || pendingDecisionFuture == null || !pendingDecisionFuture.isDone()) {
            return;
        }
        try {
            Map<UUID, Vector> decisions = pendingDecisionFuture.getNow(new HashMap<>());
            // An empty result leaves the old cache in place rather than wiping every horse's
            // direction.
            if (decisions != null && !decisions.isEmpty()) {
                asyncDecisionCache.clear();
                asyncDecisionCache.putAll(decisions);
            }
        } catch (Exception ignored) {
            // If async evaluation failed, the previous cache or the synchronous fallback in updateHorseMovement is used.
        }
        pendingDecisionFuture = null;
    }

    private void scheduleAsyncDecisions() {
        // Only one computation is kept in flight; while one is still running, no new snapshot is
        // taken.
        if (!asyncDecisionEnabled || pendingDecisionFuture != null || !(raceStrategy instanceof PhysicsStrategy)) {
            return;
        }
        // Snapshots are built on the main thread so the worker reads plain copied values instead
        // of live entities.
        List<PhysicsStrategy.DecisionSnapshot> snapshots = buildDecisionSnapshots();
        PhysicsStrategy physics = (PhysicsStrategy) raceStrategy;
        pendingDecisionFuture = CompletableFuture.supplyAsync(
                () -> physics.computeMoveDirectionsAsync(snapshots, path, race.getCourse().isClockwise()),
                asyncDecisionExecutor);
    }

    /**
     * Builds one snapshot per horse that is unfinished, alive and out of the gate, holding its
     * UUID, path index, target lane, speed, intelligence, running style and position coordinates;
     * an empty list is still sent for computation.
     */
    private List<PhysicsStrategy.DecisionSnapshot> buildDecisionSnapshots() {
        List<PhysicsStrategy.DecisionSnapshot> snapshots = new ArrayList<>();
        for (RacingHorse horse : competitors) {
            if (finishedHorses.contains(horse.getHorseUUID())) {
                continue;
            }
            Horse entity = horse.getEntity();
            if (entity == null || entity.isDead() || horse.getState() == HorseState.GATED) {
                continue;
            }
            Location loc = entity.getLocation();
            snapshots.add(new PhysicsStrategy.DecisionSnapshot(
                    horse.getHorseUUID(),
                    horse.getPathIndex(),
                    horse.getTargetLane(),
                    horse.getCurrentSpeed(),
                    horse.getIntelligence(),
                    horse.getRunningStyle(),
                    loc.getX(),
                    loc.getY(),
                    loc.getZ()));
        }
        return snapshots;
    }

    /**
     * Compares the direction of the current segment with the next one; for unit vectors the dot
     * product is the cosine of the turn, so a value below 0.99 means a bend of more than about 8
     * degrees. With fewer than two segments left the horse is treated as on a straight.
     */
    private boolean determineIfCornering(int pathIndex) {
        if (pathIndex < path.size() - 2) {
            Vector pathDir = path.get(pathIndex + 1).toVector().subtract(path.get(pathIndex).toVector()).normalize();
            Vector nextPathDir = path.get(pathIndex + 2).toVector().subtract(path.get(pathIndex + 1).toVector()).normalize();
            return pathDir.dot(nextPathDir) < 0.99;
        }
        return false;
    }

    /**
     * Samples the horse's position at most once every 2000 ms. Moving less than 0.5 blocks
     * (squared distance below 0.25) since the last sample marks it stuck, and moving further
     * clears the flag. The first sample only stores the location, since there is nothing to
     * compare with yet.
     */
    private void updateStuckState(RacingHorse racingHorse) {
        Horse horse = racingHorse.getEntity();
        if (horse == null) return;
        long currentTime = System.currentTimeMillis();

        if (currentTime - racingHorse.getLastMoveCheckTime() < 2000) return;

        Location currentLocation = horse.getLocation();
        Location lastLocation = racingHorse.getLastLocation();

        if (lastLocation != null) {
            if (currentLocation.distanceSquared(lastLocation) < 0.25) {
                 if (!racingHorse.isStuck()) racingHorse.setStuck(true);
            } else {
                if (racingHorse.isStuck()) racingHorse.setStuck(false);
            }
        }
        racingHorse.setLastLocation(currentLocation);
        racingHorse.setLastMoveCheckTime(currentTime);
    }

    /**
     * Projects the horse's offset from the inside rail point onto the horizontal perpendicular
     * that points outward, which is the right-hand side for clockwise courses and the left-hand
     * side otherwise. A distance of 5.0 on a 9-wide course with 4 lanes gives 5.0 / 2.25 = 2.22,
     * so lane 3; the result is clamped to 1..totalLanes.
     */
    private int calculateCurrentLane(Location horseLocation, Location insideRailPoint, Vector pathDirection) {
        Vector toHorse = horseLocation.toVector().subtract(insideRailPoint.toVector());
        Vector outsideVector;
        if (race.getCourse().isClockwise()) {
            outsideVector = new Vector(pathDirection.getZ(), 0, -pathDirection.getX()).normalize();
        } else {
            outsideVector = new Vector(-pathDirection.getZ(), 0, pathDirection.getX()).normalize();
        }

        double lateralDistance = toHorse.dot(outsideVector);

        // Anything on the inner side of the rail counts as lane 1.
        if (lateralDistance < 0) {
            return 1;
        }

        double courseWidth = race.getCourse().getWidth();
        double laneWidth = courseWidth / totalLanes;
        int lane = (int) (lateralDistance / laneWidth) + 1;

        return Math.max(1, Math.min(totalLanes, lane));
    }

    private Location getPointInLane(Location insideRailPoint, Vector direction, int targetLane) {
        Vector outsideVector;
        if (race.getCourse().isClockwise()) {
            outsideVector = new Vector(direction.getZ(), 0, -direction.getX()).normalize();
        } else {
            outsideVector = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
        }
        double courseWidth = race.getCourse().getWidth();
        double laneWidth = courseWidth / totalLanes;

        double offsetFromInsideRail = (targetLane - 0.5) * laneWidth;
        return insideRailPoint.clone().add(outsideVector.multiply(offsetFromInsideRail));
    }

    /**
     * Handles the movement, physics, and position correction of a single horse.
     *
     * @param horse       The Bukkit horse entity.
     * @param racingHorse The corresponding RacingHorse object.
     * @param idealMoveVec The direction the horse should aim for, determined by the strategy.
     * @param pathDir     The general direction of the current path segment.
     */
    private void teleportHorse(Horse horse, RacingHorse racingHorse, Vector idealMoveVec, Vector pathDir) {
        // A requested move shorter than 0.1 blocks (squared length below 0.01) leaves the horse
        // where it is with no particles.
        if (idealMoveVec.lengthSquared() < 0.01) {
            // No meaningful movement requested.
            return;
        }

        Location horseLocation = horse.getLocation();
        double currentSpeed = racingHorse.getCurrentSpeed();

        // Spawn dust particles below the horse
        horse.getWorld().spawnParticle(Particle.BLOCK, horseLocation.clone().add(0, 0.1, 0), 5, 0.3, 0.1, 0.3, Material.DIRT.createBlockData());

        // Spawn smoke effect behind the horse if it is moving fast (speed > 0.5)
        if (currentSpeed > 0.5) {
            Vector direction = horseLocation.getDirection().normalize();
            // Slightly behind the horse, at 70% of its height.
            Location effectLocation = horseLocation.clone().add(0, horse.getHeight() * 0.7, 0).add(direction.multiply(-0.5));
            horse.getWorld().spawnParticle(Particle.SMOKE, effectLocation, 2, 0.1, 0.1, 0.1, 0.01);
        }

        // The step length per tick equals currentSpeed in blocks, e.g. 0.8 moves the horse 0.8
        // blocks along the chosen direction before any corrections.
        Vector moveNormalized = idealMoveVec.normalize();

        // Use currentSpeed directly for velocity calculation, ensuring no upper bound is imposed here
        Vector velocityThisTick = moveNormalized.clone().multiply(currentSpeed);
        Location nextLocation = horseLocation.clone().add(velocityThisTick);

        // Smoothly change direction to avoid abrupt turns
        Vector oldDir = horseLocation.getDirection().normalize();
        // Blends 40% of the current facing with 60% of the move direction, so a sharp turn in the
        // move direction is spread over several ticks of facing.
        Vector smoothedDir = oldDir.clone().multiply(0.4).add(moveNormalized.clone().multiply(0.6)).normalize();
        nextLocation.setDirection(smoothedDir);

        // Correct position to stay within course bounds
        Location correctedLocation = enforceCourseBounds(nextLocation, pathDir, racingHorse.getPathIndex());
        Location contactAdjustedLocation = applyHorseContactCorrection(correctedLocation, racingHorse, pathDir);

        // Teleport the horse to the new, corrected location
        horse.teleport(contactAdjustedLocation);
    }

    /**
     * Pushes the candidate position away from each other active horse closer than 2.2 blocks
     * horizontally, by 55% of the overlap; another horse 1.2 blocks away gives an overlap of 1.0
     * and a push of 0.55. Pushes from several horses are summed, and other horses' positions may
     * already reflect their move from this tick.
     */
    private Location applyHorseContactCorrection(Location candidateLocation, RacingHorse self, Vector pathDir) {
        Vector correction = new Vector(0, 0, 0);
        double collisionDistance = 2.2;
        int nearbyCount = 0;

        for (RacingHorse other : competitors) {
            if (other.equals(self) || finishedHorses.contains(other.getHorseUUID())) continue;

            Horse otherHorse = other.getEntity();
            if (otherHorse == null || otherHorse.isDead()) continue;

            Location otherLoc = otherHorse.getLocation();
            Vector diff = candidateLocation.toVector().subtract(otherLoc.toVector());
            diff.setY(0);

            double dist = diff.length();
            // Exactly coincident horses are skipped because their difference vector has no
            // direction to normalize.
            if (dist < 0.000001 || dist >= collisionDistance) continue;

            double overlap = collisionDistance - dist;
            Vector push = diff.normalize().multiply(overlap * 0.55);
            correction.add(push);
            nearbyCount++;
        }

        if (nearbyCount == 0) {
            return candidateLocation;
        }

        Location adjusted = candidateLocation.clone().add(correction);
        Location bounded = enforceCourseBounds(adjusted, pathDir, self.getPathIndex());

        // Contact reduces the horse's speed.
        double bumpedSpeed = Math.max(0.1, self.getCurrentSpeed() * (1.0 - Math.min(0.25, nearbyCount * 0.08)));
        self.setCurrentSpeed(bumpedSpeed);

        return bounded;
    }
    
    /**
     * Handles the logic for a horse finishing the race.
     *
     * @param racingHorse The horse that finished.
     */
    private void handleFinish(RacingHorse racingHorse) {
        // Guards against recording the same horse twice if it is passed in again.
        if (finishedHorses.contains(racingHorse.getHorseUUID())) return;
        
        finishedHorses.add(racingHorse.getHorseUUID());
        race.recordFinish(racingHorse.getHorseUUID(), System.currentTimeMillis() - race.getStartTime());
        // The rank is the number of results after this finish is recorded, so the first horse to
        // finish gets rank 1.
        int rank = race.getResults().size();
        String horseName = racingHorse.getName();
        
        effectManager.playFinishEffect(racingHorse, rank);
        
        // Finish time is stored in milliseconds since the race start; 83456 ms is shown as
        // "83.46".
        String timeStr = String.format("%.2f", race.getLastResult().getFinishTimeMillis() / 1000.0);
        Bukkit.broadcastMessage(ChatColor.GOLD + horseName + " finishes in " + rank + " place! (Time: " + timeStr + "s)");

        racingHorse.getEntity().setVelocity(new Vector(0,0,0));

        // 1着になった馬がゴールした際にタイマーを開始
        if (!race.isFinishTimerStarted()) {
            race.setFinishTimerStarted(true);
            Bukkit.broadcastMessage(ChatColor.AQUA + "1着の馬がゴールしたため、15秒後にレースを自動的に終了します。");
            // 300 ticks is 15 seconds at the standard 20 ticks per second; the flag on the race
            // keeps later finishers from starting further timers.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // 既に終わったレースのタイマーは、同じコースの次のレースを終わらせない
                    if (plugin.getRaceManager().getRace(race.getCourse().getCourseName()) == race) {
                        plugin.getRaceManager().endRace(race.getCourse().getCourseName());
                    }
                }
            }.runTaskLater(plugin, 300L);
        }

    }
    
    /**
     * Finds the point on a line segment closest to a given location.
     *
     * @param loc The location of the point.
     * @param p1  The start of the line segment.
     * @param p2  The end of the line segment.
     * @return    The closest point on the segment.
     */
    private Location getClosestPointOnSegment(Location loc, Location p1, Location p2) {
        // Projects the point onto the segment and clamps the parameter to 0..1, so points beyond
        // either end snap to that end. With p1 (0,0,0), p2 (10,0,0) and loc (4,0,3), t is 0.4 and
        // the result is (4,0,0).
        Vector p1ToLoc = loc.toVector().subtract(p1.toVector());
        Vector p1ToP2 = p2.toVector().subtract(p1.toVector());
        double segmentLengthSq = p1ToP2.lengthSquared();
        // A segment of near-zero length has no direction, so its start point itself is returned.
        if (segmentLengthSq < 0.000001) return p1;

        double dot = p1ToLoc.dot(p1ToP2);
        double t = Math.max(0, Math.min(1, dot / segmentLengthSq));
        return p1.clone().add(p1ToP2.multiply(t));
    }

    /**
     * Ensures that a horse's calculated next location is within the defined course bounds.
     * If the horse is outside, it clamps the position to the nearest boundary.
     *
     * @param intendedLocation The location where the horse is intended to be moved.
     * @param pathDir          The general direction of the current path segment.
     * @param currentPathIndex The horse's current index on the path.
     * @return The corrected location, within the lateral bounds of the course.
     */
    private Location enforceCourseBounds(Location intendedLocation, Vector pathDir, int currentPathIndex) {
        int pathIndex = currentPathIndex; // Use the current path index as a starting point
        // The index is capped at size − 2 so that index + 1 still names a point; a horse at the
        // last point is measured against the final segment.
        if (pathIndex >= path.size() - 1) { // Ensure pathIndex doesn't go out of bounds
            pathIndex = path.size() - 2;
        }

        Location p1 = path.get(pathIndex);
        Location p2 = path.get(pathIndex + 1);

        // Get the closest point on the current path segment
        Location closestPointOnRail = getClosestPointOnSegment(intendedLocation, p1, p2);

        // Calculate the vector from the closest point on the rail to the intended location
        Vector toIntendedPos = intendedLocation.toVector().subtract(closestPointOnRail.toVector());

        // Calculate the outward vector relative to the path segment
        // This needs to be consistent with how lanes are calculated
        Vector outsideVector = new Vector(-pathDir.getZ(), 0, pathDir.getX()).normalize();
        if (race.getCourse().isClockwise()) outsideVector.multiply(-1); // Invert for clockwise courses

        // Calculate the lateral distance from the rail
        double lateralDistance = toIntendedPos.dot(outsideVector);

        double courseWidth = race.getCourse().getWidth();
        
        // Clamp the lateral distance to be within [0, courseWidth]
        double clampedLateralDistance = Math.max(0, Math.min(courseWidth, lateralDistance));

        // Positions already inside the band are returned as the same object with no copy.
        if (Math.abs(clampedLateralDistance - lateralDistance) > 0.000001) {
            // If the position was clamped, calculate the correction vector
            Vector correctionVector = outsideVector.clone().multiply(clampedLateralDistance - lateralDistance);
            
            // Apply the correction to the intended location
            Location correctedLocation = intendedLocation.clone().add(correctionVector);
            
            // Preserve the Y coordinate and direction from the intended location
            correctedLocation.setY(intendedLocation.getY());
            // The facing chosen in teleportHorse is copied onto the corrected location so that
            // clamping does not reset the smoothed turn.
            correctedLocation.setDirection(intendedLocation.getDirection());

            return correctedLocation;
        }

        return intendedLocation; // Return original if no correction was needed
    }
}
