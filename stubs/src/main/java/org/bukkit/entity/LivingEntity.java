// Stand-in for the Paper API (org.bukkit.entity.LivingEntity).
package org.bukkit.entity;

import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
    /** The block the entity looks at, if within maxDistance blocks; null otherwise. */
    Block getTargetBlockExact(int maxDistance);
}
