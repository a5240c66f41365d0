// Stand-in for the Paper API (org.bukkit.Server): only the members MyCoreTools and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small part of Paper's Server methods, so an implementation needs just these.
 */
public interface Server {
    String getName();
    String getBukkitVersion();
    String getMinecraftVersion();
    Logger getLogger();
    List<World> getWorlds();
    World getWorld(String name);
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Messenger getMessenger();
    CommandMap getCommandMap();
    ItemFactory getItemFactory();
    double getAverageTickTime();
    BlockData createBlockData(Material material);
    BlockData createBlockData(String data);
    @Deprecated
    UnsafeValues getUnsafe();
}
