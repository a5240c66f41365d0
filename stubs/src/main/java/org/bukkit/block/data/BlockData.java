// Stand-in for the Paper API (org.bukkit.block.data.BlockData): a block type with its state properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The full state, e.g. minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]. */
    String getAsString();
    int getLightEmission();
    BlockData clone();
}
