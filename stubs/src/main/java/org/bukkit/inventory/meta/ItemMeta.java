// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.meta.ItemMeta) for the HorseRacing project:
// an item's display name, lore, enchantments and flags. ItemStack hands out copies of it.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    /** The display name, or "" when the item has none (as Spigot answers). */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = (name == null || name.isEmpty()) ? null : name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    /** A copy of the lore lines, or null when there is none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = (lore == null || lore.isEmpty()) ? null : new ArrayList<>(lore);
    }

    /** Adds (or changes the level of) an enchantment; true if the meta changed. */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > 3)) {
            return false; // LURE's levels are 1..3
        }
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(EnumSet.copyOf(flags));
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta m)) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", flags=" + flags + "}";
    }
}
