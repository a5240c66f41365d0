// Stand-in for the Paper API (org.bukkit.inventory.Inventory).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    /** Puts the items in free slots; what didn't fit comes back by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
