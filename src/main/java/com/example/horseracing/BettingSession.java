/*
 * Holds one player's bet in progress for a race: the bet type, the amount, the page, the mode, the
 * horses picked per finishing rank or for a box, and the slip of bets built so far. Each
 * add*ToSlip method expands the current picks into horse orderings through the shared recursive
 * generatePermutations. It then adds each new ordering to the slip as a BettingSlipItem with a
 * base amount and clears the picks, so picks must be made again before the next call. The slip
 * itself stays until clearSlip is called.
 */
package com.example.horseracing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class BettingSession {

    private final Race race;

    public enum BetType { WIN, PLACE, QUINELLA, EXACTA, TRIO, TRIFECTA }
    private BetType betType; // 馬券種
    /**
     * Starts at 100 and the setter never lets it go below 0.
     */
    private int betAmount;   // 賭け金
    private int currentPage = 1;
    public enum BetMode { NORMAL, BOX, FORMATION }
    private BetMode betMode = BetMode.NORMAL;
    private RacingHorse axisHorse; // フォーメーションの軸
    /**
     * Picks keyed by finishing rank (1, 2, 3); each list is created when toggleFormationSelection
     * first touches that rank.
     */
    private final Map<Integer, List<RacingHorse>> formationSelections = new HashMap<>();
    private final List<RacingHorse> boxSelections = new ArrayList<>(); // ボックスの選択馬
    private final List<BettingSlipItem> bettingSlip = new ArrayList<>(); // 買い目リスト

    public BettingSession(Race race) {
        this.race = race;
        this.betType = null; // ← 初期状態なのでnullに
        this.betAmount = 100;
    }
    public Race getRace() {
        return race;
    }

    public BetType getBetType() { return betType; }
    public void setBetType(BetType betType) { this.betType = betType; }

    public int getBetAmount() { return betAmount; }
    /**
     * Negative amounts are clamped, e.g. -50 becomes 0.
     */
    public void setBetAmount(int betAmount) { this.betAmount = Math.max(0, betAmount); }

    public int getCurrentPage() { return currentPage; }
    public void setCurrentPage(int page) { this.currentPage = page; }
    
    public BetMode getBetMode() { return betMode; }
    public void setBetMode(BetMode mode) { this.betMode = mode; }

    public RacingHorse getAxisHorse() { return axisHorse; }
    public void setAxisHorse(RacingHorse axisHorse) { this.axisHorse = axisHorse; }

    public Map<Integer, List<RacingHorse>> getFormationSelections() { return formationSelections; }
    public List<RacingHorse> getBoxSelections() { return boxSelections; }

    /**
     * フォーメーション形式の馬の選択を切り替える
     * @param rank 着順 (1, 2, 3)
     * @param horse 選択/解除する馬
     */
    public void toggleFormationSelection(int rank, RacingHorse horse) {
        // Calling twice with the same horse adds it and then removes it; contains and remove rely
        // on RacingHorse equality.
        formationSelections.computeIfAbsent(rank, k -> new ArrayList<>());
        List<RacingHorse> selectedHorsesForRank = formationSelections.get(rank);
        if (selectedHorsesForRank.contains(horse)) {
            selectedHorsesForRank.remove(horse);
        } else {
            selectedHorsesForRank.add(horse);
        }
    }

    /**
     * ボックス形式の馬の選択を切り替える
     * @param horse 選択/解除する馬
     */
    public void toggleBoxSelection(RacingHorse horse) {
        if (boxSelections.contains(horse)) {
            boxSelections.remove(horse);
        } else {
            boxSelections.add(horse);
        }
    }

    /**
     * 全ての選択状態をリセットする
     */
    public void clearAllSelections() {
        formationSelections.clear();
        boxSelections.clear();
        axisHorse = null;
    }

    /**
     * 現在のフォーメーション選択から3連単の買い目をすべて生成し、リストに追加する
     * @param baseAmount 1点あたりの基本賭け金
     */
    public void addFormationSelectionsToSlip(int baseAmount) {
        // All three ranks need at least one pick; otherwise nothing is added and the picks are
        // kept.
        if (!formationSelections.containsKey(1) || !formationSelections.containsKey(2) || !formationSelections.containsKey(3) ||
            formationSelections.get(1).isEmpty() || formationSelections.get(2).isEmpty() || formationSelections.get(3).isEmpty()) {
            return; // 選択が不十分な場合は何もしない
        }

        // 各着順の選択リストを取得
        List<List<RacingHorse>> selectionsByRank = new ArrayList<>();
        selectionsByRank.add(formationSelections.get(1));
        selectionsByRank.add(formationSelections.get(2));
        selectionsByRank.add(formationSelections.get(3));

        // 全ての組み合わせを生成 (ベーシックな方法)
        List<List<RacingHorse>> generatedCombinations = new ArrayList<>();
        generatePermutations(selectionsByRank, generatedCombinations, new ArrayList<>(), 0);

        // 生成された組み合わせをBettingSlipItemに変換してリストに追加
        for (List<RacingHorse> combo : generatedCombinations) {
            List<UUID> uuidCombo = combo.stream().map(RacingHorse::getHorseUUID).collect(Collectors.toList());
            // 重複チェック
            if (bettingSlip.stream().noneMatch(item -> item.horseUUIDs().equals(uuidCombo))) {
                bettingSlip.add(new BettingSlipItem(uuidCombo, baseAmount));
            }
        }
        
        // 処理後は選択をクリア
        clearAllSelections();
    }

    /**
     * 組み合わせを再帰的に生成するヘルパーメソッド
     */
    private void generatePermutations(List<List<RacingHorse>> lists, List<List<RacingHorse>> result, List<RacingHorse> current, int rankIndex) {
        // At full depth current holds one horse per rank; orderings that reuse a horse are
        // dropped, e.g. picks {A, B}, {A}, {C} yield only [B, A, C].
        if (rankIndex == lists.size()) {
            // 同じ馬が複数の着順に選ばれていないかチェック
            Set<RacingHorse> uniqueHorses = new HashSet<>(current);
            if(uniqueHorses.size() == current.size()) {
                 result.add(new ArrayList<>(current));
            }
            return;
        }
        for (RacingHorse horse : lists.get(rankIndex)) {
            current.add(horse);
            generatePermutations(lists, result, current, rankIndex + 1);
            // Removing the last horse backtracks, so current can be reused for the next horse at
            // this rank.
            current.remove(current.size() - 1);
        }
    }
    
    /**
     * ボックス（軸1頭流しでは相手）の選択馬から size 頭の組み合わせ（順不同）をすべて生成し、軸馬を先頭に付けてリストに追加する
     * @param size 組み合わせる頭数（軸馬を除く）
     * @param baseAmount 1点あたりの基本賭け金
     */
    public void addBoxSelectionsToSlip(int size, int baseAmount) {
        List<List<RacingHorse>> generatedCombinations = new ArrayList<>();
        // nCopies uses the same box list for every position, so this yields every ordering of size
        // distinct box horses; e.g. three horses with size 2 give 6 orderings.
        generatePermutations(Collections.nCopies(size, boxSelections), generatedCombinations, new ArrayList<>(), 0);

        for (List<RacingHorse> combo : generatedCombinations) {
            List<UUID> uuidCombo = combo.stream().map(RacingHorse::getHorseUUID).collect(Collectors.toList());
            // The axis horse, if set, is put first, so each item then holds size + 1 horses.
            if (axisHorse != null) uuidCombo.add(0, axisHorse.getHorseUUID());
            // 順不同の重複チェック（並べ替えただけの組み合わせは1点にまとめる）
            if (bettingSlip.stream().noneMatch(item -> new HashSet<>(item.horseUUIDs()).equals(new HashSet<>(uuidCombo)))) {
                bettingSlip.add(new BettingSlipItem(uuidCombo, baseAmount));
            }
        }
        clearAllSelections();
    }

    /**
     * Items are immutable records, so the amount is changed by replacing the item at the same
     * index; an index outside the slip is ignored.
     */
    public void updateSlipItemAmount(int index, int newAmount) {
        if (index >= 0 && index < bettingSlip.size()) {
            BettingSlipItem oldItem = bettingSlip.get(index);
            bettingSlip.set(index, new BettingSlipItem(oldItem.horseUUIDs(), newAmount));
        }
    }
    
    public void clearSlip() {
        bettingSlip.clear();
    }

    public List<BettingSlipItem> getBettingSlip() { return bettingSlip; }
    public void addExactaSelectionsToSlip(int baseAmount) {
        // Works like the formation path but uses only ranks 1 and 2; any rank 3 picks are ignored
        // and then cleared with the rest.
        if (!formationSelections.containsKey(1) || !formationSelections.containsKey(2) ||
            formationSelections.get(1).isEmpty() || formationSelections.get(2).isEmpty()) {
            return; // 選択が不十分な場合は何もしない
        }

        // 各着順の選択リストを取得
        List<List<RacingHorse>> selectionsByRank = new ArrayList<>();
        selectionsByRank.add(formationSelections.get(1)); // 1着
        selectionsByRank.add(formationSelections.get(2)); // 2着

        // 全ての組み合わせを生成
        List<List<RacingHorse>> generatedCombinations = new ArrayList<>();
        generatePermutations(selectionsByRank, generatedCombinations, new ArrayList<>(), 0);

        // 生成された組み合わせをBettingSlipItemに変換してリストに追加
        for (List<RacingHorse> combo : generatedCombinations) {
            List<UUID> uuidCombo = combo.stream().map(RacingHorse::getHorseUUID).collect(Collectors.toList());
            // 重複チェック
            if (bettingSlip.stream().noneMatch(item -> item.horseUUIDs().equals(uuidCombo))) {
                bettingSlip.add(new BettingSlipItem(uuidCombo, baseAmount));
            }
        }
        clearAllSelections();
    }
}
