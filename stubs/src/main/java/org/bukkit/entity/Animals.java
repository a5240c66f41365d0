// Stand-in for the Paper API (org.bukkit.entity.Animals): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Animals extends Mob {
}
