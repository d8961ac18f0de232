// Stand-in for the Bukkit/Spigot API (org.bukkit.block.Block) for the HorseRacing project:
// a handle on one block position of a stand-in world; reads and writes go to the world's block map.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * A class here; in Bukkit, Block is an interface whose instances the server makes.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    /** Made by World.getBlockAt. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block's corner position (its lowest x, y, z). */
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /** Sets the block (the stand-in world has no physics, so applyPhysics changes nothing). */
    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }

    /** A copy of the block's data. */
    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    /** A snapshot of the block now; update() puts it back. */
    public BlockState getState() {
        return new BlockState(this, getBlockData());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Block b)) return false;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
