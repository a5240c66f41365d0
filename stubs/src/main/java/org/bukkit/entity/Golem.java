// Stand-in for the Paper API (org.bukkit.entity.Golem): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Golem extends Mob {
}
