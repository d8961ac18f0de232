// Stand-in for the Bukkit/Spigot API (org.bukkit.configuration.file.FileConfigurationOptions) for the HorseRacing project.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private boolean copyDefaults;

    /** Whether default values are written out by save (and listed by getKeys). */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
