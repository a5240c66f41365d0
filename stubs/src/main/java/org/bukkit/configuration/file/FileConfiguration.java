// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration): settings kept in a file (top-level keys only).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys are flat here, so a dotted path such as "a.b" is a single key, where Bukkit walks nested
 * sections.
 */
public abstract class FileConfiguration {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public abstract String saveToString();
    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }

    public boolean contains(String path) { return values.containsKey(path); }
    public Object get(String path) { return values.get(path); }
    public void set(String path, Object value) { if (value == null) values.remove(path); else values.put(path, value); }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = values.get(path); return v != null ? v.toString() : def; }
    public int getInt(String path, int def) { return values.get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return values.get(path) instanceof Number n ? n.longValue() : def; }
}
