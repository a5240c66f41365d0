/*
 * Plays the studio service's side against a licensed server. Jobs are written as JSON files under
 * jobs/; the plugin builds or scans each one, leaves a record under done/, and posts events that
 * the harness reads back from the event log. job() and event() are the waits most tests lean on:
 * one waits for the done file with the job file gone, the other for a logged event that carries
 * the job id. Before startup the setup also moves the config into an old builder folder with a
 * waiting job, caps the build volume, and points the library at a port with nothing listening.
 */
package io.galtenex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MyCore Studio's side: the build and scan jobs it drops in jobs/, and the events it gets back. */
class StudioTest {
    static Harness h;

    @BeforeAll static void start() throws Exception {
        int closed;
        // Binding port 0 and closing it again leaves a port with no listener, so library calls
        // fail to connect; the unreachable-library test relies on this.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        // Runs after the config is written and before the server starts, so the plugin finds the
        // config and job only in the old folder; the max volume of 1000 is what job e5 exceeds.
        h = new Harness(true, dir -> {
            try { // an old MyCoreBuilder folder with the settings and a waiting job
                Path old = Files.createDirectories(dir.resolve("plugins/MyCoreBuilder/jobs"));
                // Resolving through .. puts config.yml beside jobs/ inside the old folder.
                Files.move(dir.resolve("plugins/MyCoreTools/config.yml"), old.resolve("../config.yml"));
                Files.writeString(old.resolve("a0.json"), "{\"origin\":{\"x\":0,\"y\":100,\"z\":-50},"
                        + "\"ops\":[{\"from\":[0,0,0],\"to\":[1,0,0],\"block\":\"minecraft:stone\"}]}");
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }, "tick-budget-ms: 0", "max-volume: 1000", "library-api: http://127.0.0.1:" + closed + "/library");
        h.run("join alex op");
    }
    @AfterAll static void stop() throws Exception { h.close(); }

    /** Drops a job file and waits for its done record. */
    static JsonObject job(String id, String json) throws IOException {
        Files.writeString(h.data().resolve("jobs/" + id + ".json"), json);
        Path done = h.data().resolve("done/" + id + ".json");
        // Both must hold: the done record exists and the job file has been removed.
        Harness.waitFor("done/" + id, () -> Files.exists(done) && !Files.exists(h.data().resolve("jobs/" + id + ".json")));
        return JsonParser.parseString(Files.readString(done)).getAsJsonObject();
    }

    static JsonObject event(String type, String job) {
        // The log is reread on every poll, and the first event for the job is returned.
        Harness.waitFor(type + " " + job, () -> h.events(type).stream().anyMatch(e -> job.equals(e.get("job").getAsString())));
        return h.events(type).stream().filter(e -> job.equals(e.get("job").getAsString())).findFirst().orElseThrow();
    }

    @Test void helloThenEachCatalogOnce() {
        // The command catalog is waited for because it is the last catalog to be posted.
        Harness.waitFor("the command catalog", () -> !h.events("commands").isEmpty());
        JsonObject hello = h.events("hello").get(0);
        assertEquals("world", hello.get("world").getAsString());
        assertEquals("[0,65,0]", hello.get("spawn").toString());
        assertEquals("1.21.4-R0.1-SNAPSHOT", hello.get("version").getAsString());
        assertEquals("1.0.0", hello.get("plugin").getAsString());
        // The seed is sent as a string.
        assertEquals(String.valueOf(h.server.getWorlds().get(0).getSeed()), hello.get("seed").getAsString());
        JsonObject catalog = h.events("catalog").get(0);
        assertTrue(catalog.get("blocks").toString().contains("{\"id\":\"minecraft:sand\",\"state\":\"minecraft:sand\",\"light\":0,"
                + "\"solid\":true,\"air\":false,\"gravity\":true"));
        Map<String, String> kinds = new HashMap<>();
        for (JsonElement e : h.events("entities").get(0).getAsJsonArray("entities"))
            kinds.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("kind").getAsString());
        // Entries of kind other are dropped, so the map must match exactly these ten.
        assertEquals(Map.of("minecraft:zombie", "hostile", "minecraft:ender_dragon", "boss", "minecraft:pig", "passive",
                "minecraft:squid", "passive", "minecraft:bat", "passive", "minecraft:iron_golem", "golem", "minecraft:villager", "villager",
                "minecraft:allay", "mob", "minecraft:arrow", "projectile", "minecraft:minecart", "vehicle"),
                Map.copyOf(kinds.entrySet().stream().filter(e -> !e.getValue().equals("other"))
                        .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
        assertTrue(h.events("entities").get(0).toString().contains("\"id\":\"minecraft:pig\",\"alive\":true,\"spawnable\":true,\"kind\":\"passive\",\"egg\":\"minecraft:pig_spawn_egg\""));
        assertTrue(h.events("commands").get(0).toString().contains("{\"ns\":\"mycoretools\",\"name\":\"mct\",\"usage\":\"/mct help\""));
        for (String f : new String[]{"blocks-1.21.4.json", "catalog-sent-1.21.4-1.0.0", "entities-sent-1.21.4-1.0.0", "commands-sent-1.21.4-1.0.0"})
            assertTrue(Files.exists(h.data().resolve(f)), f);
        // Each catalog leaves a marker file and is posted exactly once.
        for (String t : new String[]{"hello", "catalog", "entities", "commands"}) assertEquals(1, h.events(t).size(), t);
    }

    @Test void takesOverMyCoreBuilder() throws IOException {
        Harness.waitFor("job a0", () -> Files.exists(h.data().resolve("done/a0.json")));
        // The job from the old folder ran, and its ops span x 0 to 1: 2 blocks.
        assertTrue(Files.readString(h.data().resolve("done/a0.json")).contains("\"status\":\"done\",\"placed\":2"));
        // The config moved back from the old folder still holds the token.
        assertTrue(Files.readString(h.data().resolve("config.yml")).contains(Harness.TOKEN));
        try (var s = Files.list(h.dir.resolve("plugins/MyCoreBuilder/jobs"))) { assertEquals(0, s.count()); }
    }

    @Test void buildJobsInEachModeAndOrigin() throws IOException {
        // Sets a speed and an absolute origin; the ops cover a solid box, the three box modes, an
        // unknown block name and a single sand block.
        JsonObject a = job("b1", "{\"speed\":20,\"origin\":{\"x\":200,\"y\":70,\"z\":0},\"ops\":["
                + "{\"from\":[0,0,0],\"to\":[1,1,1],\"block\":\"minecraft:stone\"},"
                + "{\"from\":[3,0,0],\"to\":[5,2,2],\"block\":\"minecraft:glass\",\"mode\":\"hollow\"},"
                + "{\"from\":[7,0,0],\"to\":[9,2,2],\"block\":\"minecraft:bricks\",\"mode\":\"walls\"},"
                + "{\"from\":[11,0,0],\"to\":[13,2,2],\"block\":\"minecraft:oak_log\",\"mode\":\"outline\"},"
                + "{\"from\":[15,0,0],\"to\":[15,0,0],\"block\":\"minecraft:nope\"},"
                + "{\"from\":[17,1,0],\"to\":[17,1,0],\"block\":\"minecraft:sand\"}]}");
        assertEquals("{\"type\":\"done\",\"job\":\"b1\",\"status\":\"done\",\"placed\":85,\"unchanged\":1,"
                + "\"origin\":[200,70,0],\"bad\":[\"minecraft:nope\"]}", a.toString());
        // The done record is also posted unchanged as an event.
        assertEquals(a, event("done", "b1"));
        JsonObject start = event("start", "b1");
        assertEquals(90, start.get("total").getAsInt());
        assertEquals(34 * 19, start.getAsJsonObject("terrain").getAsJsonArray("h").size());
        var batches = h.events("blocks").stream().filter(e -> e.get("job").getAsString().equals("b1")).toList();
        // Across this job's block events, the b arrays hold four values per placed block: 85 × 4.
        assertEquals(85 * 4, batches.stream().mapToInt(e -> e.getAsJsonArray("b").size()).sum());
        // Every batch that carries blocks also carries the bot's position.
        assertTrue(batches.stream().filter(e -> e.getAsJsonArray("b").size() > 0).allMatch(e -> e.has("bot")), "the bot follows the build");
        assertEquals("minecraft:dirt", h.block(217, 70, 0));
        // The centres of the hollow box and of the walls box stay empty.
        assertEquals("minecraft:air", h.block(204, 71, 1));
        assertEquals("minecraft:air", h.block(208, 71, 1));
        // The build's armor stand is removed once the job ends.
        h.await("armor stand \"MyCoreBot\" is gone");
        // dx and dz are offsets from the spawn at [0,65,0], and the y comes from the spawn.
        assertEquals("[5,65,5]", job("b2", "{\"origin\":{\"dx\":5,\"dz\":5},\"ops\":[{\"from\":[0,0,0],\"to\":[0,0,0],\"block\":\"minecraft:stone\"}]}").get("origin").toString());
        // Without an origin the job builds at the spawn.
        assertEquals("[0,65,0]", job("b3", "{\"ops\":[{\"from\":[0,0,0],\"to\":[0,0,0],\"block\":\"minecraft:glass\"}]}").get("origin").toString());
    }

    @Test void gridJobSkipsAirCells() throws IOException {
        // Eight palette indexes for a 2×2×2 grid; cells that map to air are skipped, so only the
        // others count toward placed.
        String data = Base64.getEncoder().encodeToString(new byte[]{1, 0, 2, 1, 0, 0, 0, 0});
        JsonObject r = job("g1", "{\"origin\":{\"x\":300,\"y\":70,\"z\":0},\"grid\":{\"off\":[0,0,0],\"w\":2,\"h\":2,\"l\":2,"
                + "\"palette\":[\"minecraft:air\",\"minecraft:stone\",\"minecraft:glass\"],\"data\":\"" + data + "\"}}");
        assertEquals(3, r.get("placed").getAsInt());
        assertEquals("minecraft:stone", h.block(300, 70, 0));
        assertEquals("minecraft:air", h.block(301, 70, 0));
        assertEquals("minecraft:glass", h.block(300, 70, 1));
    }

    @Test void scanReadsTheBoxBack() throws IOException {
        // The corners are given high to low; the reply gives the low corner as from and the
        // extent, 2 × 3 × 1, as size.
        JsonObject r = job("s1", "{\"scan\":{\"from\":[1,65,400],\"to\":[0,63,400]}}");
        assertEquals("[\"minecraft:dirt\",\"minecraft:grass_block[snowy=false]\",\"minecraft:air\"]", r.get("palette").toString());
        assertEquals("[0,63,400]", r.get("from").toString());
        assertEquals("[2,3,1]", r.get("size").toString());
        assertEquals("AAABAQIC", r.get("data").getAsString());
        // The same record is posted as a scan event.
        assertEquals(r, event("scan", "s1"));
    }

    @Test void cancelStatusAndIdle() throws IOException {
        // Speed 1 on a 10×10×10 box keeps the job running long enough to watch and cancel.
        String slow = "{\"speed\":1,\"origin\":{\"x\":500,\"y\":70,\"z\":0},\"ops\":[{\"from\":[0,0,0],\"to\":[9,9,9],\"block\":\"minecraft:stone\"}]}";
        Files.writeString(h.data().resolve("jobs/c1.json"), slow);
        h.await("Building job c1");
        h.ask("MyCoreTools: building c1 - ", "mct status");
        // Deleting the job file cancels the running job.
        Files.delete(h.data().resolve("jobs/c1.json"));
        h.await("Job c1 cancelled");
        Files.writeString(h.data().resolve("jobs/c2.json"), slow);
        h.await("Building job c2");
        // Cancelling by command writes a cancelled record and removes the job file.
        h.ask("MyCoreTools: build cancelled.", "alex /mct cancel");
        assertTrue(Files.readString(h.data().resolve("done/c2.json")).contains("\"status\":\"cancelled\""));
        assertFalse(Files.exists(h.data().resolve("jobs/c2.json")));
        h.ask("MyCoreTools: idle.", "alex /mct status");
        // Cancelling with nothing running gets a plain answer.
        h.ask("MyCoreTools: nothing is being built.", "mct cancel");
    }

    @Test void badJobsEndInAFailedRecord() throws IOException {
        String grid = "{\"grid\":{\"off\":[0,0,0],\"w\":2,\"h\":1,\"l\":1,\"palette\":[\"minecraft:air\",\"minecraft:stone\"],\"data\":\"";
        // JSON that can't be parsed still ends in a failed record, and the job file is removed.
        assertEquals("failed", job("e1", "{\"ops\":[").get("status").getAsString());
        // Grid data that is too short, or holds an index outside the palette, fails with its own
        // message.
        assertEquals("grid data cut off", job("e2", grid + "AQ==\"}}").get("error").getAsString());
        assertEquals("grid data outside the palette", job("e3", grid + "AQU=\"}}").get("error").getAsString());
        // A scan box 201 wide is refused.
        assertEquals("scan box not allowed", job("e4", "{\"scan\":{\"from\":[0,0,0],\"to\":[200,1,0]}}").get("error").getAsString());
        // 11 × 10 × 10 = 1100 cells is over the configured max-volume of 1000.
        assertEquals("build too big (1100 blocks, max 1000)",
                job("e5", "{\"ops\":[{\"from\":[0,0,0],\"to\":[10,9,9],\"block\":\"minecraft:stone\"}]}").get("error").getAsString());
        // Failed jobs are also posted as done events with status failed.
        assertEquals("failed", event("done", "e1").get("status").getAsString());
    }

    @Test void unreachableLibrary() {
        // Edit ops need a handshake first.
        h.ask("\"ok\":true", "alex send mycoretools:hello {\"mod\":\"1.0.0\",\"protocol\":1}");
        // With the library at a closed port, the search comes back as an error inside the results
        // reply.
        assertEquals("[alex <- mycoretools:data] {\"error\":\"The library can't be reached right now. Try again in a minute.\",\"type\":\"lib.results\"}",
                h.ask("mycoretools:data", "alex send mycoretools:edit {\"op\":\"lib.search\",\"q\":\"hut\"}"));
    }
}
