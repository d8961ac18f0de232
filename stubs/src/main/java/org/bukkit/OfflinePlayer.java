// Stand-in for the Bukkit/Spigot API (org.bukkit.OfflinePlayer) for the HorseRacing project:
// a player known by UUID, online or not (getPlayer is null when not online).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The online player, or null when not online. */
    Player getPlayer();
}
