// Stand-in for the Bukkit/Spigot API (org.bukkit.attribute.AttributeInstance) for the HorseRacing project:
// an entity's attribute with its base value (the stand-in has no modifiers, so the value is the base value).
package org.bukkit.attribute;

/**
 * A class here; Bukkit's AttributeInstance is an interface.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }
}
