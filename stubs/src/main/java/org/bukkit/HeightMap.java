// Stand-in for the Paper API (org.bukkit.HeightMap): which blocks count when finding a column's top.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, WORLD_SURFACE
}
