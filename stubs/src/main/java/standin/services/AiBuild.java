// Stand-in for the vendor's AI build service: answers a prompt with a cube built from its words - the first word (or
// two) naming a block, the first number as the side (1-16, else 4), "hollow" for an empty inside - in the grid format
// the library uses.
package standin.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bukkit.Material;

/**
 * Answers 200 only when the body is a JSON object holding q and the path ends in /build, building
 * a two-entry palette (air at index 0, the chosen block at 1) with one data byte per cell;
 * anything else gets a 400 error object.
 */
final class AiBuild implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonObject in = Services.body(ex);
        if (in == null || !ex.getRequestURI().getPath().endsWith("/build") || !in.has("q")) {
            Services.reply(ex, 400, Services.error("send {\"q\": \"<prompt>\"} to /build"));
            return;
        }
        Services.reply(ex, 200, build(in.get("q").getAsString()));
    }

    static JsonObject build(String prompt) {
        List<String> words = List.of(prompt.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+"));
        Material block = null;
        int size = 4;
        boolean sized = false;
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            if (!sized && w.matches("\\d{1,3}")) { size = Math.max(1, Math.min(16, Integer.parseInt(w))); sized = true; }
            if (block != null) continue;
            Material two = i + 1 < words.size() ? Material.matchMaterial(w + "_" + words.get(i + 1)) : null;
            Material m = two != null ? two : w.isEmpty() ? null : Material.matchMaterial(w);
            if (m != null && m.isBlock() && !m.isAir()) block = m;
        }
        if (block == null) return Services.error("Name a block to build with, e.g. \"a hollow stone cube 5\".");
        boolean hollow = words.contains("hollow");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
            boolean inside = x > 0 && y > 0 && z > 0 && x < size - 1 && y < size - 1 && z < size - 1;
            data.write(hollow && inside ? 0 : 1); // palette indices under 128 are one varint byte
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", (hollow ? "hollow " : "") + block.getKey().getKey().replace('_', ' ') + " cube " + size);
        o.addProperty("w", size); o.addProperty("h", size); o.addProperty("l", size);
        JsonArray pal = new JsonArray();
        pal.add("minecraft:air");
        pal.add(block.getKey().toString());
        o.add("palette", pal);
        o.addProperty("data", Base64.getEncoder().encodeToString(data.toByteArray()));
        return o;
    }
}
