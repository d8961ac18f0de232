/*
 * Keeps each player's open betting session in memory and holds confirmed bet tickets grouped by
 * course name, saving them to bets.yml in the plugin data folder. The constructor loads saved
 * tickets and then schedules a repeating task that writes the file only when the dirty flag is
 * set. addTicket and processPayouts change the ticket map and set that flag. processPayouts either
 * refunds every ticket when the race has no results, or pays winning tickets from the race's odds
 * manager, and then drops that course's tickets. shutdown cancels the timer and does a final
 * flush, so it belongs in plugin stop.
 */
package com.example.horseracing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class BettingManager {

    /**
     * Top-level YAML key; each course's tickets are stored as a list under courses.<courseName>.
     */
    private static final String DATA_ROOT = "courses";

    private final HorseRacingPlugin plugin;
    private final Map<UUID, BettingSession> activeSessions = new HashMap<>();
    /**
     * Tickets waiting for payout, keyed by course name; a course's list is removed once its race
     * has been paid or refunded.
     */
    private final Map<String, List<BetTicket>> confirmedTickets = new HashMap<>();
    private final File dataFile;
    private BukkitTask saveTask;
    /**
     * Set by every change to confirmedTickets and cleared only after a successful save, so a
     * failed write is tried again on the next timer run.
     */
    private boolean dirty;

    public BettingManager(HorseRacingPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "bets.yml");
        // Tickets are loaded before the timer is scheduled; the first run comes 100 ticks later
        // (about five seconds at 20 ticks per second) and repeats at the same interval.
        loadTickets();
        this.saveTask = Bukkit.getScheduler().runTaskTimer(plugin, this::flushIfDirty, 100L, 100L);
    }

    /**
     * 馬券を確定して保存リストに追加する
     */
    public void addTicket(String courseName, BetTicket ticket) {
        // The per-course list is created on first use; no duplicate check is made, so each call
        // adds one more ticket.
        confirmedTickets.computeIfAbsent(courseName, k -> new ArrayList<>()).add(ticket);
        dirty = true;
    }

    /**
     * レース終了時に払戻処理を実行する
     */
    public void processPayouts(Race race, EconomyManager economyManager) {
        String courseName = race.getCourse().getCourseName();
        List<BetTicket> tickets = confirmedTickets.get(courseName);
        // A course with no confirmed tickets returns with no broadcast and no state change.
        if (tickets == null || tickets.isEmpty()) return;

        List<RaceResult> results = race.getResults();
        // An empty result list counts as a void race: every ticket with a positive amount is
        // refunded in full and the course's tickets are discarded.
        if (results.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.RED + plugin.tr("betting.race_void", "course", courseName));
            for (BetTicket ticket : tickets) {
                if (ticket.getAmount() <= 0) continue;
                OfflinePlayer player = Bukkit.getOfflinePlayer(ticket.getPlayerUUID());
                economyManager.depositPlayer(player, ticket.getAmount());
                Player onlinePlayer = player.getPlayer();
                // Money is deposited to offline players too; only the chat notice needs the player
                // to be online.
                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                    onlinePlayer.sendMessage(ChatColor.YELLOW + plugin.tr("betting.refund_notice", "amount", economyManager.format(ticket.getAmount())));
                }
            }
            confirmedTickets.remove(courseName);
            dirty = true;
            return;
        }
        // Finishing order comes from results; with fewer than three finishers these lists are just
        // shorter, e.g. two results give a top3Horses of size 2.
        List<UUID> top3Horses = results.stream().limit(3).map(RaceResult::getHorseUUID).collect(Collectors.toList());
        List<UUID> top2Horses = top3Horses.stream().limit(2).collect(Collectors.toList());

        Bukkit.broadcastMessage(ChatColor.GOLD + plugin.tr("betting.payout_title", "course", courseName));

        for (BetTicket ticket : tickets) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ticket.getPlayerUUID());
            Player onlinePlayer = offlinePlayer.getPlayer();
            boolean isWinner = false;
            double payoutAmount = 0;
            List<UUID> betHorses = ticket.getHorseUUIDs();
            // Tickets without horses are skipped, so every get(0) below has at least one element
            // to read.
            if (betHorses.isEmpty()) continue;

            switch (ticket.getBetType()) {
                case WIN:
                    // WIN pays when the ticket's first horse finished first; the odds come from
                    // the competitor with that UUID, and if none matches, the payout stays 0 and
                    // nothing is paid.
                    if (results.size() >= 1 && betHorses.get(0).equals(results.get(0).getHorseUUID())) {
                        isWinner = true;
                        RacingHorse horse1 = race.getCompetitors().stream().filter(h -> h.getHorseUUID().equals(betHorses.get(0))).findFirst().orElse(null);
                        if (horse1 != null) payoutAmount = ticket.getAmount() * race.getOddsManager().getWinOdds(horse1);
                    }
                    break;
                case PLACE:
                    // PLACE wins if the horse is anywhere in the top three; the rate is computed
                    // from the whole top three, so every winning place ticket in this race gets
                    // the same rate.
                    if (top3Horses.contains(betHorses.get(0))) {
                        isWinner = true;
                        double placeRate = race.getOddsManager().getPlacePayoutRate(top3Horses);
                        payoutAmount = ticket.getAmount() * placeRate;
                    }
                    break;
                case QUINELLA:
                    // QUINELLA ignores order: every bet horse must be in the top two, e.g. a
                    // ticket [B, A] wins when A finishes first and B second.
                    if (results.size() >= 2 && top2Horses.containsAll(betHorses)) {
                        isWinner = true;
                        payoutAmount = ticket.getAmount() * race.getOddsManager().getQuinellaOdds(betHorses);
                    }
                    break;
                case EXACTA:
                    // EXACTA needs the exact order: the first bet horse first and the second bet
                    // horse second.
                    if (results.size() >= 2) {
                        boolean firstMatch = results.get(0).getHorseUUID().equals(betHorses.get(0));
                        boolean secondMatch = results.get(1).getHorseUUID().equals(betHorses.get(1));
                        if (firstMatch && secondMatch) {
                            isWinner = true;
                            payoutAmount = ticket.getAmount() * race.getOddsManager().getExactaOdds(betHorses);
                        }
                    }
                    break;
                case TRIO:
                    // TRIO ignores order among the top three, while TRIFECTA below needs all three
                    // positions to match in order.
                    if (results.size() >= 3 && top3Horses.containsAll(betHorses)) {
                        isWinner = true;
                        payoutAmount = ticket.getAmount() * race.getOddsManager().getTrioOdds(betHorses);
                    }
                    break;
                case TRIFECTA:
                    if (results.size() >= 3) {
                        boolean firstMatch = results.get(0).getHorseUUID().equals(betHorses.get(0));
                        boolean secondMatch = results.get(1).getHorseUUID().equals(betHorses.get(1));
                        boolean thirdMatch = results.get(2).getHorseUUID().equals(betHorses.get(2));
                        if (firstMatch && secondMatch && thirdMatch) {
                            isWinner = true;
                            payoutAmount = ticket.getAmount() * race.getOddsManager().getTrifectaOdds(betHorses);
                        }
                    }
                    break;
            }

            // A winning ticket is paid amount times odds, e.g. 100 at odds 3.5 deposits 350; a
            // computed payout of 0 or less pays nothing.
            if (isWinner && payoutAmount > 0) {
                economyManager.depositPlayer(offlinePlayer, payoutAmount);
                if (onlinePlayer != null && onlinePlayer.isOnline()) {
                    onlinePlayer.sendMessage(ChatColor.GREEN + plugin.tr("betting.payout_notice", "amount", economyManager.format(payoutAmount)));
                }
            }
        }
        // Winning and losing tickets are removed together, so a course's tickets are settled only
        // once.
        confirmedTickets.remove(courseName);
        dirty = true;
    }

    // --- セッション管理 ---
    public void startSession(Player player, Race race) {
        activeSessions.put(player.getUniqueId(), new BettingSession(race));
    }

    public void endSession(Player player) {
        activeSessions.remove(player.getUniqueId());
    }

    public BettingSession getSession(Player player) {
        return activeSessions.get(player.getUniqueId());
    }

    /**
     * Writes at once, whether or not anything changed, unlike flushIfDirty.
     */
    public void saveTickets() {
        saveTicketsNow();
    }

    public void flushIfDirty() {
        if (!dirty) {
            return;
        }
        saveTicketsNow();
    }

    /**
     * The timer is cancelled first so no more periodic saves run; the final flush still writes
     * only if something changed.
     */
    public void shutdown() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        flushIfDirty();
    }

    private void saveTicketsNow() {
        // Creates the plugin folder on first save so the file has a parent directory.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        // A fresh configuration is built from the whole map each time, so courses whose tickets
        // were removed no longer appear in the file.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, List<BetTicket>> entry : confirmedTickets.entrySet()) {
            List<Map<String, Object>> serializedTickets = new ArrayList<>();
            for (BetTicket ticket : entry.getValue()) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("player", ticket.getPlayerUUID().toString());
                data.put("betType", ticket.getBetType().name());
                List<String> horses = ticket.getHorseUUIDs().stream()
                        .map(UUID::toString)
                        .collect(Collectors.toList());
                data.put("horseUUIDs", horses);
                // Each ticket becomes an ordered map with the keys player, betType, horseUUIDs and
                // amount, the same keys loadTickets reads.
                data.put("amount", ticket.getAmount());
                serializedTickets.add(data);
            }
            config.set(DATA_ROOT + "." + entry.getKey(), serializedTickets);
        }

        try {
            config.save(dataFile);
            // The flag is reset only when the write succeeds; on IOException it stays set and only
            // a warning is logged.
            dirty = false;
        } catch (IOException e) {
            plugin.getLogger().warning("ベット情報の保存に失敗しました: " + e.getMessage());
        }
    }

    private void loadTickets() {
        if (!dataFile.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection root = config.getConfigurationSection(DATA_ROOT);
        if (root == null) {
            return;
        }
        // getKeys(false) returns only the direct children of the courses section, i.e. the course
        // names.
        for (String courseName : root.getKeys(false)) {
            List<?> rawTickets = root.getList(courseName);
            if (rawTickets == null) {
                continue;
            }
            for (Object rawTicket : rawTickets) {
                // Entries that are not maps, or that lack player or betType, are skipped without a
                // log message.
                if (!(rawTicket instanceof Map)) {
                    continue;
                }
                Map<?, ?> ticketMap = (Map<?, ?>) rawTicket;
                String playerId = asString(ticketMap.get("player"));
                String betTypeName = asString(ticketMap.get("betType"));
                if (playerId == null || betTypeName == null) {
                    continue;
                }
                List<String> horseIds = new ArrayList<>();
                Object horseRaw = ticketMap.get("horseUUIDs");
                // A horseUUIDs value that is not a list gives an empty horse list, and
                // processPayouts later skips such tickets.
                if (horseRaw instanceof List<?>) {
                    for (Object item : (List<?>) horseRaw) {
                        String id = asString(item);
                        if (id != null) {
                            horseIds.add(id);
                        }
                    }
                }
                double amount = 0.0;
                Object amountRaw = ticketMap.get("amount");
                // A missing or non-numeric amount loads as 0.0.
                if (amountRaw instanceof Number) {
                    amount = ((Number) amountRaw).doubleValue();
                }

                // UUID.fromString and Enum.valueOf both throw IllegalArgumentException on bad
                // text, so a malformed ticket is logged and skipped without stopping the load.
                try {
                    List<UUID> horseUUIDs = horseIds.stream()
                            .map(UUID::fromString)
                            .collect(Collectors.toList());
                    BettingSession.BetType betType = BettingSession.BetType.valueOf(betTypeName);
                    BetTicket ticket = new BetTicket(UUID.fromString(playerId), betType, horseUUIDs, amount);
                    confirmedTickets.computeIfAbsent(courseName, k -> new ArrayList<>()).add(ticket);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("不正なベット情報を読み飛ばしました: course=" + courseName
                            + ", betType=" + betTypeName + ", player=" + playerId);
                }
            }
        }
    }

    /**
     * Turns any non-null YAML value into text with toString, so a number is read as its text form.
     */
    private String asString(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }
}
