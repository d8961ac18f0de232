// Stand-in for the Bukkit/Spigot API (org.bukkit.entity.Horse) for the HorseRacing project:
// a horse-sized entity (1.4 wide, 1.6 high) with tamed/owner flags, a saddle inventory and attributes.
// It has no AI: it stays where it is put unless teleported or given a velocity.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.InventoryHolder;

public class Horse extends Entity implements InventoryHolder {
    private final HorseInventory inventory = new HorseInventory(this);
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private boolean tamed;
    private AnimalTamer owner;

    /** Made by World.spawnEntity(location, EntityType.HORSE). */
    public Horse(Location location) {
        super(UUID.randomUUID(), location, 1.4, 1.6, 1.52);
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(Attribute.GENERIC_MOVEMENT_SPEED, 0.225));
        attributes.put(Attribute.GENERIC_SCALE, new AttributeInstance(Attribute.GENERIC_SCALE, 1.0));
    }

    @Override
    public HorseInventory getInventory() {
        return inventory;
    }

    /** The attribute, or null if a horse does not have it. */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
        if (!tamed) owner = null;
    }

    public AnimalTamer getOwner() {
        return owner;
    }

    /** Sets the owner (null for none); a horse with an owner is tamed. */
    public void setOwner(AnimalTamer tamer) {
        this.owner = tamer;
        if (tamer != null) tamed = true;
    }
}
