// Stand-in for the Bukkit/Spigot API (org.bukkit.Server) for the HorseRacing project:
// what the stand-in server holds: worlds, the player, plug-ins, services, scheduler and commands.
// Everything the server prints (messages, broadcasts, log lines, opened inventories) goes, with colour
// codes stripped, to the output given to the constructor.
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Logger logger;

    /** output receives each printed text, already stripped of colour codes. */
    public Server(Consumer<String> output) {
        this.output = output;
        this.logger = createLogger("");
    }

    // ---- API ----

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The world with this name, or null. */
    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public Player getPlayer(UUID id) {
        for (Player p : players) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    /** The online player with exactly this name (ignoring case), or null. */
    public Player getPlayer(String name) {
        for (Player p : players) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** The online player with that UUID, or a record of a player who is not online. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new NotOnline(id);
    }

    private record NotOnline(UUID getUniqueId) implements OfflinePlayer {
        @Override
        public Player getPlayer() {
            return null;
        }
    }

    /** The live entity (horse or player) with this UUID in any world, or null. */
    public Entity getEntity(UUID id) {
        for (World w : getWorlds()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    /** Shows the message to every player (printed once); returns how many players got it. */
    public int broadcastMessage(String message) {
        print(message);
        return players.size();
    }

    /** A chest-like inventory; the size must be a multiple of 9 from 9 to 54. */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new Inventory(owner, size, title);
    }

    /** The plug-in command with this name or alias, or null. */
    public PluginCommand getPluginCommand(String name) {
        Command c = commands.get(name.toLowerCase(Locale.ROOT));
        return c instanceof PluginCommand pc ? pc : null;
    }

    /**
     * Runs a command line (without the slash) for the sender: finds the command by its first word,
     * tells the sender when there is none, and reports a command's exception as an internal error.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = commands.get(label);
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        try {
            target.execute(sender, label, args);
        } catch (Throwable t) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            String owner = target instanceof PluginCommand pc ? " in plugin " + pc.getPlugin().getName() : "";
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'" + owner, t);
        }
        return true;
    }

    // ---- used by the stand-in server program ----

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    /** Adds the player to the online players and to its world. */
    public void addPlayer(Player player) {
        players.add(player);
        player.getWorld().addEntity(player);
    }

    /** Registers a command under its name and aliases (lower case); existing labels are kept. */
    public void registerCommand(Command command, List<String> aliases) {
        commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : aliases) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Label -> command, for completing command names. */
    public Map<String, Command> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    /** Prints text (colour codes stripped). */
    public void print(String text) {
        output.accept(ChatColor.stripColor(String.valueOf(text)));
    }

    /** Prints chat components: their plain text, then the command of each clickable part in brackets. */
    public void printComponents(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        List<String> clicks = new ArrayList<>();
        for (BaseComponent c : components) {
            text.append(c.toPlainText());
            collectClicks(c, clicks);
        }
        for (String click : clicks) {
            text.append(" [").append(click).append(']');
        }
        print(text.toString());
    }

    private static void collectClicks(BaseComponent c, List<String> out) {
        ClickEvent click = c.getClickEvent();
        if (click != null && !out.contains(click.getValue())) {
            out.add(click.getValue());
        }
        if (c.getExtra() != null) {
            for (BaseComponent extra : c.getExtra()) {
                collectClicks(extra, out);
            }
        }
    }

    /** Prints an opened inventory: its title, then each filled slot with material, amount, name and lore. */
    public void printInventory(InventoryView view) {
        Inventory top = view.getTopInventory();
        StringBuilder sb = new StringBuilder("[GUI] ").append(view.getTitle())
                .append(" (").append(top.getSize()).append(" slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null) {
                sb.append('\n').append("  ").append(i).append(": ").append(describe(item));
            }
        }
        print(sb.toString());
    }

    /** One line about an item: MATERIAL xAMOUNT "name" {lore | lore} (enchanted). */
    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder().append(item.getType()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                sb.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                sb.append(" {").append(String.join(" | ", meta.getLore())).append('}');
            }
            if (meta.hasEnchants()) {
                StringBuilder ench = new StringBuilder();
                for (Map.Entry<Enchantment, Integer> e : meta.getEnchants().entrySet()) {
                    if (ench.length() > 0) ench.append(", ");
                    ench.append(e.getKey()).append(' ').append(e.getValue());
                }
                sb.append(" (enchanted: ").append(ench).append(')');
            }
        }
        return ChatColor.stripColor(sb.toString());
    }

    /** A logger printing "[LEVEL] prefix message" (and a stack trace if any) to the server output. */
    public Logger createLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String msg = record.getMessage();
                if (record.getParameters() != null && record.getParameters().length > 0 && msg != null) {
                    try {
                        msg = MessageFormat.format(msg, record.getParameters());
                    } catch (IllegalArgumentException ignored) {
                        // keep the raw message
                    }
                }
                StringBuilder sb = new StringBuilder("[").append(record.getLevel().getName()).append("] ")
                        .append(prefix).append(msg);
                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append('\n').append(sw.toString().stripTrailing());
                }
                print(sb.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }
}
