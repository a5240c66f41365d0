// Stand-in for the Paper API (org.bukkit.World): only the members MyCoreTools and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
    Location getSpawnLocation();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
}
