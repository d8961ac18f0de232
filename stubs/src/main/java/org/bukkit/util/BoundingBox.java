// Stand-in for the Bukkit/Spigot API (org.bukkit.util.BoundingBox) for the HorseRacing project:
// a mutable axis-aligned box with the overlap/expand maths the plug-in calls.
package org.bukkit.util;

import org.bukkit.Location;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    /** The box spanned by two corners (in any order). */
    public static BoundingBox of(Location corner1, Location corner2) {
        return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(),
                corner2.getX(), corner2.getY(), corner2.getZ());
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); maxX = Math.max(x1, x2);
        minY = Math.min(y1, y2); maxY = Math.max(y1, y2);
        minZ = Math.min(z1, z2); maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    /** Grows by the given amounts on the negative and positive side of each axis (negative values shrink). */
    public BoundingBox expand(double negX, double negY, double negZ, double posX, double posY, double posZ) {
        double nMinX = minX - negX, nMaxX = maxX + posX;
        double nMinY = minY - negY, nMaxY = maxY + posY;
        double nMinZ = minZ - negZ, nMaxZ = maxZ + posZ;
        // shrinking past the centre collapses the axis onto the centre
        if (nMinX > nMaxX) { double c = (nMinX + nMaxX) / 2; nMinX = c; nMaxX = c; }
        if (nMinY > nMaxY) { double c = (nMinY + nMaxY) / 2; nMinY = c; nMaxY = c; }
        if (nMinZ > nMaxZ) { double c = (nMinZ + nMaxZ) / 2; nMinZ = c; nMaxZ = c; }
        minX = nMinX; maxX = nMaxX; minY = nMinY; maxY = nMaxY; minZ = nMinZ; maxZ = nMaxZ;
        return this;
    }

    /** Grows by x, y and z on both sides of each axis. */
    public BoundingBox expand(double x, double y, double z) {
        return expand(x, y, z, x, y, z);
    }

    /** Grows by the same amount on every side. */
    public BoundingBox expand(double expansion) {
        return expand(expansion, expansion, expansion);
    }

    /** Grows only on the side the direction points to, by direction component times expansion. */
    public BoundingBox expand(Vector direction, double expansion) {
        double dx = direction.getX() * expansion;
        double dy = direction.getY() * expansion;
        double dz = direction.getZ() * expansion;
        return expand(dx < 0 ? -dx : 0, dy < 0 ? -dy : 0, dz < 0 ? -dz : 0,
                dx > 0 ? dx : 0, dy > 0 ? dy : 0, dz > 0 ? dz : 0);
    }

    /** True if the boxes share some volume (touching faces do not count). */
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX
                && minY < o.maxY && maxY > o.minY
                && minZ < o.maxZ && maxZ > o.minZ;
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BoundingBox b)) return false;
        return minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ
                + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
