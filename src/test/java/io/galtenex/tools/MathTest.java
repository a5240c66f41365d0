/*
 * Tests the pure brush and path functions against worlds defined as lambdas, with no server
 * involved. BrushMath.apply and the ToolMath functions return a map from packed position keys to
 * new block states, and the assertions read that map through k() and the kx/ky/kz unpackers. Only
 * the cells that change appear in the map, so several tests check for missing keys as well as
 * values.
 */
package io.galtenex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The brush and path kernels, on a flat world: grass at 64 over dirt, air above. */
class MathTest {
    /**
     * The world is a pure function of position, so every call sees the same terrain.
     */
    static final BrushMath.World FLAT = (x, y, z) -> y > 64 ? "minecraft:air" : y == 64 ? "minecraft:grass_block" : "minecraft:dirt";
    static final BrushMath.Mix STONE = (x, y, z) -> "minecraft:stone";

    /**
     * Shorthand for the packed key the result maps use.
     */
    static long k(int x, int y, int z) { return BrushMath.key(x, y, z); }

    @Test void keysKeepTheirSigns() {
        // The values sit at the ends of signed 26-bit ranges for x and z and a 12-bit range for y,
        // so a sign or overflow slip in the packing would fail the round trip.
        for (int[] p : new int[][]{{1, -1, 2}, {-33554432, -2048, 33554431}, {-1, 2047, -1}}) {
            long key = BrushMath.key(p[0], p[1], p[2]);
            assertEquals(List.of(p[0], p[1], p[2]), List.of(BrushMath.kx(key), BrushMath.ky(key), BrushMath.kz(key)));
        }
    }

    @Test void whatCountsAsEmptyOrSoft() {
        // Cave air, short grass and flowers count as empty; leaves and stone don't.
        assertTrue(BrushMath.empty("minecraft:cave_air") && BrushMath.empty("short_grass") && BrushMath.empty("minecraft:poppy"));
        assertFalse(BrushMath.empty("minecraft:oak_leaves") || BrushMath.empty("minecraft:stone"));
        assertTrue(ToolMath.soft("minecraft:oak_leaves") && ToolMath.soft("minecraft:sugar_cane"));
        assertFalse(ToolMath.soft("minecraft:grass_block"));
    }

    @Test void raiseCoversGrassAndLowerMovesTheTopDown() {
        // Raise by 2 at radius 2: the centre column's grass moves from 64 to 66, with dirt filling
        // 64 and 65.
        Map<Long, String> up = BrushMath.apply(FLAT, "raise", 2, 2, new int[][]{{0, 64, 0}}, null);
        assertEquals("minecraft:grass_block", up.get(k(0, 66, 0)));
        assertEquals("minecraft:dirt", up.get(k(0, 65, 0)));
        assertEquals("minecraft:dirt", up.get(k(0, 64, 0)));
        // Cells at the full radius of 2 are left out of the map.
        assertFalse(up.containsKey(k(2, 64, 0)) || up.containsKey(k(2, 65, 0)), "the rim stays put");
        // Lower by 2 clears 64 and 63 and moves the grass down to 62.
        Map<Long, String> down = BrushMath.apply(FLAT, "lower", 2, 2, new int[][]{{0, 64, 0}}, null);
        assertEquals(BrushMath.AIR, down.get(k(0, 64, 0)));
        assertEquals(BrushMath.AIR, down.get(k(0, 63, 0)));
        assertEquals("minecraft:grass_block", down.get(k(0, 62, 0)));
    }

    @Test void smoothAndMeltPullTowardTheAverage() {
        // A stone column at the origin up to 68 and a pit at x=3 down to 60, with the flat world
        // elsewhere.
        BrushMath.World bumpAndPit = (x, y, z) -> x == 0 && z == 0 ? (y <= 68 ? "minecraft:stone" : BrushMath.AIR)
                : x == 3 && z == 0 ? (y <= 60 ? "minecraft:stone" : BrushMath.AIR) : FLAT.block(x, y, z);
        Map<Long, String> smooth = BrushMath.apply(bumpAndPit, "smooth", 4, 8, new int[][]{{0, 64, 0}}, null);
        // Smooth cuts the bump at 68 and raises the pit at 61.
        assertEquals(BrushMath.AIR, smooth.get(k(0, 68, 0)));
        assertTrue(smooth.containsKey(k(3, 61, 0)), "the pit fills");
        Map<Long, String> melt = BrushMath.apply(bumpAndPit, "melt", 4, 8, new int[][]{{0, 64, 0}}, null);
        assertEquals(BrushMath.AIR, melt.get(k(0, 68, 0)));
        // Melt only removes the bump; nothing in the pit column appears in its map.
        assertFalse(melt.keySet().stream().anyMatch(key -> BrushMath.kx(key) == 3 && BrushMath.kz(key) == 0), "melt leaves the pit");
        // a pit the first stamp raises and the second lowers again keeps its grass on top
        BrushMath.World pit = (x, y, z) -> { int top = x == 0 && z == 0 ? 60 : x >= 2 ? 58 : 64;
            return y > top ? BrushMath.AIR : y == top ? "minecraft:grass_block" : "minecraft:dirt"; };
        // Two stamps in one call work on the same result map, so the second sees the first's
        // changes.
        Map<Long, String> twice = BrushMath.apply(pit, "smooth", 4, 8, new int[][]{{0, 64, 0}, {1, 64, 0}}, null);
        assertEquals(BrushMath.AIR, twice.get(k(0, 63, 0)));
        // The column ends with air at 63 and grass at 62, so the top block is grass and not dirt.
        assertEquals("minecraft:grass_block", twice.get(k(0, 62, 0)));
    }

    @Test void paintChangesOnlyWhatDiffers() {
        // A mix equal to the existing surface yields an empty map.
        assertTrue(BrushMath.apply(FLAT, "paint", 2, 2, new int[][]{{0, 64, 0}}, (x, y, z) -> "minecraft:grass_block").isEmpty());
        Map<Long, String> p = BrushMath.apply(FLAT, "paint", 2, 2, new int[][]{{0, 64, 0}}, STONE);
        assertEquals("minecraft:stone", p.get(k(0, 64, 0)));
        // Painting only touches the surface layer at 64.
        assertTrue(p.keySet().stream().allMatch(key -> BrushMath.ky(key) == 64));
    }

    @Test void groundPathsAndCurves() {
        assertEquals(64, ToolMath.ground(FLAT, 0, 64, 0));
        // A column that is solid everywhere has no ground, so the result is null.
        assertNull(ToolMath.ground((x, y, z) -> "minecraft:stone", 0, 64, 0));
        List<double[]> c = ToolMath.curve(new int[][]{{0, 64, 0}, {3, 64, 0}, {3, 64, 4}});
        // The expected 15 is twice the leg lengths 3 and 4, plus the end point.
        assertEquals(6 + 8 + 1, c.size());
        // The last sample lands exactly on the final point.
        assertEquals(List.of(3.0, 64.0, 4.0), List.of(c.get(14)[0], c.get(14)[1], c.get(14)[2]));
        Map<Long, String> path = ToolMath.path(FLAT, new int[][]{{0, 64, 0}, {4, 64, 0}}, 3, STONE);
        // Width 3 reaches one cell either side of the line: z=1 is paved and z=2 is not.
        assertEquals("minecraft:stone", path.get(k(2, 64, 1)));
        assertFalse(path.containsKey(k(2, 64, 2)));
        // A single point makes no path.
        assertTrue(ToolMath.path(FLAT, new int[][]{{0, 64, 0}}, 3, STONE).isEmpty());
    }

    @Test void scatterIsSeededAndSitsOnTheGround() {
        Map<Long, String> all = ToolMath.scatter(FLAT, new int[]{0, 64, 0}, new int[]{9, 64, 9}, 100, STONE, 1);
        // At 100% each of the 10×10 columns gets one block, placed above the grass at 65.
        assertEquals(100, all.size());
        assertTrue(all.keySet().stream().allMatch(key -> BrushMath.ky(key) == 65));
        Map<Long, String> some = ToolMath.scatter(FLAT, new int[]{0, 64, 0}, new int[]{9, 64, 9}, 30, STONE, 7);
        // The same seed gives an equal map.
        assertEquals(some, ToolMath.scatter(FLAT, new int[]{0, 64, 0}, new int[]{9, 64, 9}, 30, STONE, 7));
        assertTrue(some.size() > 10 && some.size() < 50, "about 30% of 100 columns: " + some.size());
    }

    @Test void mirrorReflectsAboutTheLine() {
        Map<Long, String> one = Map.of(k(3, 64, 1), "a");
        // Reflecting about 10 sends 3 to 7 on x and 1 to 9 on z.
        assertEquals("a", ToolMath.mirror(one, "x", 10).get(k(7, 64, 1)));
        assertEquals("a", ToolMath.mirror(one, "z", 10).get(k(3, 64, 9)));
        // An empty axis returns the same map instance.
        assertSame(one, ToolMath.mirror(one, "", 10));
        // Where a cell already holds a value, the original is kept over the reflected one.
        assertEquals("a", ToolMath.mirror(Map.of(k(3, 64, 1), "a", k(7, 64, 1), "b"), "x", 10).get(k(3, 64, 1)));
    }
}
