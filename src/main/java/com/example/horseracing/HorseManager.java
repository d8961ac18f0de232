/*
 * Keeps every racing horse in memory keyed by horse ID, creates new horses with random stats, and
 * saves them to horses.yml in the plugin folder. Construction loads the file and tops up the CPU
 * pool. When the save interval is positive, it also schedules a repeating task that retires and
 * refills CPU horses before writing the file. Player queries filter and sort the same map, and
 * createHorse checks the server-wide and per-player limits, read from config on each call.
 */
package com.example.horseracing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * 全ての馬の資源を管理する頭脳だよ〜たぬ♪
 * YAMLファイルへの永続化（保存・読み込み）と、新しい馬の生成もここでやるたぬ！
 */
public class HorseManager {

    private final HorseRacingPlugin plugin;
    /**
     * This map is the single source of truth for horses, and saving writes exactly its contents,
     * so a horse removed here drops out of the file on the next save.
     */
    private final Map<UUID, RacingHorse> allHorses = new HashMap<>();
    private final File horsesFile;

    public HorseManager(HorseRacingPlugin plugin) {
        this.plugin = plugin;
        // The order below matters: loadHorses clears the map, so the CPU top-up must come after it
        // or the new horses would be wiped.
        this.horsesFile = new File(plugin.getDataFolder(), "horses.yml");
        
        // 起動時にデータを読み込む
        loadHorses();
        
        // 起動時の初期メンテナンス：不足した馬をすぐ補充してあげるたぬ♪
        maintenanceCpuHorses();

        // 定期的にデータをディスクに保存 (configの秒数 * 20 = tick数)
        int saveIntervalSec = plugin.getConfig().getInt("horse-data.save-interval", 300);
        // A value of 0 or less turns off periodic saving. Otherwise seconds convert at 20 ticks
        // each, so the default of 300 gives 6000 ticks for both the first delay and the period.
        if (saveIntervalSec > 0) {
            long intervalTicks = saveIntervalSec * 20L;
            new BukkitRunnable() {
                @Override
                public void run() {
                    // 保存の際にも定期的に役割を終えた馬をチェックして、プールを維持するたぬ！
                    maintenanceCpuHorses();
                    // Maintenance runs first, so retired CPU horses are not written and the newly
                    // refilled ones are.
                    saveHorses();
                }
            }.runTaskTimer(plugin, intervalTicks, intervalTicks);
        }
    }

    /**
     * 新しくレースを走る馬を登録するたぬ♪
     * 上限に達している場合は null を返すたぬ！
     */
    public RacingHorse createHorse(UUID ownerId, String name) {
        // 1. 鯖全体の総数上限チェック
        int totalLimit = plugin.getConfig().getInt("horse-data.limits.server-total-limit", 1000);
        // The total counts every horse, owned or not, so once it is reached even CPU refills get
        // null.
        if (allHorses.size() >= totalLimit) return null;

        // 2. プレイヤーの所持頭数チェック
        if (ownerId != null) {
            // This check is skipped for a null owner, so ownerless horses are bounded only by the
            // server total.
            int playerLimit = plugin.getConfig().getInt("horse-data.limits.player-max-horses", 5);
            if (getPlayerHorses(ownerId).size() >= playerLimit) {
                return null;
            }
        }

        // A null or empty name falls back to a generated one.
        String finalName = (name != null && !name.isEmpty()) ? name : NameGenerator.generate();

        // ランダムな脚質と性格、詳細ステータスを振り分け
        RunningStyle style = RunningStyle.values()[ThreadLocalRandom.current().nextInt(RunningStyle.values().length)];
        // Style and temperament are each picked uniformly from all of their enum constants.
        Temperament temper = Temperament.values()[ThreadLocalRandom.current().nextInt(Temperament.values().length)];

        // Lower bounds are inclusive and upper bounds exclusive, so preferred distance falls
        // between 1200 and 2500. Age starts at 3, generation at 1, and experience, races and wins
        // at zero.
        RacingHorse horse = new RacingHorse(
                UUID.randomUUID(),
                ownerId,
                finalName,
                3, // 3歳デビュー
                1, // 1代目
                ThreadLocalRandom.current().nextDouble(0.75, 0.90), // topSpeed
                ThreadLocalRandom.current().nextDouble(0.002, 0.004), // acceleration
                ThreadLocalRandom.current().nextDouble(800, 1200), // stamina
                ThreadLocalRandom.current().nextDouble(0.4, 0.8), // guts
                style, // runningStyle
                ThreadLocalRandom.current().nextDouble(0.8, 1.2), // intelligence
                temper, // temperament
                ThreadLocalRandom.current().nextDouble(0.8, 1.2), // power
                ThreadLocalRandom.current().nextDouble(0.8, 1.2), // cornering
                ThreadLocalRandom.current().nextInt(1200, 2501), // preferredDist
                ThreadLocalRandom.current().nextDouble(0.9, 1.1), // startDash
                0L,
                0,
                0
        );

        allHorses.put(horse.getHorseId(), horse);
        return horse;
    }

    /**
     * 馬プールのメンテナンスと補充を行うたぬ〜♪
     * 1. 寿命（出走数制限）を迎えた馬を削除するたぬ！
     * 2. 設定された数に満たない場合、不足分を新しく生成するたぬ！
     */
    public void maintenanceCpuHorses() {
        // The retirement threshold and pool size are read from config on every call, so a change
        // applies at the next run.
        int retireRaces = plugin.getConfig().getInt("horse-data.limits.cpu-retire-races", 30);
        
        // 1. 役割を終えた馬を削除
        List<UUID> toRemove = new ArrayList<>();
        for (Map.Entry<UUID, RacingHorse> entry : allHorses.entrySet()) {
            RacingHorse h = entry.getValue();
            if (h.isCpuHorse() && h.getTotalRaces() >= retireRaces) {
                toRemove.add(entry.getKey());
            }
        }
        // IDs are gathered first and removed afterwards so that the map is not changed while its
        // entry set is being iterated.
        for (UUID id : toRemove) {
            allHorses.remove(id);
        }

        // 2. プールの補充 (初期投入数が少ない時も含めて一気に補充)
        int cpuPoolSize = plugin.getConfig().getInt("horse-data.limits.cpu-horse-pool-size", 30);
        long currentCpuCount = allHorses.values().stream().filter(RacingHorse::isCpuHorse).count();
        // For example, a pool size of 30 with 12 CPU horses left after retirement creates 18 new
        // horses. It stops early if createHorse returns null at the server limit.
        while (currentCpuCount < cpuPoolSize) {
            RacingHorse horse = createHorse(null, null);
            if (horse == null) break; // 全鯖上限に達した場合など
            currentCpuCount++;
        }
    }

    /**
     * 特定プレイヤーの馬リストを取得するたぬ！
     */
    public List<RacingHorse> getPlayerHorses(UUID playerId) {
        // Horses are sorted by name, ignoring case, and getPlayerHorseByIndex counts along this
        // order, so indices shift when horses are added, removed or renamed.
        return allHorses.values().stream()
                .filter(h -> playerId.equals(h.getOwnerId()))
                .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
                .collect(Collectors.toList());
    }

    /**
     * 馬をID指定で取得するたぬ〜！
     */
    public RacingHorse getHorse(UUID horseId) {
        return allHorses.get(horseId);
    }

    /**
     * CPU馬の中からランダムにN頭選ぶたぬ〜♪
     */
    public List<RacingHorse> pickRandomCpuHorses(int count) {
        // Shuffles a new list of CPU horses and keeps the first count of them; if fewer exist, all
        // of them are returned in random order.
        List<RacingHorse> list = allHorses.values().stream()
                .filter(RacingHorse::isCpuHorse)
                .collect(Collectors.toList());
        Collections.shuffle(list);
        return list.stream().limit(count).collect(Collectors.toList());
    }

    /**
     * インデックス指定（1始まり）で自分の馬を取得するたぬ♪
     */
    public RacingHorse getPlayerHorseByIndex(UUID playerId, int index) {
        List<RacingHorse> horses = getPlayerHorses(playerId);
        // For example, with three horses, index 1 returns the first in name order, and 0 or 4
        // returns null.
        if (index < 1 || index > horses.size()) return null;
        return horses.get(index - 1);
    }

    /**
     * 馬を引退（リリース）させるたぬ〜！
     */
    public boolean retireHorse(UUID playerId, UUID horseId) {
        RacingHorse horse = allHorses.get(horseId);
        // Fails for unknown IDs, for horses with no owner and for horses owned by someone else,
        // and nothing is removed in those cases.
        if (horse == null || horse.getOwnerId() == null || !horse.getOwnerId().equals(playerId)) {
            return false;
        }
        allHorses.remove(horseId);
        return true;
    }

    /**
     * 全データをYAMLへ保存するたぬ！
     */
    public void saveHorses() {
        // A new empty configuration is built each time, so the file is replaced with the current
        // map rather than merged with it.
        FileConfiguration config = new YamlConfiguration();
        for (RacingHorse h : allHorses.values()) {
            String path = "horses." + h.getHorseId();
            config.set(path + ".name", h.getRegisteredName());
            // Setting null removes the key, and a missing key loads back as a null owner.
            config.set(path + ".owner", h.getOwnerId() == null ? null : h.getOwnerId().toString());
            config.set(path + ".age", h.getAge());
            config.set(path + ".generation", h.getGeneration());
            config.set(path + ".experience", h.getExperience());
            // ステータス詳細
            config.set(path + ".topSpeed", h.getTopSpeed());
            config.set(path + ".acceleration", h.getAcceleration());
            config.set(path + ".maxStamina", h.getMaxStamina());
            config.set(path + ".guts", h.getGuts());
            config.set(path + ".runningStyle", h.getRunningStyle().name());
            config.set(path + ".intelligence", h.getIntelligence());
            config.set(path + ".temperament", h.getTemperament().name());
            config.set(path + ".power", h.getPower());
            config.set(path + ".cornering", h.getCornering());
            config.set(path + ".preferredDistance", h.getPreferredDistance());
            config.set(path + ".startDash", h.getStartDash());
            // 戦績
            config.set(path + ".totalRaces", h.getTotalRaces());
            config.set(path + ".wins", h.getWins());
        }
        try {
            config.save(horsesFile);
            plugin.debugLog("馬データを保存しました: " + allHorses.size() + "頭");
        } catch (IOException e) {
            plugin.getLogger().severe("馬データ保存に失敗: " + e.getMessage());
        }
    }

    /**
     * YAMLから馬たちを復元するたぬ！
     */
    public void loadHorses() {
        // The map is cleared first, so a missing file or a missing horses section leaves it empty.
        allHorses.clear();
        if (!horsesFile.exists()) return;

        FileConfiguration config = YamlConfiguration.loadConfiguration(horsesFile);
        ConfigurationSection section = config.getConfigurationSection("horses");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            try {
                String path = "horses." + key;
                // A key that is not a valid UUID, or a stored style or temperament that names no
                // enum constant, throws here or in the constructor call. The exception is caught
                // below, and only that horse is skipped.
                UUID id = UUID.fromString(key);
                String ownerRaw = config.getString(path + ".owner");
                // An empty owner string is treated the same as no owner.
                UUID owner = (ownerRaw == null || ownerRaw.isEmpty()) ? null : UUID.fromString(ownerRaw);

                // Missing fields fall back to fixed defaults here, not to the random ranges that
                // createHorse uses.
                RacingHorse h = new RacingHorse(
                        id,
                        owner,
                        config.getString(path + ".name", NameGenerator.generate()),
                        config.getInt(path + ".age", 3),
                        config.getInt(path + ".generation", 1),
                        config.getDouble(path + ".topSpeed", 0.80),
                        config.getDouble(path + ".acceleration", 0.0030),
                        config.getDouble(path + ".maxStamina", 1000.0),
                        config.getDouble(path + ".guts", 0.6),
                        RunningStyle.valueOf(config.getString(path + ".runningStyle", RunningStyle.SENKO.name())),
                        config.getDouble(path + ".intelligence", 1.0),
                        Temperament.valueOf(config.getString(path + ".temperament", Temperament.NORMAL.name())),
                        config.getDouble(path + ".power", 1.0),
                        config.getDouble(path + ".cornering", 1.0),
                        config.getInt(path + ".preferredDistance", 1800),
                        config.getDouble(path + ".startDash", 1.0),
                        config.getLong(path + ".experience", 0),
                        config.getInt(path + ".totalRaces", 0),
                        config.getInt(path + ".wins", 0)
                );
                allHorses.put(h.getHorseId(), h);
            } catch (Exception e) {
                plugin.getLogger().warning("馬データ読み込みスキップ: " + key + " (" + e.getMessage() + ")");
            }
        }
        plugin.debugLog("馬データを読み込みました: " + allHorses.size() + "頭");
    }
}
