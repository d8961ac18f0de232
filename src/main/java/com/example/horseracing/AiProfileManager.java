/*
 * Keeps one YAML AI profile loaded from the "ai-profiles" folder under the plugin's data folder,
 * picked by the "ai-profile" key of the main config, which defaults to "default". The constructor
 * makes the folder, makes sure a "default" profile file exists, then calls reload to load the
 * selected profile. Each getter reads the key from the profile first, falls back to the main
 * config, and only then uses the caller's default. After the main config changes, call reload
 * again to switch profiles.
 */
package com.example.horseracing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class AiProfileManager {
    private final JavaPlugin plugin;
    private final File aiDir;
    private File profileFile;
    private FileConfiguration profileConfig;

    public AiProfileManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.aiDir = new File(plugin.getDataFolder(), "ai-profiles");
        if (!aiDir.exists()) {
            aiDir.mkdirs();
        }
        // The "default" profile is created even when the config selects another one.
        ensureProfileExists("default");
        reload();
    }

    /**
     * Returns the profile's file under ai-profiles. A missing file is filled from the bundled
     * resource of the same name or created empty. An IOException is only logged, and the file is
     * still returned even if it was never written.
     */
    private File ensureProfileExists(String profileName) {
        File profile = new File(aiDir, profileName + ".yml");
        if (profile.exists()) {
            return profile;
        }

        String resourcePath = "ai-profiles/" + profileName + ".yml";
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in != null) {
                Files.copy(in, profile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!profile.exists()) {
                profile.createNewFile();
            }
        } catch (IOException e) {
            plugin.getLogger().warning("AIプロファイルの作成に失敗しました: " + e.getMessage());
        }
        return profile;
    }

    public void reload() {
        String profileName = plugin.getConfig().getString("ai-profile", "default");
        profileFile = ensureProfileExists(profileName);
        // Replaces the previously loaded profile as a whole, so keys that exist only in the old
        // profile are gone.
        profileConfig = YamlConfiguration.loadConfiguration(profileFile);
    }

    public String getCurrentProfileName() {
        if (profileFile == null) {
            return "default";
        }
        String name = profileFile.getName();
        // Strips the extension, so "fast.yml" gives "fast". A name without ".yml" is returned as
        // it is.
        return name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
    }

    public double getDouble(String path, double def) {
        // The contains check lets a key missing from the profile fall through to the main config
        // rather than to def. For example, if the profile has no "x" and config.yml has x: 0.5,
        // the result is 0.5.
        if (profileConfig != null && profileConfig.contains(path)) {
            return profileConfig.getDouble(path, def);
        }
        return plugin.getConfig().getDouble(path, def);
    }

    public int getInt(String path, int def) {
        if (profileConfig != null && profileConfig.contains(path)) {
            return profileConfig.getInt(path, def);
        }
        return plugin.getConfig().getInt(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        if (profileConfig != null && profileConfig.contains(path)) {
            return profileConfig.getBoolean(path, def);
        }
        return plugin.getConfig().getBoolean(path, def);
    }
}
