// Stand-in for a Paper world: one flat world kept in memory (bedrock at -64, stone to 60, dirt 61-63, grass at 64),
// with the blocks set since kept by position and the spawned entities in a list.
package standin.paper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

/**
 * Keeps an in-memory flat world: set blocks are stored as clones under a packed x/y/z key and
 * override the height-based layers, and spawned entities join a list. Unlike Paper, spawn accepts
 * only ArmorStand.class and throws IllegalArgumentException for any other class, and the name,
 * seed and spawn point are fixed values.
 */
final class StandinWorld implements World {
    private final StandinServer server;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandinWorld(StandinServer server) { this.server = server; }

    @Override public String getName() { return "world"; }
    @Override public long getSeed() { return 8_675_309_2026L; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public Location getSpawnLocation() { return new Location(this, 0, 65, 0); }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) y & 0xFFF) << 26 | ((long) z & 0x3FFFFFF);
    }

    /** The flat world's own block at a height. */
    private Material generated(int y) {
        if (y < -64 || y > 64) return Material.AIR;
        return y == -64 ? Material.BEDROCK : y <= 60 ? Material.STONE : y <= 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    Material type(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d.getMaterial() : generated(y);
    }

    BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d.clone() : StandinBlockData.create(generated(y));
    }

    void set(int x, int y, int z, BlockData d) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        blocks.put(key(x, y, z), d.clone());
    }

    @Override public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            Material m = type(x, y, z);
            boolean blocking = m.isSolid() || m == Material.WATER || m == Material.LAVA;
            boolean counts = switch (heightMap) {
                case WORLD_SURFACE -> !m.isAir();
                case OCEAN_FLOOR -> m.isSolid();
                case MOTION_BLOCKING -> blocking;
                case MOTION_BLOCKING_NO_LEAVES -> blocking && !m.name().endsWith("_LEAVES");
            };
            if (counts) return y;
        }
        return getMinHeight();
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (clazz != ArmorStand.class) throw new IllegalArgumentException("The stand-in world spawns armor stands only, not " + clazz.getSimpleName());
        StandinArmorStand e = new StandinArmorStand(server, this, location);
        T t = clazz.cast(e);
        if (function != null) function.accept(t);
        entities.add(e);
        server.print("[world] armor stand " + e.describe() + " appears at " + StandinServer.coords(location));
        return t;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        return entities.stream().filter(cls::isInstance).map(cls::cast).toList();
    }
}
