// Stand-in for the Bukkit/Spigot API (org.bukkit.Material) for the HorseRacing project:
// only the materials the plug-in names, plus STONE and GRASS_BLOCK for building test tracks with /setblock.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Unlisted Bukkit materials fail valueOf in this stub.
 */
public enum Material {
    AIR,
    STONE,
    GRASS_BLOCK,
    DIRT,
    SHORT_GRASS,
    TALL_GRASS,
    FERN,
    LARGE_FERN,
    DEAD_BUSH,
    IRON_BARS,
    GOLD_BLOCK,
    IRON_BLOCK,
    COPPER_BLOCK,
    EMERALD_BLOCK,
    GRAY_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE,
    RED_WOOL,
    GREEN_WOOL,
    CHEST,
    TARGET,
    TNT,
    PLAYER_HEAD,
    ARROW,
    BARRIER,
    BLAZE_ROD,
    BOOK,
    PAPER,
    COPPER_INGOT,
    IRON_INGOT,
    IRON_NUGGET,
    GOLD_NUGGET,
    DIAMOND,
    EMERALD,
    LAVA_BUCKET,
    SADDLE,
    STICK,
    WOODEN_AXE,
    WOODEN_HOE,
    WOODEN_SWORD;

    public boolean isAir() {
        return this == AIR;
    }

    /** Fresh block data of this material (its default state). */
    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
