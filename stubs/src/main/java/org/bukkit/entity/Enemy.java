// Stand-in for the Paper API (org.bukkit.entity.Enemy): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
