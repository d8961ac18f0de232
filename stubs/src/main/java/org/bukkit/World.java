// Stand-in for the Bukkit/Spigot API (org.bukkit.World) for the HorseRacing project:
// blocks kept in a map (everything else is AIR), entities, force-loaded chunks, weather,
// and particle counts (spawned particles are only counted; sounds do nothing).
package org.bukkit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;

public class World {
    private record BlockPos(int x, int y, int z) {
    }

    private final String name;
    private final Map<BlockPos, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> forcedChunks = new HashSet<>();
    private final Map<Particle, Long> particleCounts = new EnumMap<>(Particle.class);
    private volatile boolean storm;
    private volatile boolean thundering;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // ---- blocks ----

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Material getType(int x, int y, int z) {
        BlockData data = blocks.get(new BlockPos(x, y, z));
        return data == null ? Material.AIR : data.getMaterial();
    }

    public void setType(int x, int y, int z, Material type) {
        setBlockData(x, y, z, type.createBlockData());
    }

    /** A copy of the block's data. */
    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(new BlockPos(x, y, z));
        return data == null ? Material.AIR.createBlockData() : data.clone();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        BlockPos pos = new BlockPos(x, y, z);
        if (data.getMaterial().isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, data.clone());
        }
    }

    // ---- chunks and weather ----

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public void setChunkForceLoaded(int x, int z, boolean forced) {
        synchronized (forcedChunks) {
            if (forced) {
                forcedChunks.add(chunkKey(x, z));
            } else {
                forcedChunks.remove(chunkKey(x, z));
            }
        }
    }

    public boolean isChunkForceLoaded(int x, int z) {
        synchronized (forcedChunks) {
            return forcedChunks.contains(chunkKey(x, z));
        }
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean hasStorm) {
        this.storm = hasStorm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    // ---- entities ----

    /** Spawns a new entity of the type at the location (the stand-in spawns horses only). */
    public Entity spawnEntity(Location location, EntityType type) {
        // Bukkit spawns any spawnable type; this stub throws for everything but HORSE.
        if (type != EntityType.HORSE) {
            throw new IllegalArgumentException("The stand-in world cannot spawn " + type);
        }
        Location at = location.clone();
        at.setWorld(this);
        return addEntity(new Horse(at));
    }

    /** Adds an entity made elsewhere (the stand-in server adds its player this way). */
    public <T extends Entity> T addEntity(T entity) {
        synchronized (entities) {
            entities.put(entity.getUniqueId(), entity);
        }
        return entity;
    }

    /** The live entities, in the order they were added. */
    public List<Entity> getEntities() {
        synchronized (entities) {
            purgeDead();
            return new ArrayList<>(entities.values());
        }
    }

    /** The live entity with this UUID, or null. */
    public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            Entity e = entities.get(uuid);
            if (e != null && e.isDead()) {
                entities.remove(uuid);
                return null;
            }
            return e;
        }
    }

    private void purgeDead() {
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext();) {
            if (it.next().isDead()) it.remove();
        }
    }

    // ---- particles and sounds ----

    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 0, null);
    }

    public void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, null);
    }

    public void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        spawnParticle(particle, location, count, 0, 0, 0, 0, data);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, data);
    }

    /**
     * Counts the particles (a count of 0 shows one particle). As on a real server, the data must be of
     * the particle's data type (DustOptions for DUST, BlockData for BLOCK, none for the others).
     */
    public <T> void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data) {
        if (particle == null) throw new IllegalArgumentException("Particle cannot be null");
        if (location == null) throw new IllegalArgumentException("Location cannot be null");
        Class<?> type = particle.getDataType();
        if (data == null && type != Void.class) {
            throw new IllegalArgumentException("missing required data " + type);
        }
        if (data != null && !type.isInstance(data)) {
            throw new IllegalArgumentException("data should be " + type + " got " + data.getClass());
        }
        synchronized (particleCounts) {
            // Bukkit sends the particles to nearby players; this stub only adds to a per-particle
            // count.
            particleCounts.merge(particle, (long) Math.max(1, count), Long::sum);
        }
    }

    /** Returns the particle counts since the last call and starts counting again (used by the stand-in server). */
    public Map<Particle, Long> takeParticleCounts() {
        synchronized (particleCounts) {
            Map<Particle, Long> copy = new EnumMap<>(Particle.class);
            copy.putAll(particleCounts);
            particleCounts.clear();
            return copy;
        }
    }

    /** Sounds are not played by the stand-in. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
