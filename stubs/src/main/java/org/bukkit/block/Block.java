// Stand-in for the Paper API (org.bukkit.block.Block): one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    void setType(Material type, boolean applyPhysics);
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(BlockFace face);
    boolean isEmpty();
    boolean isLiquid();
}
