// Stand-in for the Bukkit/Spigot API (org.bukkit.attribute.Attribute) for the HorseRacing project:
// the attributes the plug-in names.
package org.bukkit.attribute;

/**
 * Only two constants here; Bukkit's enum has many more.
 */
public enum Attribute {
    GENERIC_MOVEMENT_SPEED,
    GENERIC_SCALE
}
