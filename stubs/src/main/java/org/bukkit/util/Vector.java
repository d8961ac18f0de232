// Stand-in for the Bukkit/Spigot API (org.bukkit.util.Vector) for the HorseRacing project:
// a mutable 3D vector with the maths the plug-in calls.
package org.bukkit.util;

import java.util.Objects;

public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
        this(0, 0, 0);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector v) {
        x += v.x; y += v.y; z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x; y -= v.y; z -= v.z;
        return this;
    }

    public Vector multiply(double m) {
        x *= m; y *= m; z *= m;
        return this;
    }

    public double dot(Vector v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    /** Scales to length 1 (a zero vector becomes NaN, as in Bukkit). */
    public Vector normalize() {
        double len = length();
        x /= len; y /= len; z /= len;
        return this;
    }

    /** Rotates around the Y axis by the given angle in radians. */
    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double nx = cos * x + sin * z;
        double nz = -sin * x + cos * z;
        x = nx;
        z = nz;
        return this;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector v)) return false;
        return Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    @Override
    public int hashCode() {
        // Hashes coordinates rounded to millionths; Bukkit hashes their exact bits, so its hashes
        // differ.
        return Objects.hash(Math.round(x * 1e6), Math.round(y * 1e6), Math.round(z * 1e6));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
