// Stand-in for the vendor's build library: searches and serves the few builds kept as JSON files in stubs/library/
// (each {"id","name","quality","w","h","l","palette","data"}, data being base64 of one base-128 varint palette index
// per cell, x fastest, then z, then y).
package standin.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Loads every .json file in the directory once, at construction, sorted by id, then routes posts
 * by path ending: /search returns summaries without palette or data, /get returns the full build
 * for an id, and a missing id still comes back with status 200 as an error object.
 */
final class Library implements HttpHandler {
    private final List<JsonObject> builds = new ArrayList<>();

    Library(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".json")).toList())
                builds.add(JsonParser.parseString(Files.readString(f)).getAsJsonObject());
        }
        builds.sort(Comparator.comparingInt(b -> b.get("id").getAsInt()));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject in = Services.body(ex);
        if (in == null) { Services.reply(ex, 400, Services.error("not a JSON object")); return; }
        if (path.endsWith("/search")) Services.reply(ex, 200, search(in));
        else if (path.endsWith("/get")) Services.reply(ex, 200, get(in));
        else Services.reply(ex, 404, Services.error("no such library call: " + path));
    }

    /** The builds whose names hold every word of q, at the given quality or better. */
    private JsonObject search(JsonObject in) {
        String q = in.has("q") ? in.get("q").getAsString().toLowerCase(Locale.ROOT) : "";
        int quality = in.has("quality") ? in.get("quality").getAsInt() : 0;
        JsonArray results = new JsonArray();
        for (JsonObject b : builds) {
            String name = b.get("name").getAsString().toLowerCase(Locale.ROOT);
            if (b.get("quality").getAsInt() < quality
                    || !Arrays.stream(q.split("\\s+")).allMatch(name::contains)) continue;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "name", "quality", "w", "h", "l"}) r.add(k, b.get(k));
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return o;
    }

    private JsonObject get(JsonObject in) {
        int id = in.has("id") ? in.get("id").getAsInt() : 0;
        for (JsonObject b : builds) {
            if (b.get("id").getAsInt() != id) continue;
            JsonObject r = new JsonObject();
            for (String k : new String[]{"id", "name", "w", "h", "l", "palette", "data"}) r.add(k, b.get(k));
            return r;
        }
        return Services.error("There's no build " + id + " in the library.");
    }
}
