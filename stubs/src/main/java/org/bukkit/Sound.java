// Stand-in for the Bukkit/Spigot API (org.bukkit.Sound) for the HorseRacing project: the sounds the plug-in names.
package org.bukkit;

public enum Sound {
    BLOCK_NETHERITE_BLOCK_STEP,
    ENTITY_ENDER_DRAGON_GROWL,
    ENTITY_HORSE_ANGRY,
    ITEM_TRIDENT_RIPTIDE_2,
    UI_TOAST_CHALLENGE_COMPLETE
}
