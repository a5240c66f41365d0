// Stand-in for the Paper API (org.bukkit.entity.Player): only the members MyCoreTools and the stand-in server use.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends LivingEntity, CommandSender {
    PlayerInventory getInventory();
    boolean isOnline();
    /** Sends a plugin message to the player's client; it arrives only on a channel the client listens to. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Set<String> getListeningPluginChannels();
}
