// Stand-in for the Paper API (org.bukkit.entity.AbstractVillager): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface AbstractVillager extends Mob {
}
