// Stand-in for the Paper API (org.bukkit.plugin.Plugin): only the members MyCoreTools and the stand-in server use.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    String getName();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    PluginMeta getPluginMeta();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
