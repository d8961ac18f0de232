/*
 * Keeps the pari-mutuel betting pools for one race. The constructor seeds a simulated crowd of win
 * bets, weighting each horse by a stat score with random noise. Player win bets are kept beside
 * the crowd bets, and the two are summed whenever win odds are computed. finalizeOdds freezes the
 * win odds into finalWinOdds and sets the flag, after which every add*Bet call returns without
 * recording anything. Place, quinella, exacta, trio and trifecta each have a running pool and a
 * per-selection stake map, and their odds are the pool times the payout rate divided by the stake
 * on the selection.
 */
package com.example.horseracing;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * レースのベッティング、オッズ計算、配当計算に関するすべてのロジックを担うクラス。
 * Raceインスタンスと1対1で対応し、各Raceが自身のOddsManagerを持つ。
 */
public class OddsManager {

    /**
     * Supplies the competitor list and the course name. The constructor already reads competitors
     * from it, so the race must be filled before this object is built.
     */
    private final Race race;
    private final HorseRacingPlugin plugin;

    // AI観客の投票結果と、プレイヤーの投票結果は分けて保持する
    private final Map<UUID, Double> aiWinBets = new HashMap<>();
    /**
     * Kept apart from aiWinBets, but both maps are summed for odds and both are cleared by
     * initCrowdBets.
     */
    private final Map<UUID, Double> playerWinBets = new HashMap<>();
    
    // 確定済みのオッズ
    private final Map<UUID, Double> finalWinOdds = new HashMap<>();
    /**
     * Once true, the add*Bet methods ignore new stakes and getWinOdds returns the frozen values.
     * Nothing in this class sets it back to false.
     */
    private boolean areOddsFinalized = false;

    // 馬連
    private double quinellaBettingPool = 0.0;
    /**
     * List keys match by content and order. Quinella and trio selections are sorted first, so any
     * order of the same horses lands on one key. Exacta and trifecta keys keep their order, so A-B
     * and B-A are different bets.
     */
    private final Map<List<UUID>, Double> quinellaBets = new HashMap<>();

    // 馬単
    private double exactaBettingPool = 0.0;
    private final Map<List<UUID>, Double> exactaBets = new HashMap<>();

    // 3連複
    private double trioBettingPool = 0.0;
    private final Map<List<UUID>, Double> trioBets = new HashMap<>();
    
    // 3連単
    private double trifectaBettingPool = 0.0;
    private final Map<List<UUID>, Double> trifectaBets = new HashMap<>();

    // 複勝
    private double placeBettingPool = 0.0;
    private final Map<UUID, Double> placeBets = new HashMap<>();

    /**
     * Crowd bets are placed here, so a race with no competitors yet gets no AI stakes.
     */
    public OddsManager(Race race, HorseRacingPlugin plugin) {
        this.race = race;
        this.plugin = plugin;
        // このOddsManagerが管理するレースの出走馬リストを使って仮想投票を実行
        initCrowdBets(race.getCompetitors());
    }

    // configから控除率を取得するヘルパーメソッド
    private double getDeductionRate() {
        // デフォルトの控除率を0.8(80%)とする
        return plugin.getConfig().getDouble("odds-system.deduction-rate", 0.8);
    }
    
    /**
     * The configured value is used as the share of each pool paid back, clamped to between 0.01
     * and 1.0. For example, 0.8 returns 80%, a value of 1.5 becomes 1.0, and 0 becomes 0.01.
     */
    private double getPayoutRate() {
        return Math.max(0.01, Math.min(1.0, getDeductionRate()));
    }

    /**
     * AI観客による初期仮想投票を行う。
     * @param horses 出走馬のリスト
     */
    public void initCrowdBets(List<RacingHorse> horses) {
        // Player win bets are wiped too, so calling this again also discards players' win stakes.
        aiWinBets.clear();
        playerWinBets.clear();
        // With no horses both maps stay empty, and every horse later falls back to fixed odds.
        if (horses.isEmpty()) return;

        int bettorCount = plugin.getConfig().getInt("odds-system.virtual-bettor.count", 1000);
        double baseBet = plugin.getConfig().getDouble("odds-system.virtual-bettor.base-bet-amount", 200.0);
        double varMin = plugin.getConfig().getDouble("odds-system.virtual-bettor.bet-variance-min", 0.5);
        double varMax = plugin.getConfig().getDouble("odds-system.virtual-bettor.bet-variance-max", 3.0);

        Map<UUID, Double> performanceScores = new HashMap<>();
        double totalScore = 0;
        for (RacingHorse horse : horses) {
            double score = calculatePerformanceScore(horse);
            // Noise in the range 0.8 (inclusive) to 1.2 (exclusive) makes the crowd misjudge
            // strength. The floor of 0.01 that follows keeps every horse's weight positive, so
            // each one can still be picked.
            double perceptionNoise = ThreadLocalRandom.current().nextDouble(0.8, 1.2);
            score *= perceptionNoise;
            score = Math.max(0.01, score);
            performanceScores.put(horse.getHorseUUID(), score);
            totalScore += score;
        }

        // Each virtual bettor picks one horse with probability score/totalScore and stakes baseBet
        // times a variance factor. varMin must be below varMax or nextDouble throws. With the
        // defaults the mean factor is 1.75, so 1000 bettors put about 350,000 into the market.
        for (int i = 0; i < bettorCount; i++) {
            UUID selectedHorse = pickHorseByWeightedRandom(horses, performanceScores, totalScore);
            double variance = ThreadLocalRandom.current().nextDouble(varMin, varMax);
            double betAmount = baseBet * variance;
            aiWinBets.merge(selectedHorse, betAmount, Double::sum);
        }
        double totalAiBet = aiWinBets.values().stream().mapToDouble(Double::doubleValue).sum();
        plugin.debugLog("AI観客 " + bettorCount + " 人による投票完了。市場規模: " + plugin.getEconomyManager().format(totalAiBet));
    }

    /**
     * レース前のベッティングを完了し、単勝のオッズを確定させる。
     */
    public void finalizeOdds() {
        // Odds are taken from the bets present at this moment. A horse added afterwards is missing
        // from finalWinOdds and reads as 1.1.
        this.areOddsFinalized = true;
        // 全出走馬の単勝オッズを計算して確定
        for (RacingHorse horse : race.getCompetitors()) {
            finalWinOdds.put(horse.getHorseUUID(), calculateCurrentWinOdds(horse));
        }
        Bukkit.broadcastMessage(ChatColor.YELLOW + race.getCourse().getCourseName() + " のベット受付を締め切りました。オッズが確定しました。");
    }
    
    public double getFinalWinOdds(RacingHorse horse) {
        // 1.1 matches the minimum odds used elsewhere for horses without a frozen value.
        return finalWinOdds.getOrDefault(horse.getHorseUUID(), 1.1);
    }

    public boolean isOddsFinalized() {
        return this.areOddsFinalized;
    }
    
    /**
     * 現在の投票状況に基づき、リアルタイムで単勝オッズを計算する。
     * プレイヤーの投票を考慮に入れる。
     */
    private double calculateCurrentWinOdds(RacingHorse horse) {
        UUID horseUuid = horse.getHorseUUID();
        double aiBet = aiWinBets.getOrDefault(horseUuid, 0.0);
        double playerBet = playerWinBets.getOrDefault(horseUuid, 0.0);
        double horseTotalBet = aiBet + playerBet;

        // A horse with no stake at all would divide by zero, so it gets stat-based fixed odds
        // instead.
        if (horseTotalBet <= 0) {
            return calculateFixedOdds(horse);
        }
        double totalAiBet = aiWinBets.values().stream().mapToDouble(Double::doubleValue).sum();
        double totalPlayerBet = playerWinBets.values().stream().mapToDouble(Double::doubleValue).sum();
        double allTotalBet = totalAiBet + totalPlayerBet;

        // Example: a 350,000 total at a 0.8 rate with 35,000 on this horse gives 8.0. A heavy
        // favourite at 280,000 of 300,000 gives 0.93, which is then raised to 1.1.
        double odds = (allTotalBet * getPayoutRate()) / horseTotalBet;

        double MAX_ODDS = 999.9;
        double MIN_ODDS = 1.1;
        // The value is floored to one decimal, not rounded, so 8.09 shows as 8.0.
        double floored = Math.floor(odds * 10.0) / 10.0;
        return Math.max(MIN_ODDS, Math.min(MAX_ODDS, floored));
    }

    /**
     * プレイヤーの単勝投票をOddsManagerに追加する。
     */
    public void addWinBet(RacingHorse horse, double amount) {
        // A null horse or a non-positive amount is silently ignored.
        if (areOddsFinalized || horse == null || amount <= 0) return;
        UUID horseUUID = horse.getHorseUUID();
        playerWinBets.merge(horseUUID, amount, Double::sum);
    }
    
    public void addPlaceBet(UUID horseUUID, double amount) {
        if (areOddsFinalized || amount <= 0) return;
        placeBettingPool += amount;
        placeBets.merge(horseUUID, amount, Double::sum);
    }

    public void addQuinellaBet(List<UUID> selection, double amount) {
        if (areOddsFinalized || amount <= 0) return;
        // The caller's list is sorted in place, since it becomes the map key. UUID's compareTo
        // defines the order.
        Collections.sort(selection); // ソートして組み合わせのキーを正規化
        quinellaBettingPool += amount;
        quinellaBets.merge(selection, amount, Double::sum);
    }

    public void addExactaBet(List<UUID> selection, double amount) {
        // Only pairs are accepted, and the order is kept, so the first element is the horse picked
        // to win.
        if (areOddsFinalized || selection.size() != 2 || amount <= 0) return;
        // 馬単はソートしない
        exactaBettingPool += amount;
        exactaBets.merge(selection, amount, Double::sum);
    }

    public void addTrioBet(List<UUID> selection, double amount) {
        if (areOddsFinalized || selection.size() != 3 || amount <= 0) return;
        Collections.sort(selection); // 3連複はソート
        trioBettingPool += amount;
        trioBets.merge(selection, amount, Double::sum);
    }

    public void addTrifectaBet(List<UUID> selection, double amount) {
        if (areOddsFinalized || selection.size() != 3 || amount <= 0) return;
        // 3連単はソートしない
        trifectaBettingPool += amount;
        trifectaBets.merge(selection, amount, Double::sum);
    }

    // --- 各種オッズ・配当の計算メソッド ---

    public double getWinOdds(RacingHorse horse) {
        // Before finalizing, the odds move with every new bet. After finalizing they are fixed.
        return areOddsFinalized ? getFinalWinOdds(horse) : calculateCurrentWinOdds(horse);
    }

    public double getQuinellaOdds(List<UUID> selection) {
        Collections.sort(selection);
        double amountOnThisCombination = quinellaBets.getOrDefault(selection, 0.0);
        // A combination nobody backed reports 0.0 rather than infinite odds. Example: a 10,000
        // pool at a 0.8 rate with 500 on the pair gives 16.0.
        if (amountOnThisCombination == 0) return 0.0;
        double payoutPool = quinellaBettingPool * getPayoutRate();
        double odds = payoutPool / amountOnThisCombination;
        return Math.floor(odds * 10.0) / 10.0;
    }

    public double getExactaOdds(List<UUID> selection) {
        double amountOnThisCombination = exactaBets.getOrDefault(selection, 0.0);
        if (amountOnThisCombination == 0) return 0.0;
        double payoutPool = exactaBettingPool * getPayoutRate();
        double odds = payoutPool / amountOnThisCombination;
        return Math.floor(odds * 10.0) / 10.0;
    }

    public double getTrioOdds(List<UUID> selection) {
        Collections.sort(selection);
        double amountOnThisCombination = trioBets.getOrDefault(selection, 0.0);
        if (amountOnThisCombination == 0) return 0.0;
        double payoutPool = trioBettingPool * getPayoutRate();
        double odds = payoutPool / amountOnThisCombination;
        return Math.floor(odds * 10.0) / 10.0;
    }

    public double getTrifectaOdds(List<UUID> selection) {
        double amountOnThisCombination = trifectaBets.getOrDefault(selection, 0.0);
        if (amountOnThisCombination == 0) return 0.0;
        double payoutPool = trifectaBettingPool * getPayoutRate();
        double odds = payoutPool / amountOnThisCombination;
        // Unlike the other bet types, this value is not floored to one decimal.
        return odds; // 3連単はそのまま返す
    }

    public double getPlacePayoutRate(List<UUID> winningHorses) {
        // The whole place pool is shared by every stake on any of the winning horses, and the
        // result is a payout per unit staked.
        if (placeBettingPool == 0 || winningHorses.isEmpty()) return 0.0;
        
        double totalWinningBets = 0.0;
        for (UUID winnerUUID : winningHorses) {
            totalWinningBets += placeBets.getOrDefault(winnerUUID, 0.0);
        }

        if (totalWinningBets == 0) return 0.0; // 的中者なし

        // Example: a 10,000 pool at a 0.8 rate with 2,000 on each of two placed horses gives 8,000
        // / 4,000 = 2.0.
        double payoutPool = placeBettingPool * getPayoutRate();
        return payoutPool / totalWinningBets;
    }


    // --- ヘルパーメソッド ---

    /**
     * 能力スコアに基づいてランダムに馬を1頭選ぶ。
     */
    private UUID pickHorseByWeightedRandom(List<RacingHorse> horses, Map<UUID, Double> scores, double totalScore) {
        if (horses.isEmpty()) return new UUID(0, 0);
        // Roulette-wheel pick: draw a value in [0, total) and walk the cumulative scores. With
        // scores 60, 30 and 10, a draw of 75 passes 60 and stops at 90, so it picks the second
        // horse. The 0.0001 floor keeps the range non-zero.
        double randomValue = ThreadLocalRandom.current().nextDouble() * Math.max(totalScore, 0.0001);
        double currentSum = 0;
        for (RacingHorse horse : horses) {
            currentSum += scores.getOrDefault(horse.getHorseUUID(), 0.0);
            if (currentSum >= randomValue) {
                return horse.getHorseUUID();
            }
        }
        // Reached only if rounding leaves the running sum below the draw.
        return horses.get(0).getHorseUUID(); // フォールバック
    }

    /**
     * 投票がゼロの場合のフォールバックとして、能力値に基づいた固定オッズを計算する。
     */
    private double calculateFixedOdds(RacingHorse horse) {
        double score = calculatePerformanceScore(horse);
        // Stronger horses get shorter odds. A score of 50 gives 2.0, a score below 1 is treated as
        // 1 and gives 100.0, and very high scores end up at the 1.1 floor.
        double odds = 100.0 / Math.max(1, score);

        double MAX_ODDS = 999.9;
        double MIN_ODDS = 1.1;
        double floored = Math.floor(odds * 10.0) / 10.0;
        return Math.max(MIN_ODDS, Math.min(MAX_ODDS, floored));
    }

    /**
     * 馬の能力値から総合的な強さのスコアを計算する。
     */
    private double calculatePerformanceScore(RacingHorse horse) {
        // Weighted sum of stats in which top speed counts most and stamina least per unit. It is
        // used both for crowd weighting and for fixed odds.
        double score = 0;
        score += horse.getTopSpeed() * 100.0;
        score += horse.getMaxStamina() * 0.05;
        score += horse.getGuts() * 20.0;
        score += horse.getStartDash() * 10.0;
        return score;
    }
}
