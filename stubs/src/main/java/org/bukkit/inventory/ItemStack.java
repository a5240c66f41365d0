// Stand-in for the Paper API (org.bukkit.inventory.ItemStack): an item with its meta (name, lore, persistent data).
package org.bukkit.inventory;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }

    /** True once meta was set on this item; a plain item has none. */
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of this item's meta (a fresh one for a plain item); null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}"; }
}
