// Stand-in for the Paper API (org.bukkit.inventory.ItemFactory): makes the meta that suits an item type.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);
}
