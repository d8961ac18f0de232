// Stand-in for the Bukkit/Spigot API (org.bukkit.enchantments.Enchantment) for the HorseRacing project:
// only the enchantment the plug-in names.
package org.bukkit.enchantments;

/**
 * An enum here; Bukkit's Enchantment is not an enum.
 */
public enum Enchantment {
    LURE
}
