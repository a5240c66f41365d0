// Stand-in for the Paper API (org.bukkit.entity.WaterMob): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface WaterMob extends Mob {
}
