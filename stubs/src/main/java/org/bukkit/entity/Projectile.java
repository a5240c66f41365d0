// Stand-in for the Paper API (org.bukkit.entity.Projectile): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
