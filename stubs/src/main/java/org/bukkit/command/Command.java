// Stand-in for the Bukkit/Spigot API (org.bukkit.command.Command) for the HorseRacing project:
// a named command with an optional permission and usage text.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

public abstract class Command {
    private final String name;
    private String permission;
    private String permissionMessage;
    private String usageMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    /** Runs the command; returns whether it succeeded. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of online players matching the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length == 0) return names;
        String last = args[args.length - 1];
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (StringUtil.startsWithIgnoreCase(p.getName(), last)) names.add(p.getName());
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    /** True if the sender has the command's permission (any of ';'-separated ones), or it needs none. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    /** Like testPermissionSilent, but tells the sender when the permission is missing. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        if (permissionMessage == null) {
            target.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                target.sendMessage(line);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
