// Stand-in for the Paper API (org.bukkit.entity.Boss): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Boss extends Entity {
}
