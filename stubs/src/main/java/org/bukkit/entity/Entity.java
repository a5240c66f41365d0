// Stand-in for the Paper API (org.bukkit.entity.Entity): only the members MyCoreTools and the stand-in server use.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    /** The horizontal direction the entity faces. */
    BlockFace getFacing();
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    Component customName();
    void customName(Component customName);
    void setCustomNameVisible(boolean flag);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean flag);
    void setPersistent(boolean persistent);
}
