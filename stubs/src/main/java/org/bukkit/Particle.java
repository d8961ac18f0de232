// Stand-in for the Bukkit/Spigot API (org.bukkit.Particle) for the HorseRacing project:
// the particles the plug-in names (as constants or as valueOf names that exist in current Minecraft).
// valueOf of any other name (e.g. the pre-1.20.5 names REDSTONE, SPELL_WITCH) throws IllegalArgumentException.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Particle {
    ANGRY_VILLAGER,
    BLOCK(BlockData.class),
    CLOUD,
    COMPOSTER,
    CRIT,
    DUST(DustOptions.class),
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    POOF,
    SMOKE,
    SNOWFLAKE,
    SOUL,
    SOUL_FIRE_FLAME,
    SWEEP_ATTACK,
    WITCH;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The class of the data this particle needs (Void when it takes none). */
    public Class<?> getDataType() {
        return dataType;
    }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
