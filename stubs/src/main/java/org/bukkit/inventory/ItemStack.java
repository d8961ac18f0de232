// Stand-in for the Bukkit/Spigot API (org.bukkit.inventory.ItemStack) for the HorseRacing project:
// a material, an amount and a meta; getItemMeta hands out a copy, setItemMeta stores a copy.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of this item's meta (empty if it has none); null for AIR, which cannot carry meta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /** Stores a copy of the meta (null removes it). */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta != null && type.isAir()) return false;
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** True if the meta holds anything (a name, lore, enchantments or flags). */
    public boolean hasItemMeta() {
        return meta != null && !isEmpty(meta);
    }

    /** Same material and same meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(normalMeta(), other.normalMeta());
    }

    private ItemMeta normalMeta() {
        return hasItemMeta() ? meta : null;
    }

    private static boolean isEmpty(ItemMeta m) {
        return !m.hasDisplayName() && !m.hasLore() && !m.hasEnchants() && m.getItemFlags().isEmpty();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemStack other)) return false;
        return amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, normalMeta());
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
