// Stand-in for the Paper API (org.bukkit.entity.ArmorStand).
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

/**
 * Carries only three of Paper's ArmorStand methods.
 */
public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);
    void setBasePlate(boolean basePlate);
    void addEquipmentLock(EquipmentSlot slot, LockType lockType);

    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }
}
