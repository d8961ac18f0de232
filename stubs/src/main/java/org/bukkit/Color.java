// Stand-in for the Bukkit/Spigot API (org.bukkit.Color) for the HorseRacing project:
// an RGB colour; only the constants the plug-in names.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color(0xFF, 0x00, 0x00);
    public static final Color YELLOW = new Color(0xFF, 0xFF, 0x00);
    public static final Color LIME = new Color(0x00, 0xFF, 0x00);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int asRGB() {
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }

    @Override
    public String toString() {
        return String.format("Color:[rgb0x%06X]", asRGB());
    }
}
