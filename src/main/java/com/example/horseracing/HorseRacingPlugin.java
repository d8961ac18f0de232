/*
 * Starts the horse racing plugin when the server enables it and shuts it down when the server
 * stops. onEnable loads messages first, then merges the bundled config, constructs the managers,
 * starts the recurring race scheduler, hooks up the economy, and registers commands and event
 * listeners, each of which receives this instance. The class also holds per-UUID editing-session
 * maps, which getters return without copying, so every caller shares the same instances. It also
 * builds the marked items handed out as editing tools. tr and debugLog give the code one route for
 * translated text and gated debug output.
 */
package com.example.horseracing;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class HorseRacingPlugin extends JavaPlugin {

    /**
     * Managers are assigned only in onEnable and stay null before that, which is why onDisable
     * null-checks the two it uses.
     */
    private CourseManager courseManager;
    private RaceManager raceManager;
    private BettingManager bettingManager;
    private EconomyManager economyManager;
    private EffectManager effectManager;
    private RaceScheduler raceScheduler;
    private AiProfileManager aiProfileManager;
    private HorseManager horseManager;
    private MessageManager messageManager;
    private boolean debugMode = false;

    /**
     * Returns the live map rather than a copy, so a caller's put or remove changes the plugin's
     * own state; reading a field declared further down is legal here because it happens inside a
     * method.
     */
    public Map<UUID, SpawnPointSelector> getSpawnPointSelectors() {
        return spawnPointSelectors;
    }

    /**
     * Editing-session maps, one per kind of tool, each keyed by UUID; they are plain HashMaps
     * without synchronisation.
     */
    private final Map<UUID, CourseBuilder> courseBuilders = new HashMap<>();
    private final Map<UUID, GateSelector> gateSelectors = new HashMap<>();
    private final Map<UUID, SpawnPointSelector> spawnPointSelectors = new HashMap<>();
    private final Map<UUID, GoalSelector> goalSelectors = new HashMap<>();
    
    // Tracks AI debugging sessions
    private final Map<UUID, UUID> aiDebuggers = new HashMap<>();

    private final Map<UUID, GrassEditSession> grassEditSessions = new HashMap<>();

    @Override
    public void onEnable() {
        // Messages load before everything else so that tr, used by every log line below including
        // those in checkAndUpdateConfig, returns translated text instead of raw keys.
        this.messageManager = new MessageManager(this);
        this.messageManager.load();

        // MessageManager.load has already read the language setting from the config as it stood
        // before this merge.
        checkAndUpdateConfig();

        this.courseManager = new CourseManager(this);
        this.raceManager = new RaceManager(this);
        this.bettingManager = new BettingManager(this);
        this.economyManager = new EconomyManager(this);
        this.effectManager = new EffectManager(this);
        this.aiProfileManager = new AiProfileManager(this);
        this.horseManager = new HorseManager(this);
        this.raceScheduler = new RaceScheduler(this);
        // runTaskTimer takes its delay and period in server ticks: 20 * 20 = 400 ticks, about 20
        // seconds at 20 ticks per second, before the first run, then 20 * 30 = 600 ticks, about 30
        // seconds, between runs.
        this.raceScheduler.runTaskTimer(this, 20 * 20, 20 * 30);

        // A failed economy hookup is only logged as severe; enabling continues, and the commands
        // and listeners below are still registered.
        if (!economyManager.setupEconomy()) {
            getLogger().severe(tr("log.vault_failed"));
        } else {
            getLogger().info(tr("log.vault_ok"));
        }

        RaceLogger.init(this);

        getCommand("race").setExecutor(new RaceCommand(this));
        getCommand("race").setTabCompleter(new RaceTabCompleter(this));
        // The betting GUI listener also receives the race, betting and economy managers directly,
        // so it must be registered after those are constructed above.
        getServer().getPluginManager().registerEvents(new BetGUIListener(this, raceManager, bettingManager, economyManager), this);
        getServer().getPluginManager().registerEvents(new CourseListener(this), this);
        getServer().getPluginManager().registerEvents(new GateSelectionListener(this), this);
        getServer().getPluginManager().registerEvents(new SpawnPointListener(this), this);
        getServer().getPluginManager().registerEvents(new GoalSelectionListener(this), this);
        getServer().getPluginManager().registerEvents(new GrassEditListener(this), this);
        getCommand("racebet").setExecutor(new BetCommand(this, raceManager));

        getLogger().info(tr("log.plugin_enabled"));
        debugLog(tr("log.debug_enabled"));
    }

    public EconomyManager getEconomyManager() { return economyManager; }
    public EffectManager getEffectManager() { return effectManager; }
    public RaceScheduler getRaceScheduler() { return raceScheduler; }
    public AiProfileManager getAiProfileManager() { return aiProfileManager; }
    public MessageManager getMessageManager() { return messageManager; }

    /**
     * Placeholders are name/value pairs; for example tr("log.config_backup_done", "file", name)
     * fills {file}. Before messageManager exists, the key itself is returned, so early callers
     * still get a non-null string.
     */
    public String tr(String key, Object... placeholders) {
        if (messageManager == null) {
            return key;
        }
        return messageManager.get(key, placeholders);
    }

    private void checkAndUpdateConfig() {
        // saveDefaultConfig copies the bundled config only when no file exists yet, so on a first
        // start currentVersion equals the bundled version and no backup is made.
        saveDefaultConfig();
        reloadConfig();

        // A missing config-version counts as 0, so an older file without the key counts as
        // outdated once the bundled file declares a higher version.
        int currentVersion = getConfig().getInt("config-version", 0);
        int latestVersion = currentVersion;

        InputStream bundledStream = getResource("config.yml"); // 読み込みで閉じられる1本だけを開く
        if (bundledStream != null) {
            YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(bundledStream, StandardCharsets.UTF_8));
            // If the bundled file lacks config-version, or the resource is absent, latestVersion
            // stays equal to currentVersion and no migration happens.
            latestVersion = bundled.getInt("config-version", currentVersion);
            // Defaults make reads of keys absent from the user's file fall back to the bundled
            // values, and the copyDefaults call at the end uses them to fill those keys in.
            getConfig().setDefaults(bundled);
        }

        // Example: a user file at version 1 with a bundled file at version 2 is renamed to
        // config_backup_ plus a yyyyMMdd_HHmmss stamp and replaced by a fresh bundled copy; with
        // equal versions this whole block is skipped.
        if (currentVersion < latestVersion) {
            File configFile = new File(getDataFolder(), "config.yml");
            String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File backupFile = new File(getDataFolder(), "config_backup_" + dateStr + ".yml");

            // renameTo reports failure by returning false rather than throwing. The else branch
            // then only warns, and because the file still exists, the saveDefaultConfig below
            // leaves it in place.
            if (configFile.exists() && configFile.renameTo(backupFile)) {
                getLogger().info(tr("log.config_backup_done", "file", backupFile.getName()));
            } else if (configFile.exists()) {
                getLogger().warning(tr("log.config_backup_failed"));
            }

            saveDefaultConfig();
            reloadConfig();

            // reloadConfig created a new configuration object, so the bundled defaults must be
            // read again and attached to it.
            bundledStream = getResource("config.yml");
            if (bundledStream != null) {
                YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(bundledStream, StandardCharsets.UTF_8));
                getConfig().setDefaults(bundled);
            }
        }

        // Copies each default that is missing from the live config into it and writes the file, so
        // users keep their own values while newly added keys appear.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    @Override
    public void onDisable() {
        if (bettingManager != null) {
            bettingManager.shutdown();
        }
        if (horseManager != null) {
            horseManager.saveHorses();
        }
        getLogger().info(tr("log.plugin_disabled"));
    }

    public BettingManager getBettingManager() {
        return bettingManager;
    }

    /**
     * Messages are dropped unless debugMode is true; when logged, they go through the normal info
     * logger with a [DEBUG] prefix.
     */
    public void debugLog(String message) {
        if (debugMode) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    public Map<UUID, CourseBuilder> getCourseBuilders() {
        return courseBuilders;
    }

    public Map<UUID, GateSelector> getGateSelectors() {
        return gateSelectors;
    }

    public Map<UUID, GoalSelector> getGoalSelectors() {
        return goalSelectors;
    }

    public Map<UUID, GrassEditSession> getGrassEditSessions() {
        return grassEditSessions;
    }

    /**
     * Builds a new stack on every call. The level-1 LURE enchant combined with HIDE_ENCHANTS gives
     * the item the enchantment glint without listing the enchantment in its tooltip.
     */
    public ItemStack getGoalTool() {
        ItemStack tool = new ItemStack(Material.WOODEN_HOE);
        ItemMeta meta = tool.getItemMeta();
        // If the meta is null, the plain, unnamed hoe is returned unchanged.
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + tr("tool.goal.name"));
            meta.setLore(Arrays.asList(
                ChatColor.AQUA + tr("tool.goal.lore1"),
                ChatColor.AQUA + tr("tool.goal.lore2")
            ));
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            tool.setItemMeta(meta);
        }
        return tool;
    }

    // コース作成用のマーカー（名前付きのブレイズロッド）
    public ItemStack getCourseWand() {
        // Unlike the other tools it gets no enchant, so it shows no glint and differs from a plain
        // blaze rod only in name and lore.
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + tr("tool.course.name"));
            meta.setLore(Arrays.asList(
                    ChatColor.YELLOW + tr("tool.course.lore1"),
                    ChatColor.GRAY + tr("tool.course.lore2")));
            wand.setItemMeta(meta);
        }
        return wand;
    }

    public CourseManager getCourseManager() {
        return courseManager;
    }

    public RaceManager getRaceManager() {
        return raceManager;
    }

    /**
     * Built the same way as the goal tool but on a wooden sword, and each call returns a fresh
     * stack.
     */
    public ItemStack getSpawnPointTool() {
        ItemStack tool = new ItemStack(Material.WOODEN_SWORD);
        ItemMeta meta = tool.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GREEN + tr("tool.spawn.name"));
            meta.setLore(Arrays.asList(
                ChatColor.AQUA + tr("tool.spawn.lore1"),
                ChatColor.GRAY + tr("tool.spawn.lore2")
            ));
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            tool.setItemMeta(meta);
        }
        return tool;
    }

    public ItemStack getGateTool() {
        ItemStack tool = new ItemStack(Material.WOODEN_AXE);
        ItemMeta meta = tool.getItemMeta();
        if (meta != null) {
            // The name and lore come from tr, so they follow the language that was active when the
            // tool was created.
            meta.setDisplayName(ChatColor.AQUA + tr("tool.gate.name"));
            meta.setLore(Arrays.asList(
                ChatColor.YELLOW + tr("tool.gate.lore1"),
                ChatColor.YELLOW + tr("tool.gate.lore2")
            ));
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            tool.setItemMeta(meta);
        }
        return tool;
    }

    /**
     * The only tool with three lore lines; like the goal, spawn and gate tools, its glint comes
     * from the hidden LURE enchant.
     */
    public ItemStack getGrassEditTool() {
        ItemStack tool = new ItemStack(Material.STICK);
        ItemMeta meta = tool.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GREEN + tr("tool.grass.name"));
            meta.setLore(Arrays.asList(
                ChatColor.YELLOW + tr("tool.grass.lore1"),
                ChatColor.YELLOW + tr("tool.grass.lore2"),
                ChatColor.GRAY + tr("tool.grass.lore3")
            ));
            meta.addEnchant(Enchantment.LURE, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            tool.setItemMeta(meta);
        }
        return tool;
    }

    public HorseManager getHorseManager() {
        return horseManager;
    }

    /**
     * Returns the live UUID-to-UUID map, not a copy.
     */
    public Map<UUID, UUID> getAiDebuggers() {
        return aiDebuggers;
    }
}
