/*
 * Receives JSON editor commands on the edit channel, only from players that Handshake has passed,
 * and turns each into command word arrays for tools.command or into direct calls to tools.brush,
 * tools.feature or tools.library. Box ops queue pos1 and pos2 and then the verb, while shape,
 * paste, text and magic ops build a single command line ending in "at x y z". History, library and
 * AI-build ops answer on the data channel with UTF-8 JSON of at most 1,000,000 bytes. Text is
 * filtered by character whitelists before it is spliced into a command, and register must run
 * before any messages arrive.
 */
package io.galtenex.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Bridge between the editor (mycoretools:edit) and the build tools. Each message is a
 *  JSON command; we translate it to the command verbs and feed it through
 *  Tools.command()/feature(), so the editor uses the same code path as the
 *  in-world commands. */
final class EditChannel implements PluginMessageListener {
    static final String CHANNEL = "mycoretools:edit";

    private final MyCoreTools plugin;
    private final Tools tools;
    private final Handshake hs;

    EditChannel(MyCoreTools plugin, Tools tools, Handshake hs) {
        this.plugin = plugin; this.tools = tools; this.hs = hs;
    }

    void register() {
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, DATA);
    }

    /**
     * Outgoing channel for JSON replies to the editor: history, library results and loaded builds.
     */
    static final String DATA = "mycoretools:data";

    @Override
    public void onPluginMessageReceived(String channel, Player p, byte[] msg) {
        if (!CHANNEL.equals(channel)) return;
        // passed only reads Handshake's verdict map, which is filled by a successful hello and
        // cleared on quit or on a later refused hello.
        if (!hs.passed(p)) {
            // Server-side backstop so a client that didn't pass the handshake can't issue editor commands.
            plugin.getLogger().warning("Editor edit from " + p.getName() + " refused: their mod didn't pass the handshake.");
            return;
        }
        JsonObject o;
        // A payload that is not valid JSON, or is not a JSON object, is dropped with no reply.
        try { o = JsonParser.parseString(new String(msg, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (Exception e) { return; }

        // str gives "" for a missing or non-primitive field, so a message without an op ends in
        // the unknown-op branch.
        String op = str(o, "op").toLowerCase(Locale.ROOT);
        // mix is empty when the field is absent or when clean strips every character, and most
        // branches below refuse an empty mix.
        String mix = clean(str(o, "mix"));
        List<String[]> cmds = new ArrayList<>();

        if (op.equals("undo") || op.equals("redo")) {
            cmds.add(new String[]{op});

        } else if (BOX.contains(op)) {
            int[] a = xyz(o, "a"), b = xyz(o, "b");
            if (a == null || b == null) return;
            // pos1 and pos2 are queued ahead of the verb so that the verb acts on this box.
            cmds.add(new String[]{"pos1", a[0] + "", a[1] + "", a[2] + ""});
            cmds.add(new String[]{"pos2", b[0] + "", b[1] + "", b[2] + ""});
            // Returning here runs nothing, including the queued pos1 and pos2, because commands
            // only execute at the end of the method.
            if (!op.equals("copy") && !op.equals("cut") && mix.isEmpty()) return;
            String sub = op.equals("fill") ? "set" : op;
            // Examples: replace with from "stone" and mix "dirt" gives "replace stone dirt";
            // gradient with axis "q" falls back to y; line with thick 15 is clamped to 10.
            String rest = op.equals("replace") ? clean(str(o, "from")) + " " + mix
                    : op.equals("gradient") ? mix + " " + (str(o, "axis").matches("[xyz]") ? str(o, "axis") : "y")
                    : op.equals("paint") ? mix + (clean(str(o, "from")).isEmpty() ? "" : " mask " + clean(str(o, "from")))
                    : op.equals("line") ? mix + " " + Math.max(0, Math.min(10, num(o, "thick", 0)))
                    : (op.equals("copy") || op.equals("cut")) ? "" : mix;
            // split trims the line and breaks it on runs of whitespace, so an empty rest adds no
            // token and a mix that contains spaces becomes several tokens.
            cmds.add(split(sub + " " + rest));

        } else if (SHAPES.contains(op)) {
            int[] at = xyz(o, "at");
            if (at == null || mix.isEmpty()) return;
            // When the fields are absent, radius defaults to 5 and height to 10.
            int r = o.has("r") ? o.get("r").getAsInt() : 5;
            int h = o.has("h") ? o.get("h").getAsInt() : 10;
            boolean hollow = o.has("hollow") && o.get("hollow").getAsBoolean();
            // Example: sphere, r 3, h 10, mix stone, hollow, at (1,64,2) gives "sphere 3 10 stone
            // hollow at 1 64 2".
            cmds.add(split(op + " " + r + " " + h + " " + mix + (hollow ? " hollow" : "") + " at " + at[0] + " " + at[1] + " " + at[2]));

        } else if (op.equals("paste")) {
            int[] at = xyz(o, "at"); if (at == null) return;
            // Integer division truncates toward zero and the double modulo wraps negatives, so -90
            // becomes 270, 100 becomes 90 and 450 becomes 90.
            int rot = ((num(o, "rot", 0) / 90) % 4 + 4) % 4 * 90;
            String mir = str(o, "mirror");
            cmds.add(split("paste " + rot
                    + (mir.equals("x") ? " mirrorx" : mir.equals("z") ? " mirrorz" : "")
                    + (o.has("air") && o.get("air").getAsBoolean() ? " air" : "")
                    + " at " + at[0] + " " + at[1] + " " + at[2]));

        } else if (op.equals("text")) {
            int[] at = xyz(o, "at");
            // The text is uppercased and filtered before the length check, so "hi!" becomes "HI!"
            // and any other character is removed.
            String text = str(o, "text").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9 .!?\\-:'&]", "").trim();
            if (at == null || text.isEmpty() || mix.isEmpty() || text.length() > 40) return;
            // Size is clamped to 1..6, and the spaces are stripped from mix so that it stays a
            // single token ahead of the text words.
            cmds.add(split("text " + Math.max(1, Math.min(6, num(o, "size", 1))) + " " + mix.replace(" ", "") + " "
                    + text + " at " + at[0] + " " + at[1] + " " + at[2]));

        } else if (op.equals("history")) {
            // Replies right away with the player's history JSON and runs no command.
            p.sendPluginMessage(plugin, DATA, tools.history(p).toString().getBytes(StandardCharsets.UTF_8));
            return;

        } else if (op.equals("undo.n") || op.equals("redo.n")) {
            // Multi-step undo/redo: loop the single-step verb, then send the history back.
            int n = Math.max(1, Math.min(50, num(o, "n", 1)));
            // n is clamped to 1..50 and each step is a separate command call, so the history sent
            // back shows every step.
            for (int i = 0; i < n; i++) tools.command(p, new String[]{ op.startsWith("undo") ? "undo" : "redo" });
            p.sendPluginMessage(plugin, DATA, tools.history(p).toString().getBytes(StandardCharsets.UTF_8));
            return;

        } else if (op.equals("ai.build")) {
            // AI build from the editor's prompt.
            String q = str(o, "q").replaceAll("[^A-Za-z0-9 ,.'%-]", " ").trim();
            // The bounds apply after the filter, which turns disallowed characters into spaces
            // that trim removes only at the ends.
            if (q.length() < 3 || q.length() > 160) return;
            JsonObject body = new JsonObject();
            body.addProperty("q", q);
            plugin.getLogger().info("Editor: " + p.getName() + " AI build '" + q + "'");
            tools.library(p, "ai:build", body, resp -> {
                // This callback can fire after the player has left, so nothing is sent to someone
                // offline.
                if (!p.isOnline()) return;
                // Typed as lib.build, like a library download.
                resp.addProperty("type", "lib.build");
                // An error reply is passed through unchanged; a success must load into the
                // player's clip, otherwise it is swapped for an error object.
                if (!resp.has("error") && !tools.clipFromGrid(p, resp)) {
                    resp = new JsonObject();
                    resp.addProperty("type", "lib.build");
                    resp.addProperty("error", "That build couldn't be loaded.");
                }
                byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
                // A reply over 1,000,000 bytes is replaced by a short error of the same type.
                if (out.length <= 1_000_000) p.sendPluginMessage(plugin, DATA, out);
                else {
                    JsonObject e = new JsonObject();
                    e.addProperty("type", "lib.build");
                    e.addProperty("error", "That build is too big to send to the editor.");
                    p.sendPluginMessage(plugin, DATA, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
            return;

        } else if (op.equals("lib.search") || op.equals("lib.get")) {
            // The editor's build library browser rides this channel: search lists builds,
            // get downloads one and sends it back as a clip in a lib.build message.
            JsonObject q = new JsonObject();
            boolean get = op.equals("lib.get");
            // get sends only the numeric id, which is 0 when missing or not an int; search sends
            // the filtered query and a quality that defaults to 0.
            if (get) q.addProperty("id", num(o, "id", 0));
            else {
                q.addProperty("q", str(o, "q").replaceAll("[^A-Za-z0-9 _'-]", "").trim());
                q.addProperty("quality", num(o, "quality", 0));
            }
            plugin.getLogger().info("Editor: " + p.getName() + " library " + (get ? "get " + num(o, "id", 0) : "search '" + str(o, "q") + "'"));
            tools.library(p, get ? "get" : "search", q, resp -> {
                if (!p.isOnline()) return;
                resp.addProperty("type", get ? "lib.build" : "lib.results");
                if (get && !resp.has("error") && !tools.clipFromGrid(p, resp)) {
                    resp = new JsonObject();
                    resp.addProperty("type", "lib.build");
                    resp.addProperty("error", "That build couldn't be loaded.");
                }
                byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
                if (out.length <= 1_000_000) p.sendPluginMessage(plugin, DATA, out);
                else {
                    JsonObject e = new JsonObject();
                    // The type is copied from the response, so an oversized search reply is still
                    // reported as lib.results.
                    e.addProperty("type", resp.get("type").getAsString());
                    e.addProperty("error", "That build is too big to send to the editor.");
                    p.sendPluginMessage(plugin, DATA, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
            return;

        } else if (op.equals("brush")) {
            // Sculpt/paint stroke from the editor's brush tool. Points are a JSON array
            // [[x,y,z],...]; Tools.brush does the rest.
            String kind = str(o, "kind");
            if (!Set.of("raise", "lower", "smooth", "melt", "paint").contains(kind)
                    || !o.has("points") || !o.get("points").isJsonArray()) return;
            JsonArray ja = o.getAsJsonArray("points");
            // A stroke must hold 1 to 400 points, and only the first three values of each point
            // are read.
            if (ja.size() == 0 || ja.size() > 400) return;
            int[][] pts = new int[ja.size()][];
            for (int i = 0; i < ja.size(); i++) {
                JsonArray q = ja.get(i).getAsJsonArray();
                pts[i] = new int[]{q.get(0).getAsInt(), q.get(1).getAsInt(), q.get(2).getAsInt()};
            }
            plugin.getLogger().info("Editor: " + p.getName() + " brush " + kind + " r" + num(o, "r", 4) + " x" + pts.length);
            // The radius defaults to 4, the strength to 2 and the material to stone, and none of
            // them is clamped here.
            tools.brush(p, kind, num(o, "r", 4), num(o, "strength", 2), pts, mix.isEmpty() ? "stone" : mix,
                    symOf(o), num(o, "c2", 0));
            return;

        } else if (op.equals("path") || op.equals("scatter")) {
            // Path tool ribbon or scatter area tool: same feature() plumbing.
            if (mix.isEmpty() || !o.has("points") || !o.get("points").isJsonArray()) return;
            JsonArray ja = o.getAsJsonArray("points");
            // Takes at least two points and at most ToolMath.MAX_POINTS.
            if (ja.size() < 2 || ja.size() > ToolMath.MAX_POINTS) return;
            int[][] pts = new int[ja.size()][];
            for (int i = 0; i < ja.size(); i++) {
                JsonArray q = ja.get(i).getAsJsonArray();
                pts[i] = new int[]{q.get(0).getAsInt(), q.get(1).getAsInt(), q.get(2).getAsInt()};
            }
            if (op.equals("scatter")) {
                // For scatter the first two points are the opposite corners, and the x and z span
                // is counted inclusively: 0..499 by 0..499 gives 250,000 and passes, while a span
                // 501 wide fails.
                long vol = (long) (Math.abs(pts[0][0] - pts[1][0]) + 1) * (Math.abs(pts[0][2] - pts[1][2]) + 1);
                if (vol > 250_000) {
                    tools.say(p, "That area is too big to scatter (max 500\u00d7500).", NamedTextColor.RED);
                    return;
                }
            }
            plugin.getLogger().info("Editor: " + p.getName() + " " + op + " " + mix + " x" + pts.length + (symOf(o).isEmpty() ? "" : " mirrored " + symOf(o)));
            // Width is clamped to 1..ToolMath.MAX_WIDTH, pct defaults to 10 and seed defaults to
            // 1.
            tools.feature(p, op, pts, Math.max(1, Math.min(ToolMath.MAX_WIDTH, num(o, "width", 3))), num(o, "pct", 10),
                    o.has("seed") ? o.get("seed").getAsLong() : 1L, mix, symOf(o), num(o, "c2", 0));
            return;

        } else if (op.equals("magic")) {
            int[] at = xyz(o, "at"); if (at == null) return;
            cmds.add(split("magic at " + at[0] + " " + at[1] + " " + at[2]));

        } else {
            return; // unknown op
        }
        plugin.getLogger().info("Editor: " + p.getName() + " " + op
                + (mix.isEmpty() ? "" : " " + mix));
        // Commands run in the order they were queued, so the corners are set before the box verb.
        for (String[] c : cmds) tools.command(p, c);
    }

    /**
     * Ops that take the two corners a and b.
     */
    private static final Set<String> BOX =
            Set.of("fill", "walls", "hollow", "outline", "replace", "gradient", "paint", "line", "copy", "cut");
    /**
     * Ops that take one anchor at with optional r, h and hollow.
     */
    private static final Set<String> SHAPES =
            Set.of("sphere", "dome", "cylinder", "cone", "pyramid");

    /**
     * A missing key or a value that is not an int gives the default d.
     */
    private static int num(JsonObject o, String k, int d) {
        try { return o.has(k) ? o.get(k).getAsInt() : d; } catch (Exception e) { return d; }
    }
    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }
    /**
     * Keeps letters, digits and the characters _ : % , . space = [ ] - and drops all others.
     */
    private static String clean(String s) { return s.replaceAll("[^A-Za-z0-9_:%,. =\\[\\]\\-]", "").trim(); }
    private static String[] split(String s) { return s.trim().split("\\s+"); }
    /**
     * Returns null unless the field is an array of exactly three int values.
     */
    private static int[] xyz(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return null;
        JsonArray j = o.getAsJsonArray(k);
        if (j.size() != 3) return null;
        try { return new int[]{j.get(0).getAsInt(), j.get(1).getAsInt(), j.get(2).getAsInt()}; }
        catch (Exception e) { return null; }
    }

    /** The mirror axis field, validated: "x"/"z", anything else "". */
    private static String symOf(JsonObject o) {
        // Any value other than "x" or "z", or no sym field at all, means no mirror.
        String v = o.has("sym") ? o.get("sym").getAsString() : "";
        return (v.equals("x") || v.equals("z")) ? v : "";
    }

}
