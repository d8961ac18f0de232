// Stand-in for the Bukkit/Spigot API (org.bukkit.event.block.Action) for the HorseRacing project:
// the two clicks the stand-in server fires (console verb "click left|right x y z").
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK
}
