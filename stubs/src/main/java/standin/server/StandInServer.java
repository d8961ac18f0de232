// Part of the stand-in Minecraft server for the HorseRacing project (not the Bukkit API):
// loads a plug-in the way a Spigot/Paper server does, gives it one world ("world") and one player,
// a Vault economy, a scheduler ticking 20 times a second, and a console of player actions.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.bukkit.util.Vector;

public final class StandInServer {
    /** Ticks per second of real time in console mode. */
    public static final int TICKS_PER_SECOND = 20;
    private static final String PLAYER_NAME = "Steve";
    private static final String EOF = "\u0000EOF";

    private final File serverDir;
    private final boolean consoleMode;
    private final Object outputLock = new Object();
    private final StringBuilder captured = new StringBuilder();
    private final Server server;
    private final World world;
    private final Player player;
    private final Economy economy;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginYml> descriptions = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private volatile boolean stopped;

    private StandInServer(File serverDir, boolean consoleMode) {
        this.serverDir = serverDir;
        this.consoleMode = consoleMode;
        this.server = new Server(this::emit);
        this.world = new World("world");
        server.addWorld(world);
        this.player = new Player(server, PLAYER_NAME, new Location(world, 0.5, 64.0, 0.5));
        server.addPlayer(player);
        VaultPlugin vault = new VaultPlugin(server);
        server.getPluginManager().addPlugin(vault);
        this.economy = new Economy();
        server.getServicesManager().register(Economy.class, economy, vault);
        ServerCommands.registerAll(server, world, economy);
        Bukkit.setServer(server);
    }

    // =====================================================================
    // Test API
    // =====================================================================

    /**
     * Starts a server in serverDir with the plug-in in pluginSource (its jar, or a classes folder holding
     * plugin.yml and the classes): reads plugin.yml, creates the main class through a class loader over
     * pluginSource (parent: this class's loader), registers its commands and permissions, and enables it
     * with the data folder serverDir/plugins/&lt;name&gt;/. Vault and its Economy are there before onEnable.
     * Throws IllegalStateException if the plug-in cannot be loaded or its onEnable throws.
     */
    public static StandInServer start(File serverDir, File pluginSource) {
        StandInServer s = new StandInServer(serverDir, false);
        try {
            s.load(pluginSource);
        } catch (Exception e) {
            Bukkit.setServer(null);
            throw new IllegalStateException("Could not load plug-in from " + pluginSource + ": " + e.getMessage(), e);
        }
        Throwable failure = s.enableAll();
        if (failure != null) {
            throw new IllegalStateException("Plug-in failed to enable: " + failure, failure);
        }
        return s;
    }

    /**
     * Runs one console line as the player would (see STANDIN.md "The console"); returns what was printed
     * while it ran. Here "wait N" advances N*20 ticks at once, without sleeping.
     */
    public String console(String line) {
        beginCapture();
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        if (words[0].equalsIgnoreCase("wait")) {
            Integer ticks = waitTicks(words);
            if (ticks != null) {
                for (int i = 0; i < ticks; i++) tickOnce();
            }
        } else if (words[0].equalsIgnoreCase("stop")) {
            stop();
        } else {
            execute(line.strip().isEmpty() ? "" : line.stripLeading());
        }
        return endCapture();
    }

    /** Advances the given number of ticks (due tasks run, moving entities move); returns what was printed. */
    public String tick(int ticks) {
        beginCapture();
        for (int i = 0; i < ticks; i++) {
            tickOnce();
        }
        return endCapture();
    }

    /** The one player (an operator until setOp(false)). */
    public Player player() {
        return player;
    }

    /** The (first) loaded plug-in. */
    public Plugin plugin() {
        return plugins.isEmpty() ? null : plugins.get(0);
    }

    /** Disables the plug-ins (onDisable) and cancels their tasks. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin p = plugins.get(i);
            if (p.isEnabled()) {
                server.getLogger().info("[" + p.getName() + "] Disabling " + fullName(i));
            }
            server.getPluginManager().disablePlugin(p);
        }
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing to release
            }
        }
        if (Bukkit.getServer() == server) {
            Bukkit.setServer(null);
        }
    }

    // =====================================================================
    // Console mode
    // =====================================================================

    /**
     * Console mode: args[0] is the server folder (default "server"); loads every plugins/*.jar, then reads
     * standard input line by line while ticking 20 times a second. "stop" or the end of input stops.
     */
    public static void main(String[] args) {
        File dir = new File(args.length > 0 ? args[0] : "server");
        StandInServer s = new StandInServer(dir, true);
        File[] jars = new File(dir, "plugins").listFiles(f -> f.isFile() && f.getName().endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            s.server.getLogger().warning("No plug-in jars in " + new File(dir, "plugins").getAbsolutePath());
        } else {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    s.load(jar);
                } catch (Exception e) {
                    s.server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "'", e);
                }
            }
        }
        s.enableAll();
        s.server.getLogger().info("Done. World \"world\", player " + PLAYER_NAME
                + " (operator). Console verbs: /<command>, click left|right x y z, hold N, inv, gui N, close, "
                + "tab <line>, horses, particles, wait N, stop");
        s.runConsole(System.in);
        System.exit(0);
    }

    private void runConsole(InputStream in) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // treat as end of input
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        long tickNanos = 1_000_000_000L / TICKS_PER_SECOND;
        long next = System.nanoTime();
        long resumeAtTick = 0;
        outer:
        while (!stopped) {
            while (server.getScheduler().getCurrentTick() >= resumeAtTick) {
                String line = lines.poll();
                if (line == null) break;
                if (line.equals(EOF)) {
                    stop();
                    break outer;
                }
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                System.out.println("> " + trimmed);
                String[] words = trimmed.split("\\s+");
                if (words[0].equalsIgnoreCase("wait")) {
                    Integer ticks = waitTicks(words);
                    if (ticks != null) resumeAtTick = server.getScheduler().getCurrentTick() + ticks;
                    continue;
                }
                if (words[0].equalsIgnoreCase("stop")) {
                    stop();
                    break outer;
                }
                execute(line.stripLeading());
            }
            tickOnce();
            next += tickNanos;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    stop();
                }
            } else if (-sleep > 1_000_000_000L) {
                next = System.nanoTime(); // far behind: do not try to catch up
            }
        }
    }

    /** "wait N" (seconds, may be fractional) as ticks; prints a hint and returns null when malformed. */
    private Integer waitTicks(String[] words) {
        try {
            double seconds = Double.parseDouble(words[1]);
            if (seconds < 0) throw new NumberFormatException();
            return (int) Math.round(seconds * TICKS_PER_SECOND);
        } catch (RuntimeException e) {
            server.print("Usage: wait <seconds>");
            return null;
        }
    }

    // =====================================================================
    // Loading and enabling
    // =====================================================================

    private void load(File source) throws Exception {
        if (!source.exists()) {
            throw new IOException("No such file or folder: " + source);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
                StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            loader.close();
            throw new IOException("No plugin.yml in " + source);
        }
        PluginYml desc = PluginYml.read(yml);
        Class<?> mainClass = Class.forName(desc.main(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            loader.close();
            throw new IOException("main class " + desc.main() + " does not extend JavaPlugin");
        }
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.init(server, desc.name(), new File(new File(serverDir, "plugins"), desc.name()), loader);

        for (Map.Entry<String, String> perm : desc.permissions().entrySet()) {
            server.getPluginManager().addPermission(perm.getKey(), perm.getValue());
        }
        for (Map.Entry<String, PluginYml.CommandEntry> c : desc.commands().entrySet()) {
            PluginCommand command = new PluginCommand(c.getKey(), plugin);
            PluginYml.CommandEntry entry = c.getValue();
            if (entry.usage() != null) command.setUsage(entry.usage());
            command.setPermission(entry.permission());
            command.setPermissionMessage(entry.permissionMessage());
            server.registerCommand(command, entry.aliases());
        }
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        descriptions.add(desc);
        loaders.add(loader);
        server.getLogger().info("[" + desc.name() + "] Loading " + fullName(plugins.size() - 1));
    }

    /** Enables every loaded plug-in; returns the first failure (already logged), or null. */
    private Throwable enableAll() {
        Throwable first = null;
        for (int i = 0; i < plugins.size(); i++) {
            JavaPlugin p = plugins.get(i);
            server.getLogger().info("[" + p.getName() + "] Enabling " + fullName(i));
            try {
                server.getPluginManager().enablePlugin(p);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + fullName(i)
                        + " (Is it up to date?)", t);
                server.getPluginManager().disablePlugin(p);
                if (first == null) first = t;
            }
        }
        return first;
    }

    private String fullName(int index) {
        PluginYml d = descriptions.get(index);
        return d.name() + (d.version().isEmpty() ? "" : " v" + d.version());
    }

    // =====================================================================
    // Ticks
    // =====================================================================

    /** One tick: the scheduler runs due tasks, then entities with a velocity move (and slow down). */
    private void tickOnce() {
        if (stopped) return;
        server.getScheduler().mainThreadHeartbeat();
        for (World w : server.getWorlds()) {
            for (Entity e : w.getEntities()) {
                Vector v = e.getVelocity();
                if (v.lengthSquared() == 0) continue;
                e.teleport(e.getLocation().add(v));
                v.multiply(0.546); // ground friction, roughly as in Minecraft
                if (v.lengthSquared() < 0.003 * 0.003) v = new Vector();
                e.setVelocity(v);
            }
        }
    }

    // =====================================================================
    // Console verbs
    // =====================================================================

    /** Runs a console line other than wait/stop (leading blanks removed; trailing ones matter to "tab"). */
    private void execute(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        try {
            if (line.startsWith("/")) {
                server.dispatchCommand(player, line.substring(1).stripTrailing());
                return;
            }
            String[] w = line.trim().split("\\s+");
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "click" -> click(w);
                case "hold" -> hold(w);
                case "inv" -> printPlayerInventory();
                case "gui" -> guiClick(w);
                case "close" -> close();
                case "tab" -> tabComplete(line.length() > 4 ? line.substring(4).stripLeading() : "");
                case "horses" -> listHorses();
                case "particles" -> listParticles();
                default -> server.print("Unknown console verb: " + w[0] + " (verbs: /<command>, click left|right x y z, "
                        + "hold N, inv, gui N, close, tab <line>, horses, particles, wait N, stop)");
            }
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + line, t);
        }
    }

    /** click left|right x y z: the player clicks that block with the held item. */
    private void click(String[] w) {
        if (w.length != 5 || !(w[1].equalsIgnoreCase("left") || w[1].equalsIgnoreCase("right"))) {
            server.print("Usage: click left|right <x> <y> <z>");
            return;
        }
        int x, y, z;
        try {
            x = Integer.parseInt(w[2]);
            y = Integer.parseInt(w[3]);
            z = Integer.parseInt(w[4]);
        } catch (NumberFormatException e) {
            server.print("Usage: click left|right <x> <y> <z> (whole block coordinates)");
            return;
        }
        Action action = w[1].equalsIgnoreCase("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
        Block block = player.getWorld().getBlockAt(x, y, z);
        ItemStack held = player.getInventory().getItemInMainHand();
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, action,
                held.getType().isAir() ? null : held, block, EquipmentSlot.HAND));
    }

    /** hold N: the player holds hotbar slot N (0-8). */
    private void hold(String[] w) {
        int slot;
        try {
            slot = Integer.parseInt(w[1]);
            player.getInventory().setHeldItemSlot(slot);
        } catch (RuntimeException e) {
            server.print("Usage: hold <0-8>");
            return;
        }
        ItemStack held = player.getInventory().getItem(slot);
        server.print("Holding slot " + slot + ": " + (held == null ? "empty" : Server.describe(held)));
    }

    private void printPlayerInventory() {
        PlayerInventory inv = player.getInventory();
        StringBuilder sb = new StringBuilder("[Inventory] ").append(player.getName())
                .append(" (holding slot ").append(inv.getHeldItemSlot()).append(')');
        boolean any = false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            any = true;
            sb.append("\n  ").append(i).append(": ").append(Server.describe(item));
            if (i == inv.getHeldItemSlot()) sb.append("  <- held");
        }
        if (!any) sb.append("\n  (empty)");
        server.print(sb.toString());
    }

    private boolean guiOpen(InventoryView view) {
        Inventory top = view.getTopInventory();
        return !(top.getHolder() == player && top.getSize() == 5); // the 5-slot crafting grid is the player's own view
    }

    /** gui N: the player clicks raw slot N of the open inventory. */
    private void guiClick(String[] w) {
        InventoryView view = player.getOpenInventory();
        if (!guiOpen(view)) {
            server.print("No inventory is open");
            return;
        }
        int raw;
        try {
            raw = Integer.parseInt(w[1]);
        } catch (RuntimeException e) {
            server.print("Usage: gui <slot>");
            return;
        }
        if (view.getInventory(raw) == null) {
            server.print("Slot " + raw + " is outside the open inventory (0-" + (view.getTopInventory().getSize() + 35) + ")");
            return;
        }
        server.getPluginManager().callEvent(new InventoryClickEvent(view, raw));
    }

    /** close: the player closes the open inventory. */
    private void close() {
        if (!guiOpen(player.getOpenInventory())) {
            server.print("No inventory is open");
            return;
        }
        player.closeInventory();
    }

    /** tab &lt;partial line&gt;: prints the completions a client would be offered. */
    private void tabComplete(String partial) {
        String text = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> completions = new ArrayList<>();
        int space = text.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> e : server.getCommands().entrySet()) {
                if (e.getValue().testPermissionSilent(player)) labels.add(e.getKey());
            }
            Collections.sort(labels);
            for (String label : StringUtil.copyPartialMatches(text, labels, new ArrayList<>())) {
                completions.add("/" + label);
            }
        } else {
            String label = text.substring(0, space).toLowerCase(Locale.ROOT);
            Command command = server.getCommands().get(label);
            if (command != null && command.testPermissionSilent(player)) {
                String[] args = text.substring(space + 1).split(" ", -1);
                List<String> result = command.tabComplete(player, label, args);
                if (result != null) completions.addAll(result);
            }
        }
        server.print(completions.isEmpty() ? "(no completions)" : String.join(", ", completions));
    }

    /** horses: each live horse with its name and position. */
    private void listHorses() {
        List<String> rows = new ArrayList<>();
        for (World w : server.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (e instanceof Horse h) {
                    Location l = h.getLocation();
                    rows.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f", h.getName(), l.getX(), l.getY(), l.getZ()));
                }
            }
        }
        server.print(rows.isEmpty() ? "(no horses)" : String.join("\n", rows));
    }

    /** particles: particle counts by type since the last call. */
    private void listParticles() {
        Map<String, Long> counts = new TreeMap<>();
        for (World w : server.getWorlds()) {
            for (Map.Entry<Particle, Long> e : w.takeParticleCounts().entrySet()) {
                counts.merge(e.getKey().name(), e.getValue(), Long::sum);
            }
        }
        List<String> rows = new ArrayList<>();
        counts.forEach((k, v) -> rows.add(k + " " + v));
        server.print(rows.isEmpty() ? "(no particles)" : String.join("\n", rows));
    }

    // =====================================================================
    // Output
    // =====================================================================

    private void emit(String text) {
        synchronized (outputLock) {
            System.out.println(text);
            if (!consoleMode) {
                captured.append(text).append('\n');
            }
        }
    }

    private void beginCapture() {
        synchronized (outputLock) {
            captured.setLength(0);
        }
    }

    private String endCapture() {
        synchronized (outputLock) {
            String s = captured.toString();
            captured.setLength(0);
            return s;
        }
    }
}
