// Stand-in for the Paper API (org.bukkit.plugin.messaging.Messenger): plugin channels between the server and players' clients.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface Messenger {
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    /** Hands a message a player's client sent to the listeners of its channel. */
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
