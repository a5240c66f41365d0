// Stand-in for the Paper API (org.bukkit.plugin.PluginDescriptionFile): a plugin's plugin.yml, read.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        Object o = new Yaml().load(stream);
        // Bad or incomplete plugin.yml input throws IllegalArgumentException here, where Bukkit's
        // descriptor throws InvalidDescriptionException.
        if (!(o instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
        for (String k : new String[]{"name", "main", "version"})
            if (m.get(k) == null) throw new IllegalArgumentException("plugin.yml has no " + k);
        yaml = m;
    }

    @Override public String getName() { return yaml.get("name").toString(); }
    @Override public String getVersion() { return yaml.get("version").toString(); }
    @Override public String getMainClass() { return getMain(); }
    public String getMain() { return yaml.get("main").toString(); }

    /** Each command with its settings (usage, description, permission, aliases). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> c)
            c.forEach((k, v) -> out.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        return out;
    }

    public List<Permission> getPermissions() {
        List<Permission> out = new ArrayList<>();
        if (yaml.get("permissions") instanceof Map<?, ?> p)
            p.forEach((k, v) -> {
                Object d = v instanceof Map<?, ?> m ? m.get("default") : null;
                PermissionDefault def = d == null ? null : PermissionDefault.getByName(d.toString());
                // A permission with no readable default always gets OP here; Bukkit uses the
                // plugin.yml default-permission key instead, which this stub never reads.
                out.add(new Permission(k.toString(), def == null ? Permission.DEFAULT_PERMISSION : def));
            });
        return out;
    }
}
