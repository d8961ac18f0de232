// Stand-in for the Bukkit/Spigot API (org.bukkit.command.TabCompleter) for the HorseRacing project.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Completions for the last argument (args holds at least one, possibly empty, element). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
