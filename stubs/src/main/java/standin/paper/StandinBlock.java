// Stand-in for Paper's block: a position in the stand-in world, read and written through it.
package standin.paper;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    StandinBlock(StandinWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.type(x, y, z); }
    @Override public BlockData getBlockData() { return world.data(x, y, z); }
    /**
     * applyPhysics is ignored here and in setBlockData; Paper runs physics updates on neighbouring
     * blocks when it is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.set(x, y, z, StandinBlockData.create(type)); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, data); }
    @Override public Block getRelative(BlockFace f) { return new StandinBlock(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

    @Override public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + x + "," + y + "," + z + " " + getType() + "}"; }
}
