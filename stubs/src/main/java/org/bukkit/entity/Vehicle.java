// Stand-in for the Paper API (org.bukkit.entity.Vehicle): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
