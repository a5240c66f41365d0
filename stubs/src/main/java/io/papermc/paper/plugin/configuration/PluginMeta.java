// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta): what a plugin declares about itself.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
