// Stand-in for the vendor's licence server: it refuses every licence check, whatever the key.
package standin.services;

import java.io.IOException;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers 200 with valid false; the message only notes whether a key arrived.
 */
final class Licence implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonObject in = Services.body(ex);
        String key = in != null && in.has("key") ? in.get("key").getAsString() : "";
        JsonObject r = new JsonObject();
        r.addProperty("valid", false);
        r.addProperty("message", key.isEmpty() ? "No licence key was sent."
                : "The licence key isn't valid (this licence stand-in accepts no key)");
        Services.reply(ex, 200, r);
    }
}
