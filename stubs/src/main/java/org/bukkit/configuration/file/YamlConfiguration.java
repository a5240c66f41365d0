// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): a FileConfiguration in YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(o).dump(values);
    }

    @Override
    public void loadFromString(String contents) {
        values.clear();
        Object o = new Yaml().load(contents);
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> set(k.toString(), v));
        else if (o != null) throw new IllegalArgumentException("the top level is not a map");
    }

    /** The file's settings; an empty configuration when it is missing, and a logged error when it can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.exists()) return c;
        try { c.load(file); }
        catch (Exception e) { Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e); }
        return c;
    }
}
