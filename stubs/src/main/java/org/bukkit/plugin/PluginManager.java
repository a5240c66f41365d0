// Stand-in for the Paper API (org.bukkit.plugin.PluginManager).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Every @EventHandler method of the listener is called for its event type from now on. */
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Plugin getPlugin(String name);
}
