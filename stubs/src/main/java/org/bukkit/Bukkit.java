// Stand-in for the Paper API (org.bukkit.Bukkit): the static gate to the running server, with only the members MyCoreTools calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set by the server when it starts (the stand-in lets a later server in the same JVM take over). */
    public static void setServer(Server s) { server = s; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    @SuppressWarnings("deprecation")
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static CommandMap getCommandMap() { return server.getCommandMap(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
}
