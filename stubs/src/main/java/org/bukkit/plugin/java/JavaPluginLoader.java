// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPluginLoader): loads a plugin jar the way the server does.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) { this.server = server; }

    /** Reads plugin.yml from the jar and creates its main class, with the data folder plugins/<name>/. */
    public Plugin loadPlugin(File file) throws Exception {
        PluginDescriptionFile desc;
        try (JarFile jar = new JarFile(file)) {
            var entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new IllegalArgumentException(file.getName() + " has no plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) { desc = new PluginDescriptionFile(in); }
        }
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = loader.loadClass(desc.getMain()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, desc, new File(file.getParentFile(), desc.getName()), file);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }

    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }
}
