/*
 * Drives the editor channels end to end on one shared server. The setup handshakes one op player,
 * so later sends on the edit channel from that player are accepted. Each test then sends JSON ops
 * as that player and checks the reply lines and the blocks that result. Every send goes through
 * the harness, which marks the output before running the command, so a wait only sees lines
 * produced after that send. The tests share one world and place their edits at separate
 * coordinates so they don't disturb each other.
 */
package io.galtenex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The editor mod's side: the handshake on mycoretools:hello, then the ops on mycoretools:edit. */
class EditorTest {
    static Harness h;
    /**
     * A hello body whose mod version and protocol the server accepts; the setup and later tests
     * reuse it to get an ok verdict.
     */
    static final String OK = "{\"mod\":\"1.2.0\",\"protocol\":1,\"loader\":\"fabric\",\"mc\":\"1.21.4\"}";

    @BeforeAll static void start() throws Exception {
        // Three of the four players join as ops; the second joins without op and is used for the
        // permission verdict.
        h = new Harness(true).run("join alex op", "join bob", "join erin op", "join frank op");
        // Only the first player handshakes here, so op() can send edits as them while the others
        // stay unconnected until a test needs them.
        h.ask("\"ok\":true", "alex send mycoretools:hello " + OK);
    }
    @AfterAll static void stop() throws Exception { h.close(); }

    /**
     * Returns the reply the server sends that player on the hello channel, so a test can read the
     * verdict JSON from it.
     */
    static String hello(String who, String json) { return h.ask("[" + who + " <- mycoretools:hello]", who + " send mycoretools:hello " + json); }

    /** Sends an op and waits until its edit is applied; the line that counted its blocks. */
    static String op(String json) {
        // Waits for the reply offering undo, which is the line that carries the block count; the
        // edit may still be applying at that point.
        String counted = h.ask("Undo: /mct undo", "alex send mycoretools:edit " + json);
        // Searches from the same mark as the send, so it matches the completion line of this op;
        // callers read blocks only after this returns.
        h.await(" done.");
        return counted;
    }

    @Test void handshakeVerdicts() {
        // Before its own hello, this op player has no mod connected.
        h.ask("No MyCoreTools editor mod connected", "erin /mct mod");
        assertTrue(hello("erin", "{\"mod\":\"0.9.9\",\"protocol\":1}").contains("\"ok\":false,\"message\":\"Your MyCoreTools mod (0.9.9) is too old"));
        // A protocol above the server's is refused the other way round: here the server is the
        // older side.
        assertTrue(hello("erin", "{\"mod\":\"1.0.0\",\"protocol\":2}").contains("\"ok\":false,\"message\":\"This server's MyCoreTools (1.0.0) is older than your mod"));
        // A valid hello from the non-op player gets canUse false, so the message is about
        // permission rather than version.
        assertTrue(hello("bob", OK).contains("\"canUse\":false,\"ok\":false,\"message\":\"You don't have permission"));
        // The harness set an endpoint and token, so the server counts itself licensed and says
        // why.
        assertTrue(hello("erin", OK).contains("\"licensed\":true,\"why\":\"free with MyCore Studio\",\"canUse\":true,\"ok\":true"));
        h.ask("Your MyCoreTools mod 1.2.0 is connected", "erin /mct mod");
        // A hello with no protocol field leaves the player disconnected, as the next check shows;
        // its reply isn't asserted.
        hello("erin", "{\"mod\":\"1.2\"}");
        h.ask("No MyCoreTools editor mod connected", "erin /mct mod");
        hello("erin", OK);
        // Quitting and rejoining drops the connection, so a new session has to handshake again.
        h.ask("No MyCoreTools editor mod connected", "quit erin", "join erin op", "erin /mct mod");
    }

    @Test void versionsCompareByNumber() {
        // Missing parts count as zero, so 1.0 equals 1.0.0.
        assertEquals(0, Handshake.cmp("1.0", "1.0.0"));
        assertEquals(0, Handshake.cmp("1.2.0-beta", "1.2.0"));
        // Parts compare as numbers, not text: 10 is above 9.
        assertTrue(Handshake.cmp("1.10.0", "1.9.9") > 0);
        assertTrue(Handshake.cmp("0.9.9", "1.0.0") < 0);
    }

    @Test void editsBeforeTheHandshakeAreRefused() {
        // This op player never sent a hello, so even a valid fill is refused.
        h.ask("Editor edit from frank refused", "frank send mycoretools:edit {\"op\":\"fill\",\"a\":[0,65,0],\"b\":[0,65,0],\"mix\":\"stone\"}");
    }

    @Test void boxOps() {
        // A 3×3×3 box. The box ops below reuse it in order, and each one acts on what the previous
        // one left.
        String box = "\"a\":[0,65,100],\"b\":[2,67,102]";
        assertTrue(op("{\"op\":\"fill\"," + box + ",\"mix\":\"stone\"}").contains("Set stone: 27 blocks"));
        // Walls are the 8-cell ring of each 3×3 layer over 3 layers: 24.
        assertTrue(op("{\"op\":\"walls\"," + box + ",\"mix\":\"glass\"}").contains(": 24 blocks"));
        op("{\"op\":\"hollow\"," + box + ",\"mix\":\"bricks\"}");
        // Hollow leaves the inside empty, so the centre cell reads as air.
        assertEquals("minecraft:air", h.block(1, 66, 101));
        // Outline is the 12 edges: 8 corners plus 12 edge middles gives 20.
        assertTrue(op("{\"op\":\"outline\"," + box + ",\"mix\":\"oak_log\"}").contains(": 20 blocks"));
        // Replace touches only the 20 logs the outline left, and paint then touches only those 20
        // granite.
        assertTrue(op("{\"op\":\"replace\"," + box + ",\"from\":\"oak_log\",\"mix\":\"granite\"}").contains(": 20 blocks"));
        assertTrue(op("{\"op\":\"paint\"," + box + ",\"from\":\"granite\",\"mix\":\"andesite\"}").contains(": 20 blocks"));
        op("{\"op\":\"gradient\"," + box + ",\"mix\":\"stone, diorite\",\"axis\":\"x\"}");
        // The two-block mix runs along x, so the far end at x=2 gets the second block.
        assertEquals("minecraft:diorite", h.block(2, 65, 100));
        // A line from x=0 to x=4 includes both ends: 5 cells.
        assertTrue(op("{\"op\":\"line\",\"a\":[0,70,100],\"b\":[4,70,100],\"mix\":\"stone\"}").contains(": 5 blocks"));
        h.ask("Copied 3×3×3.", "alex send mycoretools:edit {\"op\":\"copy\"," + box + "}");
        // Cut clears the box the copy just read: all 27 cells.
        assertTrue(op("{\"op\":\"cut\"," + box + "}").contains("Cut: 27 blocks"));
        assertEquals("minecraft:air", h.block(2, 65, 100));
    }

    @Test void shapeOps() {
        // 81 is the number of cells whose squared distance from the centre is at most 6, that is
        // within 2.5.
        assertTrue(op("{\"op\":\"sphere\",\"at\":[0,64,120],\"r\":2,\"mix\":\"stone\"}").contains(": 81 blocks"));
        assertTrue(op("{\"op\":\"sphere\",\"at\":[10,64,120],\"r\":2,\"mix\":\"glass\",\"hollow\":true}").contains(": 54 blocks"));
        // 51 is the upper half of that ball, centre layer included: 21 + 21 + 9 for layers 0, 1
        // and 2.
        assertTrue(op("{\"op\":\"dome\",\"at\":[20,64,120],\"r\":2,\"mix\":\"stone\"}").contains(": 51 blocks"));
        // 84 is four layers of the 21-cell disc that forms the ball's middle layer.
        assertTrue(op("{\"op\":\"cylinder\",\"at\":[30,64,120],\"r\":2,\"h\":4,\"mix\":\"stone\"}").contains(": 84 blocks"));
        assertTrue(op("{\"op\":\"cone\",\"at\":[40,64,120],\"r\":2,\"h\":4,\"mix\":\"stone\"}").contains(": 40 blocks"));
        // 84 is stepped square layers of 7×7, 5×5, 3×3 and 1×1: 49 + 25 + 9 + 1.
        assertTrue(op("{\"op\":\"pyramid\",\"at\":[50,64,120],\"r\":3,\"mix\":\"stone\"}").contains(": 84 blocks"));
    }

    @Test void pasteTextAndMagic() {
        String row = "\"a\":[100,65,100],\"b\":[102,65,100]";
        // The stairs' facing lets the paste check show that rotation and mirroring change block
        // states as well as positions.
        op("{\"op\":\"fill\"," + row + ",\"mix\":\"oak_stairs[facing=east]\"}");
        h.ask("Copied 3×1×1.", "alex send mycoretools:edit {\"op\":\"copy\"," + row + "}");
        // 450 is a full turn plus 90; together with the x mirror, the east-facing stairs come out
        // facing north.
        op("{\"op\":\"paste\",\"at\":[110,64,100],\"rot\":450,\"mirror\":\"x\",\"air\":true}");
        assertTrue(h.block(110, 65, 101).startsWith("minecraft:oak_stairs[facing=north,"));
        assertTrue(op("{\"op\":\"text\",\"at\":[120,64,100],\"text\":\"hi\",\"mix\":\"stone\",\"size\":1}").contains("Text HI: 32 blocks"));
        // Magic from one stair selects the connected run of stairs, here the three the fill
        // placed.
        h.ask("Selected 3 connected oak stairs (3×1×1)", "alex send mycoretools:edit {\"op\":\"magic\",\"at\":[100,65,100]}");
    }

    @Test void undoRedoAndHistory() {
        String cell = "\"a\":[130,65,100],\"b\":[130,65,100]";
        op("{\"op\":\"fill\"," + cell + ",\"mix\":\"glass\"}");
        op("{\"op\":\"fill\"," + cell + ",\"mix\":\"bricks\"}");
        // Undo names the action it reverts, and redo reapplies it.
        h.ask("Undo Set bricks done.", "alex send mycoretools:edit {\"op\":\"undo\"}");
        h.ask("Set bricks done.", "alex send mycoretools:edit {\"op\":\"redo\"}");
        // Undoing two at once first answers with the history on the data channel; both fills now
        // sit on the redo list, glass before bricks.
        String hist = h.ask("[alex <- mycoretools:data] {\"type\":\"history\"", "alex send mycoretools:edit {\"op\":\"undo.n\",\"n\":2}");
        assertTrue(hist.contains("\"redo\":[{\"name\":\"Set glass\",\"blocks\":1},{\"name\":\"Set bricks\",\"blocks\":1}]"), hist);
        // The second undo completes after that reply, so the cell is read only once its line
        // shows; it is air again, as it was before the first fill.
        h.await("Undo Set glass done.");
        assertEquals("minecraft:air", h.block(130, 65, 100));
        // Asking for five redos when only two exist redoes both and empties the redo list.
        h.ask("\"redo\":[]}", "alex send mycoretools:edit {\"op\":\"redo.n\",\"n\":5}");
        h.await("Set bricks done.");
        assertEquals("minecraft:bricks", h.block(130, 65, 100));
        assertTrue(h.ask("{\"type\":\"history\"", "alex send mycoretools:edit {\"op\":\"history\"}").contains("\"undo\":[{\"name\":\"Set bricks\""));
    }

    @Test void brushes() {
        // Raise by 2 at the surface moves the grass from 64 up to 66 and leaves dirt at the old
        // top.
        op("{\"op\":\"brush\",\"kind\":\"raise\",\"r\":2,\"strength\":2,\"points\":[[0,64,140]]}");
        assertEquals("minecraft:grass_block[snowy=false]", h.block(0, 66, 140));
        assertEquals("minecraft:dirt", h.block(0, 64, 140));
        // With x symmetry the stroke is also applied at c2 − x, so 10 is mirrored to 20; MathTest
        // shows the same rule with 10 − 3 = 7.
        op("{\"op\":\"brush\",\"kind\":\"lower\",\"r\":2,\"strength\":2,\"points\":[[10,64,140]],\"sym\":\"x\",\"c2\":30}");
        assertEquals("minecraft:grass_block[snowy=false]", h.block(20, 62, 140));
        assertEquals("minecraft:air", h.block(20, 63, 140));
        // Melt at the raised column's top removes the bump.
        assertTrue(op("{\"op\":\"brush\",\"kind\":\"melt\",\"r\":3,\"strength\":8,\"points\":[[0,66,140]]}").contains("Brush melt"));
        assertEquals("minecraft:air", h.block(0, 66, 140));
        // Smooth over the lowered spot lifts it part way back, from 62 to 63.
        assertTrue(op("{\"op\":\"brush\",\"kind\":\"smooth\",\"r\":3,\"strength\":8,\"points\":[[10,62,140]]}").contains("Brush smooth"));
        assertEquals("minecraft:grass_block[snowy=false]", h.block(10, 63, 140));
        op("{\"op\":\"brush\",\"kind\":\"paint\",\"r\":1,\"strength\":2,\"points\":[[40,64,140]],\"mix\":\"podzol\"}");
        assertEquals("minecraft:podzol[snowy=false]", h.block(40, 64, 140));
    }

    @Test void pathAndScatter() {
        op("{\"op\":\"path\",\"points\":[[0,64,160],[6,64,160]],\"mix\":\"gravel\",\"width\":1}");
        // The path's midpoint lies on the ground line at 64.
        assertEquals("minecraft:gravel", h.block(3, 64, 160));
        // A 3×3 area at 100% fills every column: 9 blocks, each placed on top of the ground at 65.
        assertTrue(op("{\"op\":\"scatter\",\"points\":[[10,64,160],[12,64,162]],\"mix\":\"poppy\",\"pct\":100}").contains("Scatter: 9 blocks"));
        assertEquals("minecraft:poppy", h.block(11, 65, 161));
        // A 600-wide area is refused with a size message.
        h.ask("That area is too big to scatter", "alex send mycoretools:edit {\"op\":\"scatter\",\"points\":[[0,64,0],[600,64,600]],\"mix\":\"poppy\"}");
    }

    @Test void libraryAndAiBuilds() {
        String found = h.ask("\"type\":\"lib.results\"", "alex send mycoretools:edit {\"op\":\"lib.search\",\"q\":\"oak\",\"quality\":5}");
        // The oak tree with id 3 comes first for this query and quality.
        assertTrue(found.contains("{\"results\":[{\"id\":3,\"name\":\"Oak tree\""), found);
        // Fetching a build makes it what /mct paste places next; pasting at the teleported
        // position puts a plank at (198, 65, 98).
        assertTrue(h.ask("\"type\":\"lib.build\"", "alex send mycoretools:edit {\"op\":\"lib.get\",\"id\":1}").contains("\"name\":\"Oak hut\""));
        h.run("alex tp 200 65 100");
        h.ask("Paste done.", "alex /mct paste");
        assertTrue(h.block(198, 65, 98).startsWith("minecraft:oak_planks"));
        // An unknown id comes back as an error inside the same reply type.
        assertTrue(h.ask("lib.build", "alex send mycoretools:edit {\"op\":\"lib.get\",\"id\":99}").contains("\"error\":\"There's no build 99"));
        // The AI build takes its name from the query text and is pasted the same way as a library
        // build.
        h.ask("\"name\":\"glass cube 2\"", "alex send mycoretools:edit {\"op\":\"ai.build\",\"q\":\"a glass cube 2\"}");
        h.run("alex tp 210 65 100");
        h.ask("Paste done.", "alex /mct paste");
        assertEquals("minecraft:glass", h.block(209, 66, 99));
        // blocks the tools refuse in a mix come in as air, so the paste has nothing to place
        h.ask("\"name\":\"command block cube 2\"", "alex send mycoretools:edit {\"op\":\"ai.build\",\"q\":\"a command block cube 2\"}");
        h.ask("Nothing to change there.", "alex /mct paste");
    }
}
