/*
 * Runs a server with no studio endpoint and no token, so the licence service refuses it. The
 * checks cover the console key and status commands, the catalogs that are not reported out, and
 * how the refusal appears in help, in commands and in the editor handshake.
 */
package io.galtenex.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** No Studio and no key: the licence stand-in refuses, and the tools stay behind the check. */
class LicenceTest {
    static Harness h;

    @BeforeAll static void start() throws Exception {
        // With studio false the endpoint and token are written empty.
        h = new Harness(false).run("join alex op");
        h.ticks(60); // the first licence check runs 40 ticks after enable
    }
    @AfterAll static void stop() throws Exception { h.close(); }

    @Test void keyFromTheConsoleIsRefused() throws Exception {
        // Without an argument the key command reports the status, and with no key set it says how
        // to add one.
        h.ask("Licence: not active (no licence key: /mct key <key>", "mct key");
        h.ask("Not active: The licence key isn't valid", "mct key K-123");
        // The refused key is still saved to the config.
        assertTrue(Files.readString(h.data().resolve("config.yml")).contains("licence-key: K-123"));
    }

    @Test void catalogsWaitForStudio() {
        Harness.waitFor("the block list's copy", () -> Files.exists(h.data().resolve("blocks-1.21.4.json")));
        h.ticks(100); // the entity and command catalogs run 40 and 80 ticks after the block list
        // The block list is saved locally, but none of the files that mark a catalog as sent
        // appear.
        for (String f : new String[]{"catalog-sent-1.21.4-1.0.0", "entities-sent-1.21.4-1.0.0", "commands-sent-1.21.4-1.0.0"})
            assertFalse(Files.exists(h.data().resolve(f)), f);
    }

    @Test void statusFromTheConsole() {
        h.ask("MyCoreTools: idle.", "mct status");
        // The console gets the status, but the wand command points to in-game use.
        h.ask("The building tools are used in game", "mct wand");
    }

    @Test void refusalShowsInHelpAndStopsTheTools() {
        h.ask("licence: not active (", "alex /mct help");
        h.ask("MyCoreTools isn't licensed on this server yet", "alex /mct wand");
        assertTrue(h.ask("[alex <- mycoretools:hello]", "alex send mycoretools:hello {\"mod\":\"1.0.0\",\"protocol\":1}")
                .contains("\"ok\":false,\"message\":\"This server's MyCoreTools isn't licensed"));
    }
}
