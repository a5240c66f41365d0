package io.galtenex.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/** Pure math for server-side brushes. Block positions are packed into longs and the
 *  brush works on an overlay on top of the real world, returning one pending patch.
 *  No Bukkit imports here, so it's easy to reason about and test. */
public final class BrushMath {
    private BrushMath() {}

    /** Pack a block position into a long (signed 26/12/26-bit fields). */
    public static long key(int x, int y, int z) {
        // x fills bits 38-63, y bits 26-37 and z bits 0-25, each masked to its width, so x and z
        // fit -33554432..33554431 and y fits -2048..2047. For example key(1, -1, 2) stores y as
        // 4095.
        return ((long) (x & 0x3FFFFFF) << 38) | (((long) (y & 0xFFF)) << 26) | (z & 0x3FFFFFFL);
    }
    /**
     * x is the top field, so the arithmetic shift already restores its sign.
     */
    public static int kx(long k) { return (int) (k >> 38); }
    /**
     * y sits mid-word, so its sign is restored by hand: a stored 4095 reads back as -1.
     */
    public static int ky(long k) { int y = (int) ((k >> 26) & 0xFFF); return y >= 2048 ? y - 4096 : y; }
    public static int kz(long k) { int z = (int) (k & 0x3FFFFFF); return z >= (1 << 25) ? z - (1 << 26) : z; }

    /** The world underneath: block(x,y,z) -> namespaced id, e.g. "minecraft:stone". */
    public interface World { String block(int x, int y, int z); }
    /** Material generator for the paint brush. */
    public interface Mix { String at(int x, int y, int z); }

    public static final String AIR = "minecraft:air";

    /** Is this block non-solid clutter the brushes' height finder should see through? */
    public static boolean empty(String id) {
        // Ids with or without the "minecraft:" prefix (10 chars) match alike.
        String s = id.startsWith("minecraft:") ? id.substring(10) : id;
        // endsWith("air") also catches variants such as cave_air.
        return s.endsWith("air") || s.equals("water") || s.equals("lava")
                || s.equals("short_grass") || s.equals("tall_grass") || s.equals("grass")
                || s.equals("fern") || s.equals("large_fern") || s.equals("snow")
                || s.contains("flower") || s.contains("sapling") || s.endsWith("bush")
                || s.contains("tulip") || s.equals("poppy") || s.equals("dandelion")
                || s.contains("orchid") || s.equals("allium") || s.equals("azure_bluet")
                || s.contains("daisy") || s.equals("cornflower") || s.contains("lily")
                || s.equals("dead_bush") || s.equals("seagrass") || s.equals("tall_seagrass")
                || s.equals("kelp") || s.equals("kelp_plant");
    }

    /** Apply one brush kind over all stamp points, returning the whole pending patch.
     *  Raising extends each column upwards with its top block (grass, mycelium and podzol
     *  get dirt beneath a fresh top); lowering clears the column down to the new height
     *  and moves the old top block onto it. Paint instead recolours each column's top
     *  block with the brush mix.
     *  @param pts stroke points */
    public static Map<Long, String> apply(World base, String kind, int r, int strength, int[][] pts, Mix mix) {
        // Radius is clamped to 1..16 and strength to 1..8 before any sizing.
        r = Math.max(1, Math.min(16, r));
        strength = Math.max(1, Math.min(8, strength));
        Map<Long, String> out = new LinkedHashMap<>();
        // Reads go through the patch first, so each stamp point sees the edits of the earlier
        // points in the stroke.
        World w = (x, y, z) -> { String edited = out.get(key(x, y, z)); return edited != null ? edited : base.block(x, y, z); };
        // Height search window above and below the stroke point's y; r=4 searches 14 blocks each
        // way.
        int span = 2 * r + 6;
        for (int[] p : pts) {
            int n = 2 * r + 1;
            int[] tops = new int[n * n];
            double[] wt = new double[n * n];
            double sum = 0, wsum = 0;
            for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                int i = (dz + r) * n + (dx + r);
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) { tops[i] = Integer.MIN_VALUE; continue; }
                // Dividing by r+0.5 keeps the rim weight above zero: at r=4, d=4 f is about 0.11,
                // which smoothstep turns into about 0.034.
                double f = 1.0 - d / (r + 0.5);
                f = f * f * (3 - 2 * f);       // smoothstep falloff
                wt[i] = f;
                tops[i] = top(w, p[0] + dx, p[2] + dz, p[1] + span, p[1] - span);
                // Columns with no solid block in the window are left out of the average.
                if (tops[i] != Integer.MIN_VALUE) { sum += tops[i] * f; wsum += f; }
            }
            double avg = wsum > 0 ? sum / wsum : 0;
            for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                int i = (dz + r) * n + (dx + r);
                int t = tops[i];
                if (t == Integer.MIN_VALUE) continue;
                double f = wt[i];
                int x = p[0] + dx, z = p[2] + dz;
                int target = t;
                switch (kind) {
                    // Strength 2 raises the centre by 2; near the rim strength*f rounds to 0, so
                    // those columns stay put.
                    case "raise": target = t + (int) Math.round(strength * f); break;
                    case "lower": target = t - (int) Math.round(strength * f); break;
                    // Each column moves toward the weighted average by f*strength/8, so the centre
                    // at strength 8 lands right on it.
                    case "smooth": target = t + (int) Math.round((avg - t) * f * strength / 8.0); break;
                    // Melt only pulls columns that stand above the average down; lower ones are
                    // left alone.
                    case "melt": target = t > avg ? t - (int) Math.round((t - avg) * f * strength / 8.0) : t; break;
                    case "paint": {
                        if (f * strength >= 0.5) {
                            String m = mix.at(x, t, z);
                            // A column is written only when the mix differs from what the column
                            // shows now.
                            if (!m.equals(w.block(x, t, z))) out.put(key(x, t, z), m);
                        }
                        continue;
                    }
                    default:
                        continue;
                }
                // Read before this column's edits, so the block carried up or down is the current
                // top.
                String topId = w.block(x, t, z);
                if (target > t) {
                    // rising: grass/mycelium/podzol gets dirt underneath a fresh top
                    boolean cover = topId.equals("minecraft:grass_block")
                            || topId.equals("minecraft:mycelium") || topId.equals("minecraft:podzol");
                    // Covered tops keep the top block only at the new height and fill dirt below
                    // it.
                    for (int y = t + 1; y <= target; y++) out.put(key(x, y, z), cover && y < target ? "minecraft:dirt" : topId);
                    if (cover) out.put(key(x, t, z), "minecraft:dirt");
                } else if (target < t) {
                    // sinking: clear above the new height and move the old top block down onto it
                    for (int y = t; y > target; y--) out.put(key(x, y, z), AIR);
                    // The old top is moved only when the block at the new height, with the
                    // stroke's earlier edits, is solid; otherwise the column stays cleared.
                    if (!empty(w.block(x, target, z))) out.put(key(x, target, z), topId);
                }
            }
        }
        return out;
    }

    /** Highest solid-ish block in a column. */
    static int top(World w, int x, int z, int yHigh, int yLow) {
        // Scans downward, so the first non-clutter block is the top.
        for (int y = yHigh; y >= yLow; y--) {
            if (!empty(w.block(x, y, z))) return y;
        }
        // No solid block in the window: callers treat this as a column to skip.
        return Integer.MIN_VALUE;
    }

}
