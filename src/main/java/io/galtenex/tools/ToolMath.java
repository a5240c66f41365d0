package io.galtenex.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Spline / Path / Scatter / Mirror planners built on BrushMath's World/Mix.
 */
public final class ToolMath {
    public static final int MAX_WIDTH = 15;
    public static final int MAX_CHANGES = 400000;

    private ToolMath() {}

    /** True for air and soft cover (grass, flowers, leaves, snow...) that doesn't count as ground. */
    public static boolean soft(String id) {
        String b = id.startsWith("minecraft:") ? id.substring(10) : id;
        return BrushMath.empty(id) || b.matches(
            ".*(short_grass|tall_grass|^grass$|fern|flower|poppy|dandelion|tulip|orchid|allium|bluet|daisy|cornflower|lily_of|rose|peony|lilac|sunflower|bush|sapling|^snow$|vine|leaves|mushroom$|petals|leaf_litter|dead_bush|seagrass|kelp|sugar_cane|moss_carpet|lichen|firefly|cactus_flower)");
    }

    public static final int MAX_POINTS = 64;

    /** First solid block with soft cover above, walking down from y+6 to y-12 (returns the solid Y, or null). */
    public static Integer ground(BrushMath.World w, int x, int y, int z) {
        for (int yy = y + 6; yy >= y - 12; yy--) {
            String b = w.block(x, yy, z);
            // Soft cover above is required, so a buried solid block is skipped in favour of the
            // surface.
            if (!soft(b) && soft(w.block(x, yy + 1, z))) return yy;
        }
        return null;
    }

    /** Catmull-Rom through the control points -> dense polyline positions. */
    public static List<double[]> curve(int[][] p) {
        List<double[]> out = new ArrayList<>();
        int n = p.length;
        if (n == 0) return out;
        if (n == 1) { out.add(new double[]{p[0][0], p[0][1], p[0][2]}); return out; }
        for (int i = 0; i < n - 1; i++) {
            // At the ends the neighbour index is clamped, so the first and last control points
            // stand in for the missing ones.
            int[] a = p[Math.max(0, i - 1)], b = p[i], c = p[i + 1], d = p[Math.min(n - 1, i + 2)];
            double len = Math.sqrt(Math.pow(c[0]-b[0],2) + Math.pow(c[1]-b[1],2) + Math.pow(c[2]-b[2],2));
            // A segment 3 blocks long gets 6 samples. t never reaches 1, so the next segment
            // supplies that point and the last one is added after the loop.
            int steps = Math.max(1, (int) Math.ceil(len * 2.0)); // ~0.5 block apart
            for (int s = 0; s < steps; s++) {
                double t = (double) s / steps, t2 = t * t, t3 = t2 * t;
                double[] q = new double[3];
                for (int k = 0; k < 3; k++)
                    q[k] = 0.5 * ((2*b[k]) + (-a[k] + c[k]) * t + (2*a[k] - 5*b[k] + 4*c[k] - d[k]) * t2
                                  + (-a[k] + 3*b[k] - 3*c[k] + d[k]) * t3);
                out.add(q);
            }
        }
        out.add(new double[]{p[n-1][0], p[n-1][1], p[n-1][2]});
        return out;
    }

    /** Lay the palette on the ground along the curve, `width` wide, clearing any cover above it. */
    public static Map<Long, String> path(BrushMath.World w, int[][] pts, int width, BrushMath.Mix mix) {
        Map<Long, String> out = new LinkedHashMap<>();
        if (pts.length < 2 || pts.length > MAX_POINTS) return out;
        double r = Math.max(0.5, Math.min(MAX_WIDTH, width) / 2.0);
        for (double[] q : curve(pts)) {
            int reach = (int) Math.ceil(r);
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                // The 0.25 slack rounds the disc outward. Width 3 gives r = 1.5 and a limit of
                // 2.5, so the diagonal (1,1) is kept and (2,0) is not. Width 1 keeps only the
                // centre.
                if (dx*dx + dz*dz > r*r + 0.25) continue;
                int x = (int) Math.round(q[0]) + dx, z = (int) Math.round(q[2]) + dz;
                Integer gy = ground(w, x, (int) Math.round(q[1]), z);
                if (gy == null) continue;
                long k = BrushMath.key(x, gy, z);
                // The first sample to reach a column wins, and later overlapping samples don't
                // re-roll the mix.
                if (!out.containsKey(k)) {
                    out.put(k, mix.at(x, gy, z));
                    if (!BrushMath.empty(w.block(x, gy + 1, z))) out.put(BrushMath.key(x, gy + 1, z), BrushMath.AIR);
                }
            }
        }
        return out;
    }

    /** Deterministic 0..99 roll per column + seed (same seed = same pattern, no RNG drift). */
    public static int roll(int x, int z, long seed) {
        long h = (x * 73856093L) ^ (z * 19349663L) ^ (seed * 83492791L);
        h ^= (h >>> 33); h *= 0xff51afd7ed558ccdL; h ^= (h >>> 33);
        return (int) Math.floorMod(h, 100L);
    }

    /** Sprinkle the palette on top of the ground inside a box: a column is used when its roll is below pct. */
    public static Map<Long, String> scatter(BrushMath.World w, int[] a, int[] b, int pct, BrushMath.Mix mix, long seed) {
        Map<Long, String> out = new LinkedHashMap<>();
        int x0 = Math.min(a[0],b[0]), x1 = Math.max(a[0],b[0]), y0 = Math.min(a[1],b[1]), y1 = Math.max(a[1],b[1]);
        int z0 = Math.min(a[2],b[2]), z1 = Math.max(a[2],b[2]);
        pct = Math.max(1, Math.min(100, pct));
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (roll(x, z, seed) >= pct) continue;
            // The search goes one below the box, so ground just under it still gets cover placed
            // at y0.
            for (int y = y1; y >= y0 - 1; y--) { // topmost exposed ground in the box
                String g = w.block(x, y, z);
                if (!soft(g) && BrushMath.empty(w.block(x, y + 1, z))) { out.put(BrushMath.key(x, y + 1, z), mix.at(x, y + 1, z)); break; }
            }
        }
        return out;
    }

    /** Reflect a placed change-set across an axis plane (about coordinate c) — pure. */
    public static Map<Long, String> mirror(Map<Long, String> ch, String axis, int c) {
        // A null or empty axis returns the same map instance, not a copy.
        if (axis == null || axis.isEmpty()) return ch;
        Map<Long, String> out = new LinkedHashMap<>(ch);
        for (Map.Entry<Long, String> e : ch.entrySet()) {
            long k = e.getKey();
            int x = BrushMath.kx(k), y = BrushMath.ky(k), z = BrushMath.kz(k);
            // Only "x" mirrors x; any other non-empty axis mirrors z. A coordinate maps to c minus
            // itself, so the plane sits at c/2: with c = 10, x = 3 maps to 7.
            long m = axis.equals("x") ? BrushMath.key(c - x, y, z) : BrushMath.key(x, y, c - z);
            // An original entry wins wherever a mirrored position lands on a position already in
            // the set.
            out.putIfAbsent(m, e.getValue());
        }
        return out;
    }
}
