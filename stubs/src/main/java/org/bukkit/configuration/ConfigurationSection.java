// Stand-in for the Bukkit/Spigot API (org.bukkit.configuration.ConfigurationSection) for the HorseRacing project:
// a section of a YAML configuration, addressed with dotted paths ("a.b.c") over nested sections.
// Reads without an explicit default fall back to the root's defaults (setDefaults); reads with an
// explicit default use it when the path is not set here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    /** The root section: only a FileConfiguration is one. */
    protected ConfigurationSection() {
        if (!(this instanceof FileConfiguration fc)) {
            throw new IllegalStateException("Only a FileConfiguration can be a root section");
        }
        this.root = fc;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.path = parent.fullPath(key);
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    // ---- keys and values ----

    /** This section's keys; with deep, also the keys of nested sections as relative dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null && root.options().copyDefaults()) {
            result.addAll(defaults.getKeys(deep));
        }
        collectKeys(result, this, "", deep);
        return result;
    }

    private static void collectKeys(Set<String> out, ConfigurationSection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                collectKeys(out, s, prefix + e.getKey() + ".", true);
            }
        }
    }

    /** Key -> value of this section (with copyDefaults, default values come first, overridden by set ones). */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null && root.options().copyDefaults()) {
            result.putAll(defaults.getValues(deep));
        }
        collectValues(result, this, "", deep);
        return result;
    }

    private static void collectValues(Map<String, Object> out, ConfigurationSection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                collectValues(out, s, prefix + e.getKey() + ".", true);
            }
        }
    }

    /** True if the path has a value here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The value here, else the default value, else null. */
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** The value at the path in this configuration, or def when it is not set (defaults are not read). */
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = section.map.get(parts[i]);
            if (!(o instanceof ConfigurationSection s)) return def;
            section = s;
        }
        Object result = section.map.get(parts[parts.length - 1]);
        return result == null ? def : result;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. */
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = section.map.get(parts[i]);
            if (o instanceof ConfigurationSection s) {
                section = s;
            } else {
                if (value == null) return;
                ConfigurationSection s = new ConfigurationSection(section, parts[i]);
                section.map.put(parts[i], s);
                section = s;
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /** Makes an empty section at the path (replacing what was there). */
    protected ConfigurationSection createSection(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = section.map.get(parts[i]);
            if (o instanceof ConfigurationSection s) {
                section = s;
            } else {
                ConfigurationSection s = new ConfigurationSection(section, parts[i]);
                section.map.put(parts[i], s);
                section = s;
            }
        }
        String key = parts[parts.length - 1];
        ConfigurationSection created = new ConfigurationSection(section, key);
        section.map.put(key, created);
        return created;
    }

    /** Copies the map's entries into this section (nested maps become sections). */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                ConfigurationSection s = new ConfigurationSection(this, key);
                map.put(key, s);
                s.fill(m);
            } else {
                map.put(key, e.getValue());
            }
        }
    }

    /**
     * The section at the path, or null if the value there is not a section. A section that exists only
     * in the defaults is created (empty) here, so its default values can be read through it.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection s ? s : null;
        }
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    // ---- typed getters ----

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        Object def = getDefault(path);
        return getLong(path, def instanceof Number n ? n.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number n ? n.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }

    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List<?> l ? l : def;
    }

    /** The list's strings (numbers, booleans and characters as text); an empty list if there is none. */
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    // ---- defaults ----

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(path));
    }

    private ConfigurationSection defaultSection() {
        ConfigurationSection defaults = root.getDefaults();
        if (defaults == null) return null;
        if (path.isEmpty()) return defaults;
        Object o = defaults.get(path, null);
        return o instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
