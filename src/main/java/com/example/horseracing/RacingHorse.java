/*
 * Holds one racehorse's fixed ability ratings, career record and per-race running state, for both
 * generated CPU entrants and player-owned horses. The CPU constructor rolls abilities from
 * grade-dependent random ranges, while the owner constructor takes stored values, and both start
 * with full stamina. Before each race prepareForRace binds the object to a spawned world entity
 * and clears the running state. A race strategy then reads the ratings and writes speed, stamina,
 * lane, path index and state on each tick. Track aptitudes are derived on demand from the stable
 * horseId rather than stored.
 */
package com.example.horseracing;

import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Horse;

public class RacingHorse {
    /**
     * UUID of the world entity that currently represents this horse; it changes from race to race,
     * and getEntity and getName look the entity up through it.
     */
    private UUID horseUUID; // Updated before each race
    /**
     * Stable identity kept across races; it also seeds getTrackConditionAptitude, so a given horse
     * always gets the same aptitudes.
     */
    private final UUID horseId;
    private UUID ownerId;
    private String registeredName;
    private int age;
    private int generation;
    private long experience;
    private int totalRaces;
    private int wins;
    /**
     * Path point the horse has reached; the strategies compute race progress as this index divided
     * by the path size.
     */
    private int pathIndex = 0;
    private HorseState state = HorseState.GATED;
    private int horseNumber;

    /**
     * Stuck-detection data, cleared by prepareForRace and otherwise only read and written through
     * the accessors.
     */
    private Location lastLocation;
    private long lastMoveCheckTime;
    private boolean isStuck = false;

    private final double topSpeed;
    private final double acceleration;
    private final double maxStamina;
    private final double guts;
    private final RunningStyle runningStyle;
    private final double intelligence;
    private final Temperament temperament;
    private final double power;
    private final double cornering;
    private final int preferredDistance;
    private final double startDash;

    private double currentStamina;
    /**
     * Starts at 0.10 on construction, but prepareForRace sets it to 0, so a raced horse begins
     * from a standstill.
     */
    private double currentSpeed = 0.10; // Initialize with a small safe value
    private boolean isOverRacing = false;
    private int targetLane;

    // Constructor for CPU horses
    public RacingHorse(UUID horseUUID, int startLane, int horseNumber, RaceGrade grade) {
        this.horseUUID = horseUUID;
        this.horseId = UUID.randomUUID();
        // A null ownerId is what makes isCpuHorse true, and a null registeredName makes getName
        // fall back to the entity's custom name.
        this.ownerId = null; // CPU has no owner
        this.registeredName = null; // CPU uses custom name
        this.age = 3;
        this.generation = 1;
        this.experience = 0L;
        this.totalRaces = 0;
        this.wins = 0;
        this.horseNumber = horseNumber;
        
        // Grade sets the ranges for top speed, stamina and guts, and each nextDouble upper bound
        // is exclusive: G1 gives top speed in [0.85, 0.88), G3 in [0.80, 0.84), and any other
        // grade falls to default with [0.75, 0.80).
        switch(grade) {
            case G1:
                this.topSpeed = ThreadLocalRandom.current().nextDouble(0.85, 0.88);
                this.maxStamina = ThreadLocalRandom.current().nextDouble(1000.0, 1300.0);
                this.guts = ThreadLocalRandom.current().nextDouble(0.6, 0.8);
                break;
            case G3:
                this.topSpeed = ThreadLocalRandom.current().nextDouble(0.80, 0.84);
                this.maxStamina = ThreadLocalRandom.current().nextDouble(900.0, 1200.0);
                this.guts = ThreadLocalRandom.current().nextDouble(0.5, 0.7);
                break;
            default:
                this.topSpeed = ThreadLocalRandom.current().nextDouble(0.75, 0.80);
                this.maxStamina = ThreadLocalRandom.current().nextDouble(900.0, 1200.0);
                this.guts = ThreadLocalRandom.current().nextDouble(0.4, 0.7);
                break;
        }

        this.acceleration = ThreadLocalRandom.current().nextDouble(0.002, 0.004);
        this.intelligence = ThreadLocalRandom.current().nextDouble(0.8, 1.2);
        this.power = ThreadLocalRandom.current().nextDouble(0.8, 1.2);
        this.cornering = ThreadLocalRandom.current().nextDouble(0.8, 1.2);
        // nextInt's upper bound is exclusive, so the preferred distance lies from 1200 to 2500
        // inclusive.
        this.preferredDistance = ThreadLocalRandom.current().nextInt(1200, 2501);
        this.startDash = ThreadLocalRandom.current().nextDouble(0.9, 1.1);
        
        // Style and temperament are picked uniformly from all enum constants, so adding a constant
        // changes the odds for every CPU horse.
        RunningStyle[] styles = RunningStyle.values();
        this.runningStyle = styles[ThreadLocalRandom.current().nextInt(styles.length)];
        
        Temperament[] temperaments = Temperament.values();
        this.temperament = temperaments[ThreadLocalRandom.current().nextInt(temperaments.length)];

        this.lastMoveCheckTime = System.currentTimeMillis();
        this.currentStamina = this.maxStamina;
        this.targetLane = startLane;
    }

    // Constructor for user-owned horses
    public RacingHorse(UUID horseId, UUID ownerId, String name, int age, int generation, double topSpeed, double acceleration, double maxStamina, double guts, RunningStyle runningStyle, double intelligence, Temperament temperament, double power, double cornering, int preferredDistance, double startDash, long experience, int totalRaces, int wins) {
        // Holds a random entity UUID until prepareForRace supplies the UUID of the spawned entity.
        this.horseUUID = UUID.randomUUID(); // Placeholder, will be set before each race
        this.horseId = horseId;
        this.ownerId = ownerId;
        this.registeredName = name;
        this.age = age;
        this.generation = generation;
        this.experience = experience;
        this.totalRaces = totalRaces;
        this.wins = wins;
        this.horseNumber = 0; // Not applicable for user horses
        this.topSpeed = topSpeed;
        this.acceleration = acceleration;
        this.maxStamina = maxStamina;
        this.guts = guts;
        this.runningStyle = runningStyle;
        this.intelligence = intelligence;
        this.temperament = temperament;
        this.power = power;
        this.cornering = cornering;
        this.preferredDistance = preferredDistance;
        this.startDash = startDash;
        this.lastMoveCheckTime = System.currentTimeMillis();
        this.currentStamina = this.maxStamina;
        this.targetLane = 1; // Default lane
    }

    /**
     * Binds the horse to a freshly spawned entity and resets every per-race field: speed to 0,
     * stamina to max, state to GATED, path index, over-racing, stuck flag, last location and
     * move-check time. Career fields such as totalRaces, wins and experience are left unchanged,
     * so calling it before each race never clears the record.
     */
    public void prepareForRace(UUID entityUUID, int startLane, int horseNumber) {
        this.horseUUID = entityUUID;
        this.targetLane = startLane;
        this.horseNumber = horseNumber;
        this.currentSpeed = 0; // Start with no speed.
        this.currentStamina = this.maxStamina;
        this.state = HorseState.GATED;
        this.pathIndex = 0;
        this.isOverRacing = false;
        this.isStuck = false; // Reset stuck status for new race
        this.lastLocation = null; // Reset location
        this.lastMoveCheckTime = System.currentTimeMillis(); // Set race start time
    }

    /**
     * Each call counts one more race, so calling it twice for the same race counts that race
     * twice.
     */
    public void recordRaceResult(boolean isWinner) {
        this.totalRaces++;
        if (isWinner) {
            this.wins++;
        }
    }

    /**
     * Negative amounts are clamped to 0, so this method never lowers experience.
     */
    public void addExperience(long amount) {
        this.experience += Math.max(0, amount);
    }

    /**
     * A horse counts as CPU exactly when ownerId is null, so setOwnerId(null) turns a player horse
     * into a CPU horse for this check.
     */
    public boolean isCpuHorse() {
        return this.ownerId == null;
    }

    // --- Getters and Setters ---

    public UUID getHorseId() {
        return horseId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String getRegisteredName() {
        return registeredName;
    }

    public void setRegisteredName(String registeredName) {
        this.registeredName = registeredName;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public long getExperience() {
        return experience;
    }

    public int getTotalRaces() {
        return totalRaces;
    }

    public int getWins() {
        return wins;
    }
    
    public double getIntelligence() {
        return intelligence;
    }

    public Temperament getTemperament() {
        return temperament;
    }
    
    public double getPower() {
        return power;
    }
    
    public double getCornering() {
        return cornering;
    }

    public int getPreferredDistance() {
        return preferredDistance;
    }
    
    public double getStartDash() {
        return startDash;
    }

    /**
     * Deterministic, with no randomness: the two UUID halves are XORed with the condition's
     * ordinal times a fixed 64-bit multiplier, reduced to a bucket by modulo 1000 and scaled by
     * 0.40 onto a base of 0.80. Bucket 500 gives 0.80 + 0.5 × 0.40 = 1.00. Null counts as
     * STANDARD, whose ordinal 0 removes the multiplier term, and reordering the TrackCondition
     * constants changes every horse's values.
     */
    public double getTrackConditionAptitude(TrackCondition condition) {
        TrackCondition safeCondition = condition == null ? TrackCondition.STANDARD : condition;
        long mixed = horseId.getMostSignificantBits() ^ horseId.getLeastSignificantBits()
                ^ (safeCondition.ordinal() * 0x9E3779B97F4A7C15L);
        int bucket = (int) (Math.abs(mixed) % 1000);
        return 0.80 + (bucket / 1000.0) * 0.40;
    }

    /**
     * Scans constants in declaration order and replaces the best only on a strictly higher score,
     * so on a tie the earlier condition wins.
     */
    public TrackCondition getBestTrackCondition() {
        TrackCondition best = TrackCondition.STANDARD;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (TrackCondition condition : TrackCondition.values()) {
            double score = getTrackConditionAptitude(condition);
            if (score > bestScore) {
                bestScore = score;
                best = condition;
            }
        }
        return best;
    }

    /**
     * Produces each condition's display name, a colon and its aptitude to two decimals, joined by
     * " / "; String.format uses the default locale, so the decimal separator may be a comma.
     */
    public String getTrackConditionAptitudeSummary() {
        StringJoiner joiner = new StringJoiner(" / ");
        for (TrackCondition condition : TrackCondition.values()) {
            joiner.add(condition.getDisplayName() + ":" + String.format("%.2f", getTrackConditionAptitude(condition)));
        }
        return joiner.toString();
    }

    public boolean isOverRacing() {
        return isOverRacing;
    }

    public void setOverRacing(boolean isOverRacing) {
        this.isOverRacing = isOverRacing;
    }

    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public double getMaxStamina() {
        return maxStamina;
    }

    public double getCurrentStamina() {
        return currentStamina;
    }

    public void setCurrentStamina(double currentStamina) {
        this.currentStamina = currentStamina;
    }

    public UUID getHorseUUID() {
        return horseUUID;
    }

    public int getPathIndex() {
        return pathIndex;
    }

    public void incrementPathIndex() {
        this.pathIndex++;
    }

    public void setPathIndex(int pathIndex) {
        this.pathIndex = pathIndex;
    }

    public int getTargetLane() {
        return targetLane;
    }

    public void setTargetLane(int targetLane) {
        this.targetLane = targetLane;
    }

    /**
     * Falls through in order: the registered name if non-empty, then the live entity's custom
     * name, then the first four characters of the entity UUID. If the entity cannot be found, it
     * returns "Unknown Horse" even when a custom name was set earlier.
     */
    public String getName() {
        if (registeredName != null && !registeredName.isEmpty()) {
            return registeredName;
        }
        Horse entity = getEntity();
        if (entity == null) {
            return "Unknown Horse";
        }
        if (entity.getCustomName() != null && !entity.getCustomName().isEmpty()) {
            return entity.getCustomName();
        }
        return "Horse (" + horseUUID.toString().substring(0, 4) + ")";
    }

    /**
     * Resolves the current entity UUID on each call and returns null when no such entity exists;
     * the cast requires that entity to be a Horse.
     */
    public Horse getEntity() {
        return (Horse) Bukkit.getEntity(horseUUID);
    }

    public HorseState getState() {
        return state;
    }

    public void setState(HorseState state) {
        this.state = state;
    }

    public RunningStyle getRunningStyle() {
        return runningStyle;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public long getLastMoveCheckTime() {
        return lastMoveCheckTime;
    }

    public void setLastMoveCheckTime(long lastMoveCheckTime) {
        this.lastMoveCheckTime = lastMoveCheckTime;
    }

    public boolean isStuck() {
        return isStuck;
    }

    public void setStuck(boolean stuck) {
        isStuck = stuck;
    }

    public int getHorseNumber() {
        return horseNumber;
    }
    
    public double getTopSpeed() {
        return topSpeed;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public double getGuts() {
        return guts;
    }
}
