// Stand-in for the Bukkit/Spigot API (org.bukkit.command.CommandSender) for the HorseRacing project.
package org.bukkit.command;

/**
 * Bukkit's CommandSender extends Permissible and declares more methods.
 */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
