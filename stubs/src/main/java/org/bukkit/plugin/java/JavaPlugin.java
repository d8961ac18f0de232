// Stand-in for the Bukkit/Spigot API (org.bukkit.plugin.java.JavaPlugin) for the HorseRacing project:
// the plug-in's main class. The stand-in server creates it through its no-argument constructor,
// calls init(...), then enables it (onEnable) and later disables it (onDisable).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private File configFile;
    private URLClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    /**
     * Set up by the stand-in server before enabling: the server, the plugin.yml name, the data folder
     * (plugins/&lt;name&gt;/) and the class loader over the plug-in's jar or classes folder.
     */
    public final void init(Server server, String name, File dataFolder, URLClassLoader classLoader) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        this.logger = server.createLogger("[" + name + "] ");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Marks the plug-in enabled and calls onEnable, or marks it disabled and calls onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        if (enable) {
            enabled = true;
            onEnable();
        } else {
            try {
                onDisable();
            } finally {
                enabled = false;
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plugin.yml command of this plug-in with that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    // ---- configuration ----

    /** config.yml from the data folder (loaded on first use), with the jar's config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults == null) return;
        try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
            newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not read the default config.yml", e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless a config.yml is there already. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    // ---- resources ----

    /** A stream of a file inside the plug-in's jar (or classes folder), or null if there is none. */
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader.findResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a file out of the jar into the data folder (same relative path, creating folders).
     * An existing file is kept unless replace; a missing resource is an IllegalArgumentException.
     */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + name);
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            File outDir = outFile.getParentFile();
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            if (!outFile.exists() || replace) {
                Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
