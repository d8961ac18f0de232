// Stand-in for the Bukkit/Spigot API (org.bukkit.configuration.file.YamlConfiguration) for the HorseRacing project:
// a FileConfiguration read and written as YAML with SnakeYAML. Mappings load as sections; lists
// (also lists of mappings) load as lists. A missing or unreadable file gives an empty configuration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        super();
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        // Indent is fixed at 2 here; Bukkit takes it from options().indent().
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setAllowUnicode(true);
        dump.setWidth(Integer.MAX_VALUE);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = toMap(this);
        if (tree.isEmpty()) return "";
        return yaml().dump(tree);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof ConfigurationSection s ? toMap(s) : v);
        }
        return out;
    }

    /** Reads the YAML text into this (empty) configuration; the top level must be a mapping (or empty). */
    private void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> m)) {
            throw new IOException("Top level is not a Map.");
        }
        fill(m);
    }

    /** Loads the file; a missing file gives an empty configuration, a broken one is logged and empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("Cannot load " + file, e);
        }
        return config;
    }

    /** Loads YAML from the reader (the reader is read to its end, then closed). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
            config.loadFromString(sb.toString());
        } catch (IOException e) {
            log("Cannot load configuration from stream", e);
        }
        return config;
    }

    private static void log(String message, Throwable t) {
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, message, t);
        } else {
            System.err.println("[SEVERE] " + message + ": " + t);
        }
    }
}
