// Part of the stand-in Minecraft server for the HorseRacing project (not the Bukkit API):
// what the server reads from a plug-in's plugin.yml.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * name, version and main class; each command with its usage, permission, permission message and
 * aliases; each permission with its default ("true", "false", "op" or "not op").
 */
record PluginYml(String name, String version, String main, Map<String, CommandEntry> commands,
        Map<String, String> permissions) {

    record CommandEntry(String usage, String permission, String permissionMessage, List<String> aliases) {
    }

    static PluginYml read(URL url) throws IOException {
        Object loaded;
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IOException("plugin.yml is not a mapping: " + url);
        }
        String name = text(map.get("name"));
        String main = text(map.get("main"));
        // Like Bukkit, a plugin.yml without name or main is rejected, but unlike Bukkit the name's
        // characters are not checked.
        if (name == null || main == null) {
            throw new IOException("plugin.yml needs 'name' and 'main': " + url);
        }
        String version = text(map.get("version"));

        Map<String, CommandEntry> commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<?, ?> c = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                List<String> aliases = new ArrayList<>();
                Object a = c.get("aliases");
                if (a instanceof List<?> list) {
                    for (Object o : list) aliases.add(String.valueOf(o));
                } else if (a != null) {
                    aliases.add(String.valueOf(a));
                }
                commands.put(String.valueOf(e.getKey()), new CommandEntry(text(c.get("usage")),
                        text(c.get("permission")), text(c.get("permission-message")), aliases));
            }
        }

        Map<String, String> permissions = new LinkedHashMap<>();
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                permissions.put(String.valueOf(e.getKey()), def == null ? "op" : String.valueOf(def));
            }
        }
        // A missing version becomes an empty string here, whereas Bukkit refuses a plugin.yml that
        // has no version.
        return new PluginYml(name, version == null ? "" : version, main, commands, permissions);
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
