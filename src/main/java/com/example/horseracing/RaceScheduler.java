/*
 * Runs as a repeating Bukkit task that opens betting on races and hands them to the race manager.
 * Once per calendar day it builds a timetable of ScheduledRace entries from
 * generator_settings.yml. On each run it opens every entry whose time has passed, and after that
 * entry's betting window it asks RaceManager to start the countdown. An optional auto schedule
 * also opens a random race every intervalMinutes. A shared currentTrackCondition is set at the
 * start of the day and then moved one step at a time by world weather, and each change is copied
 * into entries that have not started yet.
 */
package com.example.horseracing;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

public class RaceScheduler extends BukkitRunnable {

    /**
     * Controls how the track condition is chosen. FIXED and WEATHER start each day on the
     * configured default, while REAL_DAY and HYBRID start on a roll seeded by the day. WEATHER and
     * HYBRID are the only modes that later change with the weather.
     */
    private enum TrackConditionMode {
        FIXED,
        REAL_DAY,
        WEATHER,
        HYBRID;

        /**
         * The match ignores case and surrounding spaces, so " weather " gives WEATHER. Null,
         * empty, blank or unknown input all fall back to HYBRID, because a blank trims to "" and
         * valueOf throws on it.
         */
        static TrackConditionMode fromConfig(String raw) {
            if (raw == null || raw.isEmpty()) return HYBRID;
            try {
                return TrackConditionMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return HYBRID;
            }
        }
    }

    private final HorseRacingPlugin plugin;
    private final RaceManager raceManager;
    private final List<ScheduledRace> dailySchedule = new ArrayList<>();
    /**
     * Starts at -1 so the first run() always generates a schedule; it then holds the epoch day of
     * the last generation.
     */
    private long lastGeneratedDay = -1;

    private int intervalMinutes = 15;
    private int bettingWindowSeconds = 300;
    private boolean autoScheduleEnabled = false;
    private LocalDateTime nextRaceTime = null; // 日付込み（日をまたいでも比較できる）
    private TrackConditionMode trackConditionMode = TrackConditionMode.HYBRID;
    private TrackCondition currentTrackCondition = TrackCondition.GOOD;
    private long lastWeatherCheckEpochSecond = 0L;
    private long lastTrackConditionUpdateEpochSecond = 0L;
    /**
     * Seconds of unbroken rain or clear weather seen by updateTrackConditionByWeather. Each one
     * resets the other, and only one of them is non-zero at a time.
     */
    private long continuousRainSeconds = 0L;
    private long continuousClearSeconds = 0L;
    private int rainThresholdSeconds = 900;
    private int clearThresholdSeconds = 1800;
    /**
     * Minimum seconds between two real track changes, measured from
     * lastTrackConditionUpdateEpochSecond.
     */
    private int changeCooldownSeconds = 1200;

    /**
     * Records are immutable, so marking a race started or changing its track condition means
     * replacing the list element with a new record.
     */
    public record ScheduledRace(LocalTime time, String courseName, String raceName, RaceGrade grade, int horseCount, int bettingWindow, TrackCondition trackCondition, boolean isStarted) {}

    public RaceScheduler(HorseRacingPlugin plugin) {
        this.plugin = plugin;
        this.raceManager = plugin.getRaceManager();
        // With false, Bukkit leaves an existing file alone and only writes the bundled default
        // when the file is absent.
        plugin.saveResource("generator_settings.yml", false);
        reloadSettings();
    }

    /**
     * Clamps the values to at least 1 minute and 30 seconds. A new betting window only reaches
     * entries generated after this call, because existing schedule entries keep their own copy.
     */
    public void reloadSettings() {
        this.intervalMinutes = Math.max(1, plugin.getConfig().getInt("race-schedule.interval-minutes", 15));
        this.bettingWindowSeconds = Math.max(30, plugin.getConfig().getInt("race-schedule.betting-window-seconds", 300));
    }

    @Override
    public void run() {
        long currentDay = LocalDate.now().toEpochDay();
        // A new day is detected by the epoch day growing. Resetting the weather clock here makes
        // the first weather update after generation measure from this moment, not from the
        // previous day.
        if (currentDay > lastGeneratedDay) {
            generateDailySchedule();
            lastGeneratedDay = currentDay;
            lastWeatherCheckEpochSecond = System.currentTimeMillis() / 1000L;
        }
        updateTrackConditionByWeather();
        LocalTime now = LocalTime.now();

        for (int i = 0; i < dailySchedule.size(); i++) {
            ScheduledRace race = dailySchedule.get(i);

            // isAfter is strict, so a race set for 13:00 opens on the first run after 13:00:00.
            // The entry is flagged started before anything else, so a later run cannot open it
            // twice even if the course fails to load.
            if (now.isAfter(race.time()) && !race.isStarted()) {
                dailySchedule.set(i, new ScheduledRace(race.time(), race.courseName(), race.raceName(), race.grade(), race.horseCount(), race.bettingWindow(), race.trackCondition(), true));

                Bukkit.broadcastMessage(ChatColor.GOLD + plugin.tr("scheduler.bet_open_soon", "time", race.time().format(DateTimeFormatter.ofPattern("HH:mm")), "race", race.raceName(), "seconds", race.bettingWindow()));

                Course course = plugin.getCourseManager().loadCourse(race.courseName());
                if (course != null) {
                    raceManager.prepareRace(course, race.raceName(), race.grade(), race.horseCount(), race.trackCondition());

                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            Bukkit.broadcastMessage(ChatColor.AQUA + plugin.tr("scheduler.bet_closed", "race", race.raceName()));
                            raceManager.startRaceCountdown(race.courseName());
                        }
                    }.runTaskLater(plugin, race.bettingWindow() * 20L);
                }
            }
        }

        if (autoScheduleEnabled && nextRaceTime != null) {
            // Fires at or after the target. The next target is counted from now, not from the old
            // target, so a late run produces one race rather than a burst of catch-up races.
            if (!LocalDateTime.now().isBefore(nextRaceTime)) {
                startAutomaticRace();
                nextRaceTime = LocalDateTime.now().plusMinutes(intervalMinutes);
            }
        }
    }

    private void generateDailySchedule() {
        // Clearing comes first, so a missing settings file or an empty course list leaves no races
        // for the day.
        dailySchedule.clear();
        File configFile = new File(plugin.getDataFolder(), "generator_settings.yml");
        if (!configFile.exists()) {
            plugin.getLogger().warning(plugin.tr("scheduler.config_missing"));
            return;
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        // The mode must be set before determineInitialTrackCondition runs, because that method
        // branches on it.
        trackConditionMode = TrackConditionMode.fromConfig(config.getString("raceGenerator.trackCondition.mode", "hybrid"));
        currentTrackCondition = determineInitialTrackCondition(config, LocalDate.now().toEpochDay());
        rainThresholdSeconds = Math.max(30, config.getInt("raceGenerator.trackCondition.weatherRainThresholdSeconds", 900));
        clearThresholdSeconds = Math.max(30, config.getInt("raceGenerator.trackCondition.weatherClearThresholdSeconds", 1800));
        changeCooldownSeconds = Math.max(60, config.getInt("raceGenerator.trackCondition.changeCooldownSeconds", 1200));
        continuousRainSeconds = 0L;
        continuousClearSeconds = 0L;
        lastTrackConditionUpdateEpochSecond = System.currentTimeMillis() / 1000L;

        int minRaces = config.getInt("raceGenerator.dailyRaceCount.min", 8);
        int maxRaces = config.getInt("raceGenerator.dailyRaceCount.max", 12);
        // The upper bound is exclusive, so adding one makes the count inclusive: the defaults give
        // 8 to 12 races. A max lower than min makes nextInt throw.
        int numberOfRaces = ThreadLocalRandom.current().nextInt(minRaces, maxRaces + 1);
        LocalTime currentTime = LocalTime.parse(config.getString("raceGenerator.firstRaceTime", "13:00"));
        int minInterval = config.getInt("raceGenerator.raceIntervalMinutes.min", 20);
        int maxInterval = config.getInt("raceGenerator.raceIntervalMinutes.max", 30);
        List<String> courseNames = plugin.getCourseManager().getCourseNames();
        if (courseNames.isEmpty()) {
            plugin.getLogger().warning(plugin.tr("scheduler.no_course"));
            return;
        }

        List<String> generalNames = config.getStringList("raceGenerator.raceNamePools.general");
        List<String> stakesNames = config.getStringList("raceGenerator.raceNamePools.stakes");
        List<String> g1Names = config.getStringList("raceGenerator.raceNamePools.g1");
        Collections.shuffle(generalNames);
        Collections.shuffle(stakesNames);
        Collections.shuffle(g1Names);

        Bukkit.broadcastMessage(ChatColor.GREEN + plugin.tr("scheduler.generated_today"));

        boolean isG1Day = Math.random() < config.getDouble("raceGenerator.g1RaceChance", 0.1);
        // Only the last race of the day can be a G1 or stakes race. If the G1 pool is empty on a
        // G1 day, that race falls back to stakes, and if the stakes pool is empty too, it becomes
        // a general race.
        int mainRaceNumber = numberOfRaces - 1;

        for (int i = 0; i < numberOfRaces; i++) {
            String selectedCourse = courseNames.get(ThreadLocalRandom.current().nextInt(courseNames.size()));
            String raceName;

            RaceGrade currentGrade;

            if (i == mainRaceNumber && isG1Day && !g1Names.isEmpty()) {
                currentGrade = RaceGrade.G1;
                raceName = g1Names.remove(0);
            } else if (i == mainRaceNumber && !stakesNames.isEmpty()) {
                currentGrade = RaceGrade.STAKES;
                raceName = stakesNames.remove(0);
            } else {
                currentGrade = RaceGrade.GENERAL;
                // Once the general pool runs out, races get a translated numbered name instead, so
                // a day never runs short of names.
                raceName = generalNames.isEmpty() ? plugin.tr("scheduler.general_race_name", "number", i + 1) : generalNames.remove(0);
            }

            int horseCount = ThreadLocalRandom.current().nextInt(currentGrade.getMinHorseCount(), currentGrade.getMaxHorseCount() + 1);

            // 生成時点で既に過ぎた時刻のレースは開催済みとして扱う（起動時にまとめて開かない）
            dailySchedule.add(new ScheduledRace(currentTime, selectedCourse, (i + 1) + "R " + raceName, currentGrade, horseCount, bettingWindowSeconds, currentTrackCondition, currentTime.isBefore(LocalTime.now())));

            // The interval is inclusive, so with the defaults a 13:00 race is followed by one
            // between 13:20 and 13:30.
            long interval = ThreadLocalRandom.current().nextLong(minInterval, maxInterval + 1);
            currentTime = currentTime.plusMinutes(interval);
        }
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    /**
     * Returns false without changes if auto scheduling is already on. Settings are reloaded so the
     * first automatic race comes one current interval from now.
     */
    public boolean startAutoSchedule() {
        if (autoScheduleEnabled) return false;

        reloadSettings();
        autoScheduleEnabled = true;
        nextRaceTime = LocalDateTime.now().plusMinutes(intervalMinutes);
        return true;
    }

    /**
     * Returns false if auto scheduling is already off. Otherwise it clears the target time so
     * run() and getNextRace stop treating it as pending.
     */
    public boolean stopAutoSchedule() {
        if (!autoScheduleEnabled) return false;

        autoScheduleEnabled = false;
        nextRaceTime = null;
        return true;
    }

    public boolean isAutoScheduleEnabled() {
        return autoScheduleEnabled;
    }

    public LocalDateTime getNextRaceTime() {
        return nextRaceTime;
    }

    public int getBettingWindowSeconds() {
        return bettingWindowSeconds;
    }

    private boolean startAutomaticRace() {
        // Courses that already have an entry in getActiveRaces are skipped, so an automatic race
        // never takes a course in use.
        List<String> available = plugin.getCourseManager().getCourseNames().stream()
                .filter(name -> !raceManager.getActiveRaces().containsKey(name))
                .collect(Collectors.toList());

        if (available.isEmpty()) {
            plugin.getLogger().warning(plugin.tr("scheduler.no_course"));
            return false;
        }

        String courseName = available.get(ThreadLocalRandom.current().nextInt(available.size()));
        RaceGrade grade = pickRandomGrade();
        // Automatic races use a translated name with a random number from 1 to 100, the current
        // track condition and the global betting window, not a schedule entry.
        String raceName = plugin.tr("scheduler.general_race_name", "number", ThreadLocalRandom.current().nextInt(100) + 1);
        int horseCount = ThreadLocalRandom.current().nextInt(grade.getMinHorseCount(), grade.getMaxHorseCount() + 1);

        Course course = plugin.getCourseManager().loadCourse(courseName);
        if (course == null) return false;

        raceManager.prepareRace(course, raceName, grade, horseCount, currentTrackCondition);

        Bukkit.broadcastMessage(ChatColor.GOLD + plugin.tr("scheduler.bet_open_forced", "race", raceName, "seconds", bettingWindowSeconds));

        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.broadcastMessage(ChatColor.AQUA + plugin.tr("scheduler.bet_closed", "race", raceName));
                raceManager.startRaceCountdown(courseName);
            }
        }.runTaskLater(plugin, bettingWindowSeconds * 20L);
        return true;
    }

    private RaceGrade pickRandomGrade() {
        // The roll runs from 0 to 99, so the odds are G1 8%, G2 12%, G3 20%, STAKES 25% and
        // GENERAL 35%; a roll of 30, for example, gives G3.
        int roll = ThreadLocalRandom.current().nextInt(100);
        if (roll < 8) return RaceGrade.G1;
        if (roll < 20) return RaceGrade.G2;
        if (roll < 40) return RaceGrade.G3;
        if (roll < 65) return RaceGrade.STAKES;
        return RaceGrade.GENERAL;
    }

    /**
     * Reports only the auto schedule, as a placeholder entry with course "AUTO" and zero horses.
     * It returns null when auto scheduling is off and never looks at the daily timetable.
     */
    public ScheduledRace getNextRace() {
        if (autoScheduleEnabled && nextRaceTime != null) {
            return new ScheduledRace(nextRaceTime.toLocalTime(), "AUTO", "自動開催", RaceGrade.GENERAL, 0, bettingWindowSeconds, currentTrackCondition, false);
        }

        return null;
    }

    /**
     * Opens the first entry in list order that has not started, whatever its time, so the
     * generated timetable is used in time order. When every entry has started, it opens an
     * automatic race instead and pushes the auto timer one interval ahead, so run() does not open
     * another race right away.
     */
    public boolean startNextRaceNow() {
        for (int i = 0; i < dailySchedule.size(); i++) {
            ScheduledRace race = dailySchedule.get(i);
            if (!race.isStarted()) {
                dailySchedule.set(i, new ScheduledRace(race.time(), race.courseName(), race.raceName(), race.grade(), race.horseCount(), race.bettingWindow(), race.trackCondition(), true));

                Bukkit.broadcastMessage(ChatColor.GOLD + plugin.tr("scheduler.bet_open_forced", "race", race.raceName(), "seconds", race.bettingWindow()));

                Course course = plugin.getCourseManager().loadCourse(race.courseName());
                if (course == null) return false;

                raceManager.prepareRace(course, race.raceName(), race.grade(), race.horseCount(), race.trackCondition());

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        Bukkit.broadcastMessage(ChatColor.AQUA + plugin.tr("scheduler.bet_closed", "race", race.raceName()));
                        raceManager.startRaceCountdown(race.courseName());
                    }
                }.runTaskLater(plugin, race.bettingWindow() * 20L);

                return true;
            }
        }

        boolean started = startAutomaticRace();
        if (autoScheduleEnabled) nextRaceTime = LocalDateTime.now().plusMinutes(intervalMinutes);
        return started;
    }

    /**
     * The same config and day always give the same result, because Random is seeded from the epoch
     * day. Restarting the server on the same day therefore repeats the day's opening condition.
     */
    private TrackCondition determineInitialTrackCondition(FileConfiguration config, long epochDay) {
        String configuredDefault = config.getString("raceGenerator.trackCondition.defaultCondition", "good");
        TrackCondition defaultCondition = TrackCondition.fromInput(configuredDefault);
        if (defaultCondition == null) {
            defaultCondition = TrackCondition.GOOD;
        }

        if (trackConditionMode == TrackConditionMode.FIXED || trackConditionMode == TrackConditionMode.WEATHER) {
            return defaultCondition;
        }

        Random dayRandom = new Random(epochDay * 31L + 17L);
        double roll = dayRandom.nextDouble();

        double goodChance = clamp01(config.getDouble("raceGenerator.trackCondition.initialChance.good", 0.60));
        double slightlyHeavyChance = clamp01(config.getDouble("raceGenerator.trackCondition.initialChance.slightlyHeavy", 0.25));
        double heavyChance = clamp01(config.getDouble("raceGenerator.trackCondition.initialChance.heavy", 0.10));
        double badChance = clamp01(config.getDouble("raceGenerator.trackCondition.initialChance.bad", 0.05));

        // The weights are clamped to 0..1 and then normalised by their total. With the defaults
        // (0.60, 0.25, 0.10, 0.05) a roll of 0.7 passes GOOD's limit of 0.6 but falls under 0.85,
        // giving SLIGHTLY_HEAVY. If every weight is zero, the day uses the default condition.
        double total = goodChance + slightlyHeavyChance + heavyChance + badChance;
        if (total <= 0.0) {
            return defaultCondition;
        }

        double cursor = goodChance / total;
        if (roll < cursor) {
            return TrackCondition.GOOD;
        }

        cursor += slightlyHeavyChance / total;
        if (roll < cursor) {
            return TrackCondition.SLIGHTLY_HEAVY;
        }

        cursor += heavyChance / total;
        if (roll < cursor) {
            return TrackCondition.HEAVY;
        }

        return TrackCondition.BAD;
    }

    private void updateTrackConditionByWeather() {
        // Returns early in FIXED and REAL_DAY mode, so the condition holds all day, and also
        // returns early while no worlds are loaded.
        if (trackConditionMode != TrackConditionMode.WEATHER && trackConditionMode != TrackConditionMode.HYBRID) {
            return;
        }
        if (Bukkit.getWorlds().isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis() / 1000L;
        // Only records the time on the first sample, because there is no earlier check to measure
        // elapsed time from.
        if (lastWeatherCheckEpochSecond <= 0L) {
            lastWeatherCheckEpochSecond = now;
            return;
        }

        // Each run counts at least one second. Rain is any loaded world having a storm or thunder.
        long elapsed = Math.max(1L, now - lastWeatherCheckEpochSecond);
        lastWeatherCheckEpochSecond = now;

        boolean raining = Bukkit.getWorlds().stream().anyMatch(world -> world.hasStorm() || world.isThundering());
        if (raining) {
            continuousRainSeconds += elapsed;
            continuousClearSeconds = 0L;
        } else {
            continuousClearSeconds += elapsed;
            continuousRainSeconds = 0L;
        }

        // The counters keep growing during the cooldown, so a threshold passed during the cooldown
        // takes effect on the first run after it ends.
        if ((now - lastTrackConditionUpdateEpochSecond) < changeCooldownSeconds) {
            return;
        }

        // Rain is checked before clear weather, and at most one step is applied per call. The
        // counter is reset even when the condition is already at its limit, for example BAD
        // staying BAD.
        if (continuousRainSeconds >= rainThresholdSeconds) {
            TrackCondition worsened = worsenCondition(currentTrackCondition);
            continuousRainSeconds = 0L;
            applyTrackConditionChange(worsened, "雨天が続いたため");
            return;
        }

        if (continuousClearSeconds >= clearThresholdSeconds) {
            TrackCondition improved = improveCondition(currentTrackCondition);
            continuousClearSeconds = 0L;
            applyTrackConditionChange(improved, "晴天が続いたため");
        }
    }

    /**
     * An unchanged condition neither restarts the cooldown nor broadcasts. Races that have already
     * started keep the condition they were prepared with, and only pending entries are rewritten.
     */
    private void applyTrackConditionChange(TrackCondition nextCondition, String reason) {
        if (nextCondition == currentTrackCondition) {
            return;
        }

        currentTrackCondition = nextCondition;
        lastTrackConditionUpdateEpochSecond = System.currentTimeMillis() / 1000L;

        for (int i = 0; i < dailySchedule.size(); i++) {
            ScheduledRace race = dailySchedule.get(i);
            if (!race.isStarted()) {
                dailySchedule.set(i, new ScheduledRace(
                        race.time(),
                        race.courseName(),
                        race.raceName(),
                        race.grade(),
                        race.horseCount(),
                        race.bettingWindow(),
                        nextCondition,
                        false
                ));
            }
        }

        Bukkit.broadcastMessage(ChatColor.YELLOW + "馬場状態が " + nextCondition.getDisplayName() + " に変化しました。(" + reason + ")");
    }

    private TrackCondition worsenCondition(TrackCondition condition) {
        return switch (condition) {
            // STANDARD is treated like GOOD. BAD is the floor, so further rain leaves it as it is.
            case GOOD, STANDARD -> TrackCondition.SLIGHTLY_HEAVY;
            case SLIGHTLY_HEAVY -> TrackCondition.HEAVY;
            case HEAVY -> TrackCondition.BAD;
            case BAD -> TrackCondition.BAD;
        };
    }

    private TrackCondition improveCondition(TrackCondition condition) {
        return switch (condition) {
            case BAD -> TrackCondition.HEAVY;
            case HEAVY -> TrackCondition.SLIGHTLY_HEAVY;
            case SLIGHTLY_HEAVY -> TrackCondition.GOOD;
            // GOOD is the ceiling, and improving STANDARD moves it to GOOD.
            case GOOD, STANDARD -> TrackCondition.GOOD;
        };
    }

    private double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
