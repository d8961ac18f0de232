/*
 * Holds one race's course, grade, name, track condition, lifecycle state, entrant list and finish
 * order. The odds manager is created separately through initializeOddsManager and reads the
 * competitor list when it is built, so entrants should be added first. Finishes are appended as
 * they are recorded, and each one's rank is its position in that list.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * レース1回の進行状態や、そのレースにエントリーした馬のリスト（名簿）を管理するクラス。
 * オッズ計算ロジックはOddsManagerに委譲される。
 */
public class Race {
    private final Course course;
    private final RaceGrade grade;
    private final String raceName;

    private RaceState state;
    /**
     * Each single call is synchronized, but iterating the list returned by getResults still needs
     * a lock on it, as the Collections contract requires.
     */
    private final List<RaceResult> results = Collections.synchronizedList(new ArrayList<>());
    private long startTime;
    private final List<RacingHorse> competitors = new ArrayList<>();
    
    private OddsManager oddsManager;
    private final TrackCondition trackCondition;

    /**
     * Returns the live list, not a copy, so callers' changes affect the race directly.
     */
    public List<RacingHorse> getCompetitors() {
        return competitors;
    }
    
    public void addCompetitor(RacingHorse competitor) {
        this.competitors.add(competitor);
    }

    public enum RaceState {
        WAITING,      // 待機中（プレイヤー募集中）
        STANDBY,      // 待機中（ベット可能）
        COUNTDOWN,    // スタートカウント中
        RUNNING,      // レース中
        FINISHED      // レース結果確定
    }

    public Race(Course course, String raceName, RaceGrade grade, TrackCondition trackCondition) {
        this.course = course;
        this.grade = grade;
        this.raceName = raceName;
        // A null condition falls back to STANDARD.
        this.trackCondition = trackCondition != null ? trackCondition : TrackCondition.STANDARD;
        this.state = RaceState.WAITING;
    }

    public String getRaceName() { return this.raceName; }
    public RaceGrade getGrade() { return grade; }
    public TrackCondition getTrackCondition() { return this.trackCondition; }
    
    public void initializeOddsManager(HorseRacingPlugin plugin) {
        // Replaces any earlier manager, discarding all of its bets.
        this.oddsManager = new OddsManager(this, plugin);
    }
    
    public OddsManager getOddsManager() { 
        return this.oddsManager; 
    }
    public Course getCourse() { return course; }
    public RaceState getState() { return state; }

    public void setState(RaceState state) {
        this.state = state;
    }

    public void recordFinish(UUID horseUUID, long finishTime) {
        // The rank is the arrival order: the first call gets rank 1 and the third gets rank 3. The
        // same horse recorded twice gets two ranks.
        int rank = results.size() + 1;
        RaceResult result = new RaceResult(horseUUID, rank, finishTime);
        results.add(result);
    }
    
    public List<RaceResult> getResults() {
        return results;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns null when nobody has finished yet.
     */
    public RaceResult getLastResult() {
        if (results.isEmpty()) {
            return null;
        }
        return results.get(results.size() - 1);
    }

    private boolean isFinishTimerStarted = false;

    public boolean isFinishTimerStarted() { return isFinishTimerStarted; }
    public void setFinishTimerStarted(boolean finishTimerStarted) { isFinishTimerStarted = finishTimerStarted; }


    /**
     * Linear search that returns null when the UUID is not entered.
     */
    public RacingHorse getHorseByUUID(UUID horseUUID) {
        for (RacingHorse horse : this.competitors) {
            if (horse.getHorseUUID().equals(horseUUID)) {
                return horse;
            }
        }
        return null;
    }
}
