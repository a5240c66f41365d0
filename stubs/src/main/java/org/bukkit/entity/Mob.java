// Stand-in for the Paper API (org.bukkit.entity.Mob): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
