/*
 * Drives the /mct building tools end to end through a Harness started once for the whole class,
 * with alex and carol joining as operators and bob without. Each test types commands, mostly as
 * alex, and checks the replies and the resulting block states. sel sets alex's two corners by
 * command, edit sends one tool line and waits for its completion, and blocks gathers the distinct
 * states in a box so a mix can be compared as a set. The world and alex's selection carry over
 * between tests, so each test first sets its own selection or look target and builds at its own
 * coordinates.
 */
package io.galtenex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /mct tools, typed by players on the stand-in server (licensed through the Studio rule). */
class ToolsTest {
    static Harness h;

    /**
     * bob joins without op, which mistakesAreTold needs for the permission reply; carol is op but
     * never selects a box.
     */
    @BeforeAll static void start() throws Exception { h = new Harness(true).run("join alex op", "join bob", "join carol op"); }
    @AfterAll static void stop() throws Exception { h.close(); }

    static void sel(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Corners are inclusive, so sel(20, 65, 0, 22, 67, 2) selects a 3×3×3 box of 27 blocks.
        h.run("alex /mct pos1 " + x0 + " " + y0 + " " + z0, "alex /mct pos2 " + x1 + " " + y1 + " " + z1);
    }

    /** Runs a tool and waits until it is applied; the line that counted its blocks. */
    static String edit(String line) {
        // The returned reply is the one that contains "Undo: /mct undo"; callers look in it for
        // counts such as ": 24 blocks".
        String counted = h.ask("Undo: /mct undo", line);
        h.await(" done.");
        return counted;
    }

    static Set<String> blocks(int x0, int y0, int z0, int x1, int y1, int z1) {
        Set<String> seen = new HashSet<>();
        // Inclusive on every axis, like the selection; a 3×3×3 box gives 27 reads, and the set
        // keeps only the distinct states.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) seen.add(h.block(x, y, z));
        return seen;
    }

    @Test void helpAndTabCompletion() {
        assertTrue(h.ask("licence: active", "alex /mct help").contains("(free with MyCore Studio)"));
        h.await("/mct wand · pos1 · pos2 · size");
        // Only subcommands starting with "s" are offered, and the whole list is compared as one
        // string, so its order counts too.
        assertEquals("[tab alex] size, set, stamp, sphere, stop, status", h.ask("[tab alex]", "alex tab /mct s"));
    }

    @Test void wandClicksAndPosSetTheSelection() {
        h.ask("Left-click a block for corner 1", "alex /mct wand");
        h.ask("Corner 1 at 0, 64, 0", "alex click left 0 64 0");
        // From (0, 64, 0) to (2, 65, 3) spans 3 in x, 2 in y and 4 in z: 3×2×4 = 24.
        h.ask("selection 3×2×4 (24 blocks)", "alex click right 2 65 3");
        h.ask("Selection 3×2×4 (24 blocks).", "alex /mct size");
        // With no coordinates, pos1 takes the looked-at block; pos2 at 7, 66, 5 then spans 3×3×1 =
        // 9.
        h.ask("Corner 1 at 5, 64, 5", "alex look 5 64 5", "alex /mct pos1");
        h.ask("selection 3×3×1 (9 blocks)", "alex /mct pos2 7 66 5");
    }

    @Test void setWallsOutlineHollowWithAMix() {
        sel(20, 65, 0, 22, 67, 2);
        edit("alex /mct set 70% stone, 30% andesite");
        // Only checks that both states appear, not the 70/30 ratio.
        assertEquals(Set.of("minecraft:stone", "minecraft:andesite"), blocks(20, 65, 0, 22, 67, 2));
        // Each layer of the 3×3×3 box has a ring of 9 − 1 = 8 blocks, and three layers give 24, so
        // walls leave the centre column alone.
        assertTrue(edit("alex /mct walls oak_planks").contains(": 24 blocks"));
        // A 3×3×3 box has 8 corners and 12 edge middles, 20 blocks, so outline skips the face
        // centres.
        assertTrue(edit("alex /mct outline glass").contains(": 20 blocks"));
        edit("alex /mct hollow bricks");
        // Hollow clears the one inner block at 21, 66, 1 while the top face centre above it
        // becomes bricks.
        assertEquals("minecraft:air", h.block(21, 66, 1));
        assertEquals("minecraft:bricks", h.block(21, 67, 1));
    }

    @Test void mixParserRules() {
        sel(24, 65, 0, 26, 67, 2);
        // A weight may follow each name, with no % sign or commas.
        edit("alex /mct set stone 70 andesite 30");
        assertEquals(Set.of("minecraft:stone", "minecraft:andesite"), blocks(24, 65, 0, 26, 67, 2));
        sel(24, 68, 0, 24, 68, 0);
        edit("alex /mct set oak_leaves");
        // Plain oak_leaves comes out persistent, while an explicit [persistent=false] is kept.
        assertTrue(h.block(24, 68, 0).contains("persistent=true"));
        edit("alex /mct set oak_leaves[persistent=false]");
        assertTrue(h.block(24, 68, 0).contains("persistent=false"));
        // Thirteen names, one over the limit of 12, so the whole mix is refused.
        h.ask("At most 12 blocks in one mix.", "alex /mct set stone, dirt, sand, gravel, glass, bricks, granite, diorite, andesite, deepslate, cobblestone, podzol, mycelium");
    }

    @Test void replacePaintAndGradient() {
        sel(30, 65, 0, 33, 65, 0);
        edit("alex /mct set stone");
        sel(31, 65, 0, 31, 65, 0);
        edit("alex /mct set glass");
        sel(30, 65, 0, 33, 65, 0);
        // Of the four stone blocks only 31, 65, 0 is glass, so the mask confines paint to 1 block;
        // unmasked, the next paint changes all 4.
        assertTrue(edit("alex /mct paint granite mask glass").contains(": 1 blocks"));
        assertEquals("minecraft:granite", h.block(31, 65, 0));
        assertTrue(edit("alex /mct paint diorite").contains(": 4 blocks"));
        assertTrue(edit("alex /mct replace diorite bricks").contains(": 4 blocks"));
        sel(30, 66, 0, 39, 66, 0);
        // Over the ten blocks from x 30 to 39, the first end gets stone and the last bricks.
        edit("alex /mct gradient stone, bricks x");
        assertEquals("minecraft:stone", h.block(30, 66, 0));
        assertEquals("minecraft:bricks", h.block(39, 66, 0));
    }

    @Test void copyCutPasteAndStamp() {
        String stairs = "minecraft:oak_stairs[facing=%s,half=bottom,shape=straight,waterlogged=false]";
        sel(40, 65, 0, 42, 66, 0);
        edit("alex /mct set oak_stairs[facing=east]");
        sel(40, 66, 0, 42, 66, 0);
        // The copied 3×2×1 box now holds east-facing stairs under a row of air.
        edit("alex /mct set air");
        sel(40, 65, 0, 42, 66, 0);
        h.ask("Copied 3×2×1.", "alex /mct copy");
        h.run("alex tp 50 65 0");
        // Turned 90 degrees, the row of stairs runs along z through the player's x of 50, each
        // stair now facing south.
        edit("alex /mct paste 90");
        assertEquals(String.format(stairs, "south"), h.block(50, 65, -1));
        assertEquals(String.format(stairs, "south"), h.block(50, 65, 1));
        h.run("alex tp 60 65 0");
        // Mirroring on x flips east-facing stairs to west, with one at x 59 beside the player at
        // 60.
        edit("alex /mct paste mirrorx");
        assertEquals(String.format(stairs, "west"), h.block(59, 65, 0));
        sel(70, 66, 0, 72, 66, 0);
        edit("alex /mct set glass");
        h.run("alex tp 71 65 0");
        // With the air option the copied upper air row overwrites the glass at 71, 66, 0.
        edit("alex /mct paste air");
        assertEquals("minecraft:air", h.block(71, 66, 0));
        h.run("alex look 80 64 0");
        // Stamping at the looked-at block with 180 degrees also turns east to west, here at 81,
        // 65, 0.
        edit("alex /mct stamp 180");
        assertEquals(String.format(stairs, "west"), h.block(81, 65, 0));
        sel(40, 65, 0, 42, 65, 0);
        edit("alex /mct cut");
        assertEquals("minecraft:air", h.block(41, 65, 0));
    }

    @Test void lineWithThickness() {
        sel(0, 70, 10, 6, 70, 10);
        // From x 0 to 6 inclusive is 7 blocks.
        assertTrue(edit("alex /mct line stone").contains(": 7 blocks"));
        assertTrue(edit("alex /mct line glass 1").contains(": 73 blocks"));
    }

    @Test void shapesSolidAndHollow() {
        // Shapes are placed from the looked-at block with no selection, each 10 blocks further
        // along x so none overlap.
        h.run("alex look 0 64 30");
        assertTrue(edit("alex /mct sphere 2 stone").contains(": 81 blocks"));
        h.run("alex look 10 64 30");
        assertTrue(edit("alex /mct sphere 2 glass hollow").contains(": 54 blocks"));
        assertEquals("minecraft:air", h.block(10, 67, 30));
        h.run("alex look 20 64 30");
        assertTrue(edit("alex /mct dome 2 stone").contains(": 51 blocks"));
        h.run("alex look 30 64 30");
        assertTrue(edit("alex /mct cylinder 2 4 stone").contains(": 84 blocks"));
        h.run("alex look 40 64 30");
        assertTrue(edit("alex /mct cone 2 4 stone").contains(": 40 blocks"));
        h.run("alex look 50 64 30");
        assertTrue(edit("alex /mct shape pyramid 3 stone").contains(": 84 blocks"));
        h.run("alex look 60 64 30");
        assertTrue(edit("alex /mct pyramid 3 stone hollow").contains(": 49 blocks"));
    }

    @Test void textAndMagic() {
        h.run("alex tp 0 65 50 north", "alex look 0 64 40");
        assertTrue(edit("alex /mct text 2 stone I").contains(": 60 blocks"));
        assertEquals("minecraft:stone", h.block(-4, 65, 40));
        assertEquals("minecraft:air", h.block(-4, 67, 40));
        sel(90, 65, 0, 91, 65, 1);
        edit("alex /mct set bricks");
        // The 2×1×2 bricks patch set just above is 4 blocks, all reached from the looked-at one.
        h.ask("Selected 4 connected bricks (2×1×2)", "alex look 90 65 0", "alex /mct magic");
    }

    @Test void undoRedoAndStop() {
        sel(100, 65, 0, 101, 65, 0);
        edit("alex /mct set glass");
        // Undo brings back the air that was there before the glass, and redo puts the glass back.
        h.ask("Undo Set glass done.", "alex /mct undo");
        assertEquals("minecraft:air", h.block(100, 65, 0));
        h.ask("Set glass done.", "alex /mct redo");
        assertEquals("minecraft:glass", h.block(100, 65, 0));
        // 100×100×100 is a million blocks, and the reply "Stopped 1 change(s)." expects the set to
        // be still running when stop arrives.
        sel(100, 66, 0, 199, 165, 99);
        h.ask("Stopped 1 change(s).", "alex /mct set stone", "alex /mct stop");
        h.await("Set stone done.");
        // Even after being stopped, the change can be undone, leaving its corner 100, 66, 0 as air
        // again.
        h.ask("Undo Set stone done.", "alex /mct undo");
        assertEquals("minecraft:air", h.block(100, 66, 0));
        h.ask("Nothing to redo.", "alex /mct redo", "alex /mct redo");
    }

    @Test void mistakesAreTold() {
        sel(110, 65, 0, 110, 65, 0);
        h.ask("\"notablock\" isn't a block on this Minecraft version.", "alex /mct set notablock");
        h.ask("That block can't be placed with the tools.", "alex /mct set command_block");
        // carol has op but no selection, so the reply asks for a box first.
        h.ask("Select a box first", "carol /mct set stone");
        // bob joined without op and is refused.
        h.ask("You don't have permission to use MyCoreTools.", "bob /mct set stone");
    }
}
