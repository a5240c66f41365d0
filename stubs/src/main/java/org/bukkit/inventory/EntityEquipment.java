// Stand-in for the Paper API (org.bukkit.inventory.EntityEquipment): what an entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setHelmet(ItemStack helmet);
    void setChestplate(ItemStack chestplate);
    void setLeggings(ItemStack leggings);
    void setItemInMainHand(ItemStack item);
}
