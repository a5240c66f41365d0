// Stand-in for the Paper API (org.bukkit.Material): the blocks and items MyCoreTools names, plus common blocks to build with.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.data.BlockData;

/**
 * Holds only the listed constants, so matchMaterial gives null for any other name Paper knows.
 * Each flag letter in the table turns one is-method true.
 */
public enum Material implements Keyed {
    // flags: a air block, b block, i item, s solid, o occluding, g gravity, f flammable, u burnable, n interactable
    AIR("a", 0, 0),
    CAVE_AIR("a", 0, 0),
    STONE("biso", 1.5f, 6),
    GRANITE("biso", 1.5f, 6),
    DIORITE("biso", 1.5f, 6),
    ANDESITE("biso", 1.5f, 6),
    DEEPSLATE("biso", 3, 6),
    COBBLESTONE("biso", 2, 6),
    BRICKS("biso", 2, 6),
    BEDROCK("biso", -1, 3600000),
    DIRT("biso", 0.5f, 0.5f),
    GRASS_BLOCK("biso", 0.6f, 0.6f),
    MYCELIUM("biso", 0.6f, 0.6f),
    PODZOL("biso", 0.5f, 0.5f),
    SAND("bisog", 0.5f, 0.5f),
    GRAVEL("bisog", 0.6f, 0.6f),
    GLASS("bis", 0.3f, 0.3f),
    GLOWSTONE("biso", 0.3f, 0.3f),
    OAK_PLANKS("bisofu", 2, 3),
    OAK_LOG("bisofu", 2, 2),
    OAK_LEAVES("bisfu", 0.2f, 0.2f),
    OAK_STAIRS("bisfun", 2, 3),
    SHORT_GRASS("bifu", 0, 0),
    POPPY("bi", 0, 0),
    WATER("b", 100, 100),
    LAVA("b", 100, 100),
    COMMAND_BLOCK("bison", -1, 3600000),
    PLAYER_HEAD("bis", 1, 1),
    BLAZE_ROD("i", 0, 0),
    LEATHER_CHESTPLATE("i", 0, 0),
    LEATHER_LEGGINGS("i", 0, 0),
    DIAMOND_PICKAXE("i", 0, 0),
    PIG_SPAWN_EGG("i", 0, 0),
    ZOMBIE_SPAWN_EGG("i", 0, 0);

    private static final Map<String, Material> BY_NAME = new HashMap<>();
    static { for (Material m : values()) BY_NAME.put(m.name(), m); }

    private final String flags;
    private final float hardness, blast;
    private final NamespacedKey key;

    Material(String flags, float hardness, float blast) {
        this.flags = flags; this.hardness = hardness; this.blast = blast;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Looks a material up by name or key, e.g. "minecraft:oak_log", "OAK_LOG" or "oak log"; null if none. */
    public static Material matchMaterial(String name) {
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        return BY_NAME.get(n.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
    }

    @Override public NamespacedKey getKey() { return key; }
    public boolean isBlock() { return flags.contains("a") || flags.contains("b"); }
    public boolean isItem() { return flags.contains("i"); }
    public boolean isAir() { return flags.contains("a"); }
    public boolean isSolid() { return flags.contains("s"); }
    public boolean isOccluding() { return flags.contains("o"); }
    public boolean hasGravity() { return flags.contains("g"); }
    public boolean isFlammable() { return flags.contains("f"); }
    public boolean isBurnable() { return flags.contains("u"); }
    public boolean isInteractable() { return flags.contains("n"); }
    public boolean isLegacy() { return false; }
    /**
     * Items return 0 here, unlike Paper, where getHardness, getBlastResistance and getSlipperiness
     * throw IllegalArgumentException for a non-block.
     */
    public float getHardness() { return hardness; }
    public float getBlastResistance() { return blast; }
    public float getSlipperiness() { return 0.6f; }
    public BlockData createBlockData() { return Bukkit.createBlockData(this); }
}
