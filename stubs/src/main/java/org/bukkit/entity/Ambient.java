// Stand-in for the Paper API (org.bukkit.entity.Ambient): a kind of entity, named by MyCoreTools' entity catalog.
package org.bukkit.entity;

public interface Ambient extends Mob {
}
