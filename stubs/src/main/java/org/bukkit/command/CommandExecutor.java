// Stand-in for the Bukkit/Spigot API (org.bukkit.command.CommandExecutor) for the HorseRacing project.
package org.bukkit.command;

public interface CommandExecutor {
    /** Runs the command; false makes the server show the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
