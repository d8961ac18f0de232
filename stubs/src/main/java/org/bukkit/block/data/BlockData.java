// Stand-in for the Bukkit/Spigot API (org.bukkit.block.data.BlockData) for the HorseRacing project:
// a block's material (the stand-in world keeps no further block state).
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        if (material == null) throw new IllegalArgumentException("Material cannot be null");
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public BlockData clone() {
        return new BlockData(material);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData b && b.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{minecraft:" + material.name().toLowerCase(java.util.Locale.ROOT) + "}";
    }
}
