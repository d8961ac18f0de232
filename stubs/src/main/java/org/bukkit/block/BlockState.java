// Stand-in for the Bukkit/Spigot API (org.bukkit.block.BlockState) for the HorseRacing project:
// the type and data a block had when captured; update(...) writes them back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private final BlockData data;

    /** Made by Block.getState(). */
    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    /**
     * Writes the captured block back (the stand-in world has no physics). Without force this only happens when the block still has the
     * captured type; returns whether it was written.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data.clone());
        return true;
    }
}
