/*
 * Static debug output for the horses' path-choice AI. init must run first to store the plugin
 * logger and the plugin's map of players watching horses. Each log method returns early unless the
 * horse is number 1 with a logger set, or some player is watching it. output then writes to the
 * console for horse number 1 and sends grey chat lines to each online watcher of that horse.
 */
package com.example.horseracing;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * レース中のAI思考プロセスをデバッグ用にログ出力するための専用クラス。
 * config.yml でのオン/オフ管理はせず、常時動作する。
 */
public class RaceLogger {

    private static Logger logger;
    /**
     * The key is the watching player's UUID and the value is the horse's UUID, so several players
     * can watch the same horse.
     */
    private static Map<UUID, UUID> aiDebuggers; // /race debug ai の観察者（プレイヤー -> 馬）
    private static final int DEBUG_HORSE_NUMBER = 1; // デバッグ対象の馬番

    /**
     * Loggerを初期化する。
     * @param plugin メインプラグインクラス
     */
    public static void init(Plugin plugin) {
        logger = plugin.getLogger();
        // The plugin passed in must be a HorseRacingPlugin, or this cast throws.
        aiDebuggers = ((HorseRacingPlugin) plugin).getAiDebuggers();
    }

    /**
     * その馬を観察中のプレイヤーがいるかどうか。
     */
    private static boolean isWatched(RacingHorse horse) {
        // containsValue scans every entry, since horses are stored as values.
        return aiDebuggers != null && aiDebuggers.containsValue(horse.getHorseUUID());
    }

    /**
     * 馬番1はコンソールへ、観察中のプレイヤーにはチャットへ出力する。
     */
    private static void output(RacingHorse horse, String message) {
        if (horse.getHorseNumber() == DEBUG_HORSE_NUMBER && logger != null) {
            logger.info(message);
        }
        for (Map.Entry<UUID, UUID> entry : aiDebuggers.entrySet()) {
            // Bukkit.getPlayer returns null for offline players, so they are skipped.
            Player watcher = entry.getValue().equals(horse.getHorseUUID()) ? Bukkit.getPlayer(entry.getKey()) : null;
            if (watcher != null) {
                watcher.sendMessage(ChatColor.GRAY + message);
            }
        }
    }

    /**
     * 馬のパス選択プロセスをログに出力する。
     * @param horse 対象の馬
     * @param scoreLeft 左のスコア
     * @param scoreStraight 直進のスコア
     * @param scoreRight 右のスコア
     */
    public static void logThoughtProcess(RacingHorse horse, double scoreLeft, double scoreStraight, double scoreRight) {
        if ((horse.getHorseNumber() != DEBUG_HORSE_NUMBER || logger == null) && !isWatched(horse)) {
            return;
        }

        // On ties straight wins, and left beats right because right needs a strictly higher score.
        // For example, 5/5/3 picks STRAIGHT and 6/4/6 picks LEFT.
        String decision = "STRAIGHT"; // デフォルトは直進
        double maxScore = scoreStraight;

        if (scoreLeft > maxScore) {
            decision = "LEFT";
            maxScore = scoreLeft;
        }
        if (scoreRight > maxScore) {
            decision = "RIGHT";
        }

        String message = String.format("[AI 馬番%d 思考] スコア: [左: %.1f, 直進: %.1f, 右: %.1f] -> 選択: %s",
                horse.getHorseNumber(), scoreLeft, scoreStraight, scoreRight, decision);
        output(horse, message);
    }

    /**
     * 馬の行動（移動）をログに出力する。
     * @param horse 対象の馬
     * @param pathIndex 目標とするパスのインデックス
     * @param finalTargetPoint 最終的な目標ブロック座標
     */
    public static void logAction(RacingHorse horse, int pathIndex, Location finalTargetPoint) {
        if ((horse.getHorseNumber() != DEBUG_HORSE_NUMBER || logger == null) && !isWatched(horse)) {
            return;
        }

        String message = String.format("[AI 馬番%d 動作] 状態: RACING, PathIdx: %d, 目標座標: (%.1f, %.1f, %.1f)",
                horse.getHorseNumber(), pathIndex, finalTargetPoint.getX(), finalTargetPoint.getY(), finalTargetPoint.getZ());
        output(horse, message);
    }
    
    /**
     * コーナーを検知したことをログに出力する。
     * @param horse 対象の馬
     * @param isCornering 現在コーナリング中かどうか
     */
    public static void logCornerStatus(RacingHorse horse, boolean isCornering) {
        if ((horse.getHorseNumber() != DEBUG_HORSE_NUMBER || logger == null) && !isWatched(horse)) {
            return;
        }
        
        // Only entering a corner is logged. A false value produces no output.
        if (isCornering) {
            String message = String.format("[AI 馬番%d 状況] コーナーを検知！ 内側へのボーナス発生中。", horse.getHorseNumber());
            output(horse, message);
        }
    }
}
