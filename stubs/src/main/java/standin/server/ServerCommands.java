// Part of the stand-in Minecraft server for the HorseRacing project (not the Bukkit API):
// the server's own commands /tp, /setblock, /weather and /eco (operator only, like on a real server).
package standin.server;

import java.util.List;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class ServerCommands {
    private ServerCommands() {
    }

    static void registerAll(Server server, World world, Economy economy) {
        server.registerCommand(new Tp(), List.of("teleport"));
        server.registerCommand(new SetBlock(world), List.of());
        server.registerCommand(new Weather(world), List.of());
        server.registerCommand(new Eco(economy), List.of());
    }

    /** A coordinate, absolute or relative to base with a leading "~". */
    private static double coordinate(String arg, double base) {
        if (arg.startsWith("~")) {
            return base + (arg.length() == 1 ? 0 : Double.parseDouble(arg.substring(1)));
        }
        return Double.parseDouble(arg);
    }

    private abstract static class OpCommand extends Command {
        OpCommand(String name, String usage) {
            super(name);
            setPermission("minecraft.command." + name);
            setUsage(usage);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!testPermission(sender)) return true;
            try {
                if (!run(sender, args)) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + getUsage());
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Not a number: " + e.getMessage());
                sender.sendMessage(ChatColor.RED + "Usage: " + getUsage());
            }
            return true;
        }

        abstract boolean run(CommandSender sender, String[] args);
    }

    /** /tp x y z — moves the player, keeping where he looks. */
    private static final class Tp extends OpCommand {
        Tp() {
            super("tp", "/tp <x> <y> <z>");
        }

        @Override
        boolean run(CommandSender sender, String[] args) {
            // Unlike vanilla /tp, only three coordinates are accepted: no target player, entity
            // selector or rotation arguments.
            if (args.length != 3 || !(sender instanceof Entity entity)) return false;
            Location from = entity.getLocation();
            Location to = new Location(from.getWorld(), coordinate(args[0], from.getX()),
                    coordinate(args[1], from.getY()), coordinate(args[2], from.getZ()), from.getYaw(), from.getPitch());
            entity.teleport(to);
            sender.sendMessage(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f",
                    sender.getName(), to.getX(), to.getY(), to.getZ()));
            return true;
        }
    }

    /** /setblock x y z MATERIAL — sets one block of the world. */
    private static final class SetBlock extends OpCommand {
        private final World world;

        SetBlock(World world) {
            super("setblock", "/setblock <x> <y> <z> <material>");
            this.world = world;
        }

        @Override
        boolean run(CommandSender sender, String[] args) {
            if (args.length != 4) return false;
            Location base = sender instanceof Entity e ? e.getLocation() : new Location(world, 0, 0, 0);
            int x = (int) Math.floor(coordinate(args[0], base.getBlockX()));
            int y = (int) Math.floor(coordinate(args[1], base.getBlockY()));
            int z = (int) Math.floor(coordinate(args[2], base.getBlockZ()));
            // Unlike vanilla /setblock, the block is looked up as a Bukkit Material name after
            // dropping a minecraft: prefix, so block states and the replace, keep or destroy mode
            // are not accepted.
            String name = args[3].toUpperCase(Locale.ROOT);
            if (name.startsWith("MINECRAFT:")) name = name.substring("MINECRAFT:".length());
            Material material;
            try {
                material = Material.valueOf(name);
            } catch (IllegalArgumentException e) {
                sender.sendMessage(ChatColor.RED + "Unknown material: " + args[3]);
                return true;
            }
            base.getWorld().getBlockAt(x, y, z).setType(material);
            sender.sendMessage("Changed the block at " + x + ", " + y + ", " + z + " to " + material);
            return true;
        }
    }

    /** /weather clear|rain */
    private static final class Weather extends OpCommand {
        private final World world;

        Weather(World world) {
            super("weather", "/weather <clear|rain>");
            this.world = world;
        }

        @Override
        boolean run(CommandSender sender, String[] args) {
            if (args.length != 1) return false;
            // Vanilla /weather also takes thunder and an optional duration; this stub knows only
            // clear and rain, with no duration.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "clear" -> {
                    world.setStorm(false);
                    world.setThundering(false);
                }
                case "rain" -> {
                    world.setStorm(true);
                    world.setThundering(false);
                }
                default -> {
                    return false;
                }
            }
            sender.sendMessage("Set the weather to " + args[0].toLowerCase(Locale.ROOT));
            return true;
        }
    }

    /** /eco give &lt;amount&gt; — deposits to the player's Vault balance. */
    private static final class Eco extends OpCommand {
        private final Economy economy;

        Eco(Economy economy) {
            super("eco", "/eco give <amount>");
            this.economy = economy;
        }

        @Override
        boolean run(CommandSender sender, String[] args) {
            // EssentialsX's /eco give names a target player before the amount; this stub takes
            // only the amount and pays the sending player.
            if (args.length != 2 || !args[0].equalsIgnoreCase("give") || !(sender instanceof Player player)) {
                return false;
            }
            double amount = Double.parseDouble(args[1]);
            EconomyResponse r = economy.depositPlayer(player, amount);
            if (!r.transactionSuccess()) {
                sender.sendMessage(ChatColor.RED + r.errorMessage);
                return true;
            }
            sender.sendMessage("Gave " + economy.format(amount) + " to " + player.getName()
                    + " (balance " + economy.format(r.balance) + ")");
            return true;
        }
    }
}
