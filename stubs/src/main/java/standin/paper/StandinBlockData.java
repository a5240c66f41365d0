// Stand-in for Paper's block data: a block type with its state properties, parsed from and printed as
// minecraft:id[key=value,...] against the properties each stand-in block has (defaults first).
package standin.paper;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;

class StandinBlockData implements BlockData {
    final Material material;
    final TreeMap<String, String> state = new TreeMap<>();

    StandinBlockData(Material material) { this.material = material; }

    private static final Map<Material, Map<String, List<String>>> PROPERTIES = new EnumMap<>(Material.class);
    static { for (Material m : Material.values()) PROPERTIES.put(m, spec(m)); }

    /** Each property of a block with its values, the default first. */
    static Map<String, List<String>> properties(Material m) { return PROPERTIES.get(m); }

    private static Map<String, List<String>> spec(Material m) {
        String spec = switch (m) {
            case DEEPSLATE, OAK_LOG -> "axis=y,x,z";
            case GRASS_BLOCK, MYCELIUM, PODZOL -> "snowy=false,true";
            case OAK_LEAVES -> "distance=7,1,2,3,4,5,6 persistent=false,true waterlogged=false,true";
            case OAK_STAIRS -> "facing=north,east,south,west half=bottom,top"
                    + " shape=straight,inner_left,inner_right,outer_left,outer_right waterlogged=false,true";
            case WATER, LAVA -> "level=0..15";
            case COMMAND_BLOCK -> "conditional=false,true facing=north,east,south,west,up,down";
            case PLAYER_HEAD -> "powered=false,true rotation=0..15";
            // A block not listed above has no properties here, so parse rejects any property for
            // it, even where Minecraft's block has that property.
            default -> "";
        };
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String p : spec.split(" ")) {
            if (p.isEmpty()) continue;
            String[] kv = p.split("=");
            String[] range = kv[1].split("\\.\\.");
            out.put(kv[0], range.length == 2 ? IntStream.rangeClosed(Integer.parseInt(range[0]), Integer.parseInt(range[1]))
                    .mapToObj(String::valueOf).toList() : Arrays.asList(kv[1].split(",")));
        }
        return out;
    }

    static StandinBlockData create(Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException(m + " isn't a block");
        StandinBlockData d = m.name().endsWith("_LEAVES") ? new StandinLeaves(m) : new StandinBlockData(m);
        properties(m).forEach((k, v) -> d.state.put(k, v.get(0)));
        return d;
    }

    /** Parses "minecraft:oak_stairs[facing=east]"; an unknown block, property or value is an IllegalArgumentException. */
    static StandinBlockData parse(String s) {
        int i = s.indexOf('[');
        String id = i < 0 ? s : s.substring(0, i);
        if (!id.matches("(minecraft:)?[a-z0-9_]+") || (i >= 0 && !s.endsWith("]")))
            throw new IllegalArgumentException("Could not parse data: " + s);
        Material m = Material.matchMaterial(id);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block type: " + id);
        StandinBlockData d = create(m);
        Map<String, List<String>> props = properties(m);
        String body = i < 0 ? "" : s.substring(i + 1, s.length() - 1).trim();
        for (String kv : body.isEmpty() ? new String[0] : body.split(",")) {
            String[] p = kv.split("=", 2);
            String k = p[0].trim(), v = p.length > 1 ? p[1].trim() : "";
            if (!props.containsKey(k)) throw new IllegalArgumentException("Block " + m.getKey() + " has no property '" + k + "'");
            if (!props.get(k).contains(v)) throw new IllegalArgumentException("Value '" + v + "' isn't allowed for " + k + " of " + m.getKey());
            d.state.put(k, v);
        }
        return d;
    }

    @Override public Material getMaterial() { return material; }
    /**
     * Only lava and glowstone emit light here (15); Paper reports each block's own level, so a
     * torch, for example, gives 14.
     */
    @Override public int getLightEmission() { return material == Material.LAVA || material == Material.GLOWSTONE ? 15 : 0; }

    @Override public String getAsString() {
        return material.getKey() + (state.isEmpty() ? "" : state.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }

    @Override public StandinBlockData clone() {
        StandinBlockData d = create(material);
        d.state.putAll(state);
        return d;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandinBlockData d && d.material == material && d.state.equals(state);
    }
    @Override public int hashCode() { return material.hashCode() * 31 + state.hashCode(); }
    @Override public String toString() { return getAsString(); }

    static final class StandinLeaves extends StandinBlockData implements Leaves {
        StandinLeaves(Material m) { super(m); }
        @Override public boolean isPersistent() { return Boolean.parseBoolean(state.get("persistent")); }
        @Override public void setPersistent(boolean persistent) { state.put("persistent", String.valueOf(persistent)); }
    }
}
