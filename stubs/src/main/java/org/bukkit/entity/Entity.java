// Stand-in for the Bukkit/Spigot API (org.bukkit.entity.Entity) for the HorseRacing project:
// something in the world with a UUID, a position, a velocity, a name and a bounding box that follows it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class Entity {
    private final UUID uniqueId;
    private final double width;
    private final double height;
    private final double eyeHeight;
    private volatile Location location;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private volatile boolean dead;

    protected Entity(UUID uniqueId, Location location, double width, double height, double eyeHeight) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("An entity needs a location in a world");
        }
        this.uniqueId = uniqueId;
        this.location = location.clone();
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** A copy of the current position. */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves to a copy of the location (with its yaw and pitch); false if the entity was removed. */
    public boolean teleport(Location target) {
        if (dead || target == null || target.getWorld() == null) return false;
        this.location = target.clone();
        return true;
    }

    /** The position at eye height, looking the same way. */
    public Location getEyeLocation() {
        return location.clone().add(0, eyeHeight, 0);
    }

    public double getHeight() {
        return height;
    }

    /** The box around the entity: width wide, centred on x/z, from the feet up to height. */
    public BoundingBox getBoundingBox() {
        Location l = location;
        double half = width / 2.0;
        return new BoundingBox(l.getX() - half, l.getY(), l.getZ() - half,
                l.getX() + half, l.getY() + height, l.getZ() + half);
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean flag) {
        this.customNameVisible = flag;
    }

    /** The custom name, or the kind of entity. */
    public String getName() {
        return customName != null ? customName : getClass().getSimpleName();
    }

    /** Takes the entity out of the world for good. */
    public void remove() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + uniqueId + ", " + location + "}";
    }
}
