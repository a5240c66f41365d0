// Stand-in for MyCore Studio's receiver: takes the events MyCoreTools posts with its Bearer token, appends each as
// one JSON line to events.jsonl and prints a one-line summary of it. A wrong or missing token gets 401.
package standin.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Checks the method, then the exact Bearer header, then the JSON body, answering 405, 401 or 400
 * at the first failure; the append runs under a lock, so posts handled at once by the four-thread
 * pool don't interleave their lines, and only then is the summary printed and {"ok":true} sent.
 */
final class Studio implements HttpHandler {
    private final Path events;
    private final String token;
    private final Consumer<String> out;

    Studio(Path events, String token, Consumer<String> out) { this.events = events; this.token = token; this.out = out; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { Services.reply(ex, 405, Services.error("POST only")); return; }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getRequestBody().readAllBytes();
            Services.reply(ex, 401, Services.error("wrong or missing token"));
            out.accept("[studio] refused a post: wrong or missing token");
            return;
        }
        JsonObject o = Services.body(ex);
        if (o == null) { Services.reply(ex, 400, Services.error("not a JSON object")); return; }
        synchronized (this) {
            Files.createDirectories(events.getParent());
            Files.writeString(events, o + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        out.accept("[studio] " + summary(o));
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        Services.reply(ex, 200, ok);
    }

    /** type, job and status, then each number as name=value and each list as name=[count]. */
    static String summary(JsonObject o) {
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"type", "job", "status"})
            if (o.has(k)) s.append(s.length() == 0 ? "" : " ").append(k.equals("type") ? "" : k + "=").append(o.get(k).getAsString());
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) s.append(' ').append(e.getKey()).append("=[").append(v.getAsJsonArray().size()).append(']');
            else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) s.append(' ').append(e.getKey()).append('=').append(v);
        }
        return s.toString();
    }
}
