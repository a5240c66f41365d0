// Stand-in for the outside services MyCoreTools talks to: one small HTTP server on 127.0.0.1 holding the licence
// server (always refuses), MyCore Studio's event receiver, the build library and the AI build service.
//   java -cp paper-standin-server.jar standin.services.Services [--port 8765] [--studio-dir run/studio]
//        [--studio-token studio-dev-token] [--library stubs/library]
package standin.services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Services {
    private final HttpServer http;

    private Services(HttpServer http) { this.http = http; }

    /** Starts the stand-ins on 127.0.0.1:port (0 picks a free port); one-line summaries go to out. */
    public static Services start(int port, Path studioDir, String studioToken, Path libraryDir, Consumer<String> out) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/licence", new Licence());
        http.createContext("/studio", new Studio(studioDir.resolve("events.jsonl"), studioToken, out));
        http.createContext("/library", new Library(libraryDir));
        http.createContext("/ai", new AiBuild());
        http.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "Services"); t.setDaemon(true); return t; }));
        http.start();
        return new Services(http);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        Path studio = Path.of("run/studio"), library = Path.of("stubs/library");
        String token = "studio-dev-token";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--studio-dir" -> studio = Path.of(args[i + 1]);
                case "--studio-token" -> token = args[i + 1];
                case "--library" -> library = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Services s = start(port, studio, token, library, System.out::println);
        System.out.println("[services] licence, Studio, library and AI stand-ins on http://127.0.0.1:" + s.port());
    }

    /** The request's JSON body; null when there is none or it isn't a JSON object. */
    static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try { return JsonParser.parseString(s).getAsJsonObject(); } catch (RuntimeException e) { return null; }
    }

    static void reply(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }
}
