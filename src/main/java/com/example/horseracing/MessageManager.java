/*
 * Resolves message text from YAML files in the plugin's data folder, falling back from the chosen
 * language to Japanese and then to the raw key. load must run first. It copies both bundled
 * message files out when they are absent, reads the Japanese file as the fallback and picks the
 * active language from config. get then looks up each key in the active file, then the fallback,
 * and substitutes {name} placeholders.
 */
package com.example.horseracing;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {

    private final HorseRacingPlugin plugin;
    private YamlConfiguration fallbackMessages;
    private YamlConfiguration activeMessages;
    private String activeLanguage;

    public MessageManager(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // The false argument keeps files that already exist, so edited translations survive
        // restarts.
        plugin.saveResource("messages_ja.yml", false);
        plugin.saveResource("messages_en.yml", false);

        this.fallbackMessages = loadMessagesFile("messages_ja.yml");

        String requested = plugin.getConfig().getString("language", "ja");
        this.activeLanguage = normalizeLanguage(requested);
        this.activeMessages = loadMessagesFile("messages_" + this.activeLanguage + ".yml");

        // Reached only when the selected language's file is missing from the data folder; the
        // language is then reported as ja.
        if (this.activeMessages == null) {
            plugin.getLogger().warning("Language file not found for '" + this.activeLanguage + "'. Falling back to Japanese.");
            this.activeLanguage = "ja";
            this.activeMessages = this.fallbackMessages;
        }
    }

    public String getActiveLanguage() {
        return activeLanguage;
    }

    public String get(String key, Object... placeholders) {
        String value = null;

        if (activeMessages != null) {
            value = activeMessages.getString(key);
        }

        if (value == null && fallbackMessages != null) {
            value = fallbackMessages.getString(key);
        }

        // A key found in neither file comes back as itself, so callers never receive null.
        if (value == null) {
            return key;
        }

        String formatted = value;
        // Placeholders are read as name/value pairs, and an odd trailing element has no partner
        // and is skipped. For example, ("file", "a.yml") replaces every {file} with a.yml.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            String placeholder = String.valueOf(placeholders[i]);
            String replacement = String.valueOf(placeholders[i + 1]);
            formatted = formatted.replace("{" + placeholder + "}", replacement);
        }
        return formatted;
    }

    private YamlConfiguration loadMessagesFile(String resourceFileName) {
        File file = new File(plugin.getDataFolder(), resourceFileName);
        // Returns null rather than an empty configuration so that load can detect a missing
        // language file.
        if (!file.exists()) {
            return null;
        }

        return YamlConfiguration.loadConfiguration(file);
    }

    private String normalizeLanguage(String language) {
        if (language == null || language.isBlank()) {
            return "ja";
        }

        String normalized = language.toLowerCase(Locale.ROOT).trim();
        // Example: "EN_us " is lowercased and trimmed to "en_us" and becomes en, while "fr" or any
        // other value maps to ja, so only these two files can ever be chosen.
        if (normalized.startsWith("en")) {
            return "en";
        }
        return "ja";
    }
}
