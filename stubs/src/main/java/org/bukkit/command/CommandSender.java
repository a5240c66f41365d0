// Stand-in for the Paper API (org.bukkit.command.CommandSender): whoever runs a command, player or console.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
}
