package io.galtenex.tools;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import standin.paper.StandinServer;
import standin.services.Services;

/** The plugin as the stand-in server loads it (a jar of target/classes in plugins/), beside the services stand-in. */
final class Harness implements AutoCloseable {
    static final String TOKEN = "t0ken";
    final Path dir;
    final Services services;
    final StandinServer server;
    private final List<String> out = new ArrayList<>();
    private int mark;

    /** studio: endpoint and token set, which the plugin's own rule counts as licensed. */
    Harness(boolean studio, String... config) throws Exception { this(studio, d -> {}, config); }

    /** before: runs on the folder once the config is written, before the server starts. */
    Harness(boolean studio, Consumer<Path> before, String... config) throws Exception {
        dir = Files.createTempDirectory("mct");
        services = Services.start(0, dir.resolve("studio"), TOKEN, Path.of("stubs/library"), this::add);
        Path data = Files.createDirectories(dir.resolve("plugins/MyCoreTools"));
        String api = "http://127.0.0.1:" + services.port();
        Map<String, String> cfg = new LinkedHashMap<>(Map.of("licence-api", api + "/licence", "library-api", api + "/library",
                "ai-api", api + "/ai", "endpoint", "'" + (studio ? api + "/studio" : "") + "'", "token", "'" + (studio ? TOKEN : "") + "'"));
        for (String c : config) cfg.put(c.split(": ")[0], c.split(": ")[1]);
        Files.write(data.resolve("config.yml"), cfg.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).toList());
        try (OutputStream os = Files.newOutputStream(dir.resolve("plugins/MyCoreTools.jar"));
             JarOutputStream jar = new JarOutputStream(os); Stream<Path> files = Files.walk(Path.of("target/classes"))) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new JarEntry(Path.of("target/classes").relativize(f).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(f));
            }
        }
        before.accept(dir);
        server = new StandinServer(dir, this::add);
        new Thread(server::run).start();
        server.ready().get(30, TimeUnit.SECONDS);
    }

    private void add(String line) { synchronized (out) { out.add(line); } }

    /** Runs console lines with a server tick between them; later awaits look only at what comes after. */
    Harness run(String... lines) {
        synchronized (out) { mark = out.size(); }
        for (String l : lines) { server.submit(l).join(); ticks(1); }
        return this;
    }

    /** The first line since the last run() that holds text, waiting up to 20 s for it. */
    String await(String text) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            synchronized (out) {
                for (int i = mark; i < out.size(); i++) if (out.get(i).contains(text)) return out.get(i);
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        synchronized (out) { return fail("no line with '" + text + "' in:\n" + String.join("\n", out.subList(mark, out.size()))); }
    }

    /** Runs the lines, then waits for a line holding text. */
    String ask(String text, String... lines) { return run(lines).await(text); }

    /** Waits up to 30 s for a condition. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("gave up waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** The block state at a position, e.g. minecraft:stone. */
    String block(int x, int y, int z) {
        String p = "[block " + x + " " + y + " " + z + "] ";
        return ask(p, "block " + x + " " + y + " " + z).substring(p.length());
    }

    void ticks(int n) {
        long until = server.currentTick() + n;
        while (server.currentTick() < until) try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    /** The events the Studio stand-in received, of one type (whole lines only). */
    List<JsonObject> events(String type) {
        Path f = dir.resolve("studio/events.jsonl");
        try {
            String all = Files.exists(f) ? Files.readString(f) : "";
            return Stream.of(all.substring(0, all.lastIndexOf('\n') + 1).split("\n")).filter(l -> !l.isEmpty())
                    .map(l -> JsonParser.parseString(l).getAsJsonObject()).filter(o -> o.get("type").getAsString().equals(type)).toList();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    Path data() { return dir.resolve("plugins/MyCoreTools"); }

    @Override
    public void close() throws Exception {
        server.submit("stop");
        server.stopped().get(30, TimeUnit.SECONDS);
        services.stop();
        try (Stream<Path> s = Files.walk(dir)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }
}
