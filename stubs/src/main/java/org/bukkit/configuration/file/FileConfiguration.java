// Stand-in for the Bukkit/Spigot API (org.bukkit.configuration.file.FileConfiguration) for the HorseRacing project:
// a root configuration section with defaults and options that can be saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Bukkit's FileConfiguration extends MemoryConfiguration and also declares load and
 * loadFromString.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private ConfigurationSection defaults;

    protected FileConfiguration() {
        super();
    }

    /** Values read when a path is not set here (and written by save when copyDefaults is on). */
    public void setDefaults(ConfigurationSection defaults) {
        if (defaults == this) throw new IllegalArgumentException("Cannot use a configuration as its own defaults");
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    public FileConfigurationOptions options() {
        return options;
    }

    /** Writes saveToString() to the file (UTF-8), creating its folder. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();
}
