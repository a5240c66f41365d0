/*
 * Gates the build commands behind a licence and gives players a block-editing toolkit: box
 * selections, weighted block mixes, fills, shapes, text, copy and paste, brushes and undo. At
 * start the licence state comes from a stored success timestamp, then a repeating async HTTP check
 * refreshes it; the command, brush and feature paths refuse work while `licensed` is false. Every
 * build turns its input into an Edit, a fixed-size list of positions and target block data, and
 * submits it to one FIFO queue. The queue is drained by tick in time-budgeted batches that record
 * each position's previous block data, so undo can queue an exact inverse. Selections, clipboards
 * and undo and redo stacks are kept per player UUID in plain HashMaps used by command, event and
 * tick code.
 */
package io.galtenex.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Licence gate plus the building tools: wand selections, shapes, fill, replace, copy/paste, brush, undo. */
public final class Tools implements Listener, TabCompleter {

    /**
     * Owning plugin: source of the config, the data folder, the scheduler, the plugin version and
     * studio mode.
     */
    private final MyCoreTools plugin;
    /**
     * Persistent-data tag that marks the wand item; isWand looks for it, so a plain blaze rod is
     * never treated as a wand.
     */
    private final NamespacedKey wandKey;

    // ===== licence =====
    private volatile boolean licensed;
    /**
     * Written by checkLicence on an async scheduler thread and read on the main thread, hence
     * volatile like `licensed`; shown in help, in the key status reply and in every refusal
     * message.
     */
    private volatile String licenceNote = "not checked yet";
    /**
     * Epoch millis of the last successful check, persisted in licence.dat; stays 0 when none was
     * ever recorded, so the 72-hour grace test then fails.
     */
    private long lastOk;
    /**
     * One client shared by the licence check and library calls; only the connect timeout is set
     * here, each request sets its own overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Set from outside this class; the mod subcommand treats null the same as a mod that didn't
     * pass.
     */
    Handshake handshake;

    /**
     * The wand key is namespaced by the plugin, so items tagged by another plugin under "wand"
     * don't count.
     */
    Tools(MyCoreTools plugin) { this.plugin = plugin; this.wandKey = new NamespacedKey(plugin, "wand"); }

    /** true when the studio is connected */
    boolean studioMode() { return plugin.studioConnected(); }

    boolean licensed() { return licensed; }
    String licenceNote() { return licenceNote; }

    /**
     * Must run before the first command: it seeds `lastOk` and `licensed` so the server works
     * offline within the grace window, then schedules the recurring online check.
     */
    void startLicence() {
        Path f = plugin.getDataFolder().toPath().resolve("licence.dat");
        // A missing, unreadable or non-numeric file is ignored and leaves lastOk at 0, so only
        // studio mode can make the plugin licensed at this point.
        try { if (Files.exists(f)) lastOk = Long.parseLong(Files.readString(f).trim()); } catch (Exception ignored) {}
        // 3 * 24 * 3600_000 ms is 72 hours; a stored success 48 hours old gives 172,800,000 <
        // 259,200,000, so the tools stay on until the first check answers.
        licensed = studioMode() || System.currentTimeMillis() - lastOk < 3 * 24 * 3600_000L;
        // First check after 40 ticks (about 2 seconds), then every 432,000 ticks, which is 6 hours
        // at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkLicence, 40L, 20L * 60 * 60 * 6);
    }

    /**
     * Studio mode short-circuits to licensed; otherwise the outcome is one of three: a valid reply
     * licenses and stamps lastOk, any other parsed reply unlicenses at once with no grace, and any
     * exception (network, non-JSON or non-object body, a bad field type) falls back to the 72-hour
     * grace rule.
     */
    void checkLicence() {
        if (studioMode()) { licensed = true; licenceNote = "free with MyCore Studio"; return; }
        // A missing key is sent as an empty string; the server still decides, and the empty key
        // only chooses which refusal note is shown.
        String key = plugin.getConfig().getString("licence-key", "").trim();
        try {
            JsonObject body = new JsonObject();
            body.addProperty("key", key);
            body.addProperty("server", serverId());
            body.addProperty("name", Bukkit.getServer().getName() + " " + Bukkit.getMinecraftVersion());
            body.addProperty("version", plugin.getPluginMeta().getVersion());
            // The endpoint comes from the "licence-api" config entry, with a built-in default.
            HttpRequest req = HttpRequest.newBuilder(URI.create(plugin.getConfig()
                    .getString("licence-api", "https://tools-vendor.example/api/tools/licence")))
                    .timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json")
                    .header("User-Agent", "MyCoreTools")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // getAsJsonObject throws on an array or primitive body, which lands in the catch
            // below.
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            if (o.has("valid") && o.get("valid").getAsBoolean()) {
                licensed = true;
                lastOk = System.currentTimeMillis();
                // The "free" flag picks a fixed note; otherwise "licensed", plus " until <value>"
                // when "until" is present and not JSON null.
                licenceNote = (o.has("free") && o.get("free").getAsBoolean()) ? "free on ExampleHost"
                        : "licensed" + (o.has("until") && !o.get("until").isJsonNull()
                        ? " until " + o.get("until").getAsString() : "");
                // Persisting the timestamp lets a restart within 72 hours stay licensed before the
                // first check completes.
                Files.writeString(plugin.getDataFolder().toPath().resolve("licence.dat"), String.valueOf(lastOk));
            } else {
                // An explicit rejection ends the licence immediately, even inside the grace
                // window.
                licensed = false;
                licenceNote = key.isEmpty()
                        ? "no licence key: /mct key <key> (get one at tools-vendor.example/tools; free on every ExampleHost server)"
                        : (o.has("message") ? o.get("message").getAsString() : "the licence key isn't valid");
            }
        } catch (Exception e) {
            // unreachable server: keep working inside the grace window
            licensed = System.currentTimeMillis() - lastOk < 3 * 24 * 3600_000L;
            licenceNote = licensed ? "licence server not reachable (still working, grace period)"
                    : "licence server not reachable and the 72-hour grace period is over";
        }
    }

    /**
     * Gives a stable identifier per data folder: a random UUID written on first use and read back
     * afterwards; on any I/O failure it returns "unknown" without saving, so the next call tries
     * again.
     */
    private String serverId() {
        Path f = plugin.getDataFolder().toPath().resolve("server-id.txt");
        try {
            if (Files.exists(f)) return Files.readString(f).trim();
            String id = UUID.randomUUID().toString();
            Files.createDirectories(f.getParent());
            Files.writeString(f, id);
            return id;
        } catch (Exception e) { return "unknown"; }
    }

    // ===== selection =====

    private static final class Sel { World world; int[] first, second;
        /**
         * Per-axis min and max, so the two corners may be set in any order; both corners must be
         * non-null before calling.
         */
        int[] lo() { return new int[]{Math.min(first[0], second[0]), Math.min(first[1], second[1]), Math.min(first[2], second[2])}; }
        int[] hi() { return new int[]{Math.max(first[0], second[0]), Math.max(first[1], second[1]), Math.max(first[2], second[2])}; }
        /**
         * Inclusive volume, e.g. corners (0,64,0) and (9,70,4) give 10 × 7 × 5 = 350; the long
         * cast keeps huge boxes from overflowing int.
         */
        long volume() { int[] l = lo(), h = hi(); return (long) (h[0]-l[0]+1) * (h[1]-l[1]+1) * (h[2]-l[2]+1); } }
    /**
     * One selection per player UUID; entries are created on first corner and never removed here.
     */
    private final Map<UUID, Sel> sels = new HashMap<>();
    /**
     * Upper bound enforced by need; because of it, the (int) s.volume() capacities passed to Edit
     * always fit.
     */
    private static final long MAX_CELLS = 2_000_000;

    /**
     * Builds a fresh wand each call; identity rests only on the persistent-data byte, not on the
     * name or lore.
     */
    private ItemStack wand() {
        ItemStack it = new ItemStack(Material.BLAZE_ROD);
        ItemMeta m = it.getItemMeta();
        m.displayName(Component.text("MyCoreTools wand", NamedTextColor.AQUA));
        m.lore(List.of(Component.text("Left-click: corner 1 · Right-click: corner 2", NamedTextColor.GRAY)));
        m.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(m);
        return it;
    }
    /**
     * All three checks are needed: the material, the presence of meta, and the tag under wandKey.
     */
    private boolean isWand(ItemStack it) {
        return it != null && it.getType() == Material.BLAZE_ROD && it.hasItemMeta()
                && it.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    @EventHandler
    public void onClick(PlayerInteractEvent e) {
        // Only the main hand counts, so the second interact event fired for the off hand is
        // ignored; clicks on air have no clicked block and are skipped.
        if (e.getHand() != EquipmentSlot.HAND || !isWand(e.getItem()) || e.getClickedBlock() == null) return;
        if (!e.getPlayer().hasPermission("mycoretools.use")) return;
        // Left click sets corner 1 and right click corner 2; any other action (such as physical or
        // air clicks) returns before the event is cancelled.
        boolean first = e.getAction() == Action.LEFT_CLICK_BLOCK;
        if (!first && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Cancelling stops a left click from breaking the block and a right click from using it.
        e.setCancelled(true);
        setCorner(e.getPlayer(), first, e.getClickedBlock());
    }

    /**
     * Changing world clears both corners first, so a selection never mixes coordinates from two
     * worlds.
     */
    private void setCorner(Player p, boolean first, Block b) {
        Sel s = sels.computeIfAbsent(p.getUniqueId(), id -> new Sel());
        if (s.world != null && s.world != b.getWorld()) { s.first = null; s.second = null; }
        s.world = b.getWorld();
        int[] v = {b.getX(), b.getY(), b.getZ()};
        if (first) s.first = v; else s.second = v;
        // Once both corners exist the message adds the box dimensions and the inclusive block
        // count.
        say(p, "Corner " + (first ? 1 : 2) + " at " + v[0] + ", " + v[1] + ", " + v[2]
                + (s.first != null && s.second != null ? " · selection " + size(s)
                        + " (" + String.format("%,d", s.volume()) + " blocks)" : ""), NamedTextColor.AQUA);
    }

    private String size(Sel s) {
        int[] l = s.lo(), h = s.hi();
        return (h[0]-l[0]+1) + "×" + (h[1]-l[1]+1) + "×" + (h[2]-l[2]+1);
    }

    /**
     * Callers return when this gives null; the player has already been told why (no box, an
     * incomplete box, a box in another world, or one above MAX_CELLS).
     */
    private Sel need(Player p) {
        Sel s = sels.get(p.getUniqueId());
        if (s == null || s.first == null || s.second == null || s.world != p.getWorld()) {
            say(p, "Select a box first: /mct wand, then left- and right-click two blocks.", NamedTextColor.RED);
            return null;
        }
        if (s.volume() > MAX_CELLS) {
            say(p, "That selection is " + String.format("%,d", s.volume())
                    + " blocks; the most is " + String.format("%,d", MAX_CELLS) + ".", NamedTextColor.RED);
            return null;
        }
        return s;
    }

    // ===== weighted palette: "70% stone, 30% andesite" =====

    private static final class Pal {
        /**
         * Parallel lists: blocks.get(i) is chosen with weight weights.get(i).
         */
        final List<BlockData> blocks = new ArrayList<>();
        final List<Integer> weights = new ArrayList<>();
        /**
         * Sum of all weights; at scales the per-cell random value by it.
         */
        int total;
        int patch = 1; // cell size of the mix pattern

        /**
         * Turns the cell's hash in [0,1] into r in [0,total] and subtracts weights in order until
         * r goes negative. With 70 stone and 30 andesite (total 100) a hash of 0.75 gives r = 75:
         * 75 - 70 = 5, then 5 - 30 = -25, so andesite. A hash of exactly 1.0 gives r = total,
         * never goes negative, and falls through to the last block.
         */
        BlockData at(int x, int y, int z) {
            if (blocks.size() == 1) return blocks.get(0);
            // floorDiv keeps negative coordinates in the right cell, e.g. x = -1 with patch 4
            // falls in cell -1, not 0.
            int r = (int) (hash(Math.floorDiv(x, patch), Math.floorDiv(y, patch), Math.floorDiv(z, patch)) * total);
            for (int i = 0; i < blocks.size(); i++) { r -= weights.get(i); if (r < 0) return blocks.get(i); }
            return blocks.get(blocks.size() - 1);
        }
    }

    /** deterministic per-cell random in [0,1] */
    static double hash(int x, int y, int z) {
        // Multiplies each coordinate by its own constant and XORs them; int overflow wraps, which
        // is part of the mixing.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Masking makes the 32-bit value unsigned and dividing by 4294967295 (2^32 - 1) maps it to
        // [0,1] inclusive; the same coordinates always give the same value, so refilling an area
        // repeats the pattern.
        return ((h ^ (h >>> 16)) & 0xffffffffL) / 4294967295.0;
    }

    /** Blocks the tools never place: refused in a mix, turned to air in a grid palette. */
    private static final String REFUSED = ".*(command_block|structure_block|jigsaw|structure_void).*";

    /** Parses "70% stone, 30% andesite" into a palette. Says so in chat on bad input. */
    private Pal pal(Player p, String text) {
        // Returns null after telling the player whenever any part fails, so one bad name rejects
        // the whole mix.
        Pal out = new Pal();
        String t = text.trim();
        if (t.isEmpty()) { say(p, "Name a block or a mix, e.g. 70% stone, 30% andesite", NamedTextColor.RED); return null; }
        // split on commas, semicolons, "and" or "+", but not inside block states
        List<String> parts = new ArrayList<>(Arrays.asList(t.split("\\s*(?:,|;|\\+|\\band\\b)\\s*(?![^\\[]*\\])")));
        // With no separator, an even token count is read as name-weight pairs: "stone 70 andesite
        // 30" becomes "stone 70" and "andesite 30". An odd count stays one part.
        if (parts.size() == 1) {
            // support "stone 70 andesite 30" too: names first, a weight right after each name
            String[] tok = t.split("\\s+");
            if (tok.length > 1 && tok.length % 2 == 0) {
                parts.clear();
                for (int i = 0; i < tok.length; i += 2) parts.add(tok[i] + " " + tok[i + 1]);
            }
        }
        for (String part : parts) {
            if (part.isBlank()) continue;
            String blk = part.trim();
            int wgt = 1;
            // The first pattern takes a weight-first part like "70% stone" or "30 of andesite",
            // the second a name-first part like "stone 70"; weights have one to three digits.
            Matcher m = Pattern.compile("^(\\d{1,3})\\s*%?\\s*(?:of\\s+)?(\\S+)$").matcher(blk);
            Matcher m2 = Pattern.compile("^(\\S+)\\s+(\\d{1,3})\\s*%?$").matcher(blk);
            if (m.find()) { wgt = Integer.parseInt(m.group(1)); blk = m.group(2); }
            else if (m2.find()) { wgt = Integer.parseInt(m2.group(2)); blk = m2.group(1); }
            // A part that is still only a number, like "70%", had no block name.
            if (blk.matches("\\d+%?")) {
                say(p, "\"" + blk + "\" isn't a block.", NamedTextColor.RED);
                return null;
            }
            blk = blk.toLowerCase(Locale.ROOT);
            // Lower-casing and the default namespace let "Stone" and "minecraft:stone" parse
            // alike.
            if (!blk.contains(":")) blk = "minecraft:" + blk;
            // Tested on the full string, block state included, so a refused name can't slip
            // through inside a state.
            if (blk.matches(REFUSED)) {
                say(p, "That block can't be placed with the tools.", NamedTextColor.RED);
                return null;
            }
            try {
                // Bukkit throws IllegalArgumentException for unknown names or bad states, which
                // the catch below reports.
                BlockData bd = Bukkit.createBlockData(blk);
                // Leaves are made persistent unless the text mentions persistence itself, so
                // placed leaves don't decay.
                if (bd instanceof Leaves lv && !blk.contains("persistent")) lv.setPersistent(true);
                out.blocks.add(bd);
                // A weight of 0 is raised to 1, so every listed block keeps a share and total
                // never ends at 0.
                out.weights.add(Math.max(1, wgt));
                out.total += Math.max(1, wgt);
            } catch (IllegalArgumentException e) {
                say(p, "\"" + part.trim() + "\" isn't a block on this Minecraft version.", NamedTextColor.RED);
                return null;
            }
        }
        // Reached only when every part was blank; nothing is said in that case.
        if (out.blocks.isEmpty()) return null;
        // The 12-block cap is checked only after the whole mix parsed.
        if (out.blocks.size() > 12) { say(p, "At most 12 blocks in one mix.", NamedTextColor.RED); return null; }
        return out;
    }

    // ===== the edit applier =====
    // edits apply in batches across ticks so big jobs don't freeze the server, and every
    // edit records what was there before, so undo is exact.

    private static final class Edit {
        /**
         * who owns the history entry; name is shown in chat and in history.
         */
        final UUID who; final String name; final World world;
        /**
         * Coordinates are stored per position in parallel arrays whose size is fixed by the
         * capacity.
         */
        final int[] xs, ys, zs;
        /**
         * to holds the data to place; was is filled by tick as each position is applied and stays
         * null for positions skipped or never reached.
         */
        final BlockData[] to, was;
        /**
         * i is the next position tick applies and n the number added; stop shortens n to i to end
         * an edit early.
         */
        int i, n;
        /**
         * Finished undo edits are not pushed onto the undo history.
         */
        boolean isUndo;
        Edit(UUID who, String name, World world, int cap) {
            this.who = who; this.name = name; this.world = world;
            this.xs = new int[cap]; this.ys = new int[cap]; this.zs = new int[cap];
            this.to = new BlockData[cap]; this.was = new BlockData[cap];
        }
        /**
         * Positions beyond the capacity are dropped without notice, so each caller sizes cap to
         * the most positions it can add.
         */
        void add(int x, int y, int z, BlockData d) {
            if (n >= xs.length) return;
            xs[n] = x; ys[n] = y; zs[n] = z; to[n] = d; n++;
        }
    }

    /**
     * One queue for all players; tick runs only one edit at a time, in submission order.
     */
    private final ArrayDeque<Edit> queue = new ArrayDeque<>();
    private Edit active;
    /**
     * Per-player undo depth; older entries are dropped once it is exceeded.
     */
    private static final int HISTORY = 10;
    private final Map<UUID, Deque<Edit>> undo = new HashMap<>();
    private final Map<UUID, Deque<Edit>> redo = new HashMap<>();

    /**
     * Empty edits are reported and not queued; the "(queued)" note appears when another edit is
     * already active or waiting.
     */
    private void submit(Player p, Edit e) {
        if (e.n == 0) { say(p, "Nothing to change there.", NamedTextColor.YELLOW); return; }
        queue.add(e);
        say(p, e.name + ": " + String.format("%,d", e.n) + " blocks"
                + (active == null && queue.size() <= 1 ? "" : " (queued)") + ". Undo: /mct undo", NamedTextColor.GREEN);
        // A new edit clears this player's redo stack, so redo can't replay changes that no longer
        // follow the current state.
        redo.computeIfAbsent(p.getUniqueId(), id -> new ArrayDeque<>()).clear();
    }

    /** call every tick from the scheduler with a time budget in nanos */
    void tick(long budgetNanos) {
        // A new edit is taken from the queue only when none is running; an idle call returns at
        // once.
        if (active == null) {
            active = queue.poll();
            if (active == null) return;
        }
        long start = System.nanoTime();
        int done = 0;
        Edit e = active;
        // At least 256 positions are applied per call even past the budget, then more while time
        // remains; with a 5 ms budget and about 10 µs per block, roughly 500 blocks land per tick.
        while (e.i < e.n && (done < 256 || System.nanoTime() - start < budgetNanos)) {
            int k = e.i++;
            // Positions outside the world's build height are skipped and leave was[k] null, so
            // inverse leaves them out.
            if (e.ys[k] < e.world.getMinHeight() || e.ys[k] >= e.world.getMaxHeight()) continue;
            Block b = e.world.getBlockAt(e.xs[k], e.ys[k], e.zs[k]);
            BlockData now = b.getBlockData();
            // Previous data is captured at apply time, not at submit time, so undo restores what
            // was really there even if the world changed while the edit waited.
            e.was[k] = now;
            // Unchanged blocks are not set but still recorded; the false argument applies no
            // physics, so nothing falls or updates mid-build.
            if (!now.equals(e.to[k])) b.setBlockData(e.to[k], false); // no physics while building
            done++;
        }
        // An edit, including one cut short by stop, finishes here: it joins the owner's history
        // even if they are offline, and only the chat message needs them online.
        if (e.i >= e.n) {
            active = null;
            Player p = Bukkit.getPlayer(e.who);
            if (!e.isUndo) {
                Deque<Edit> h = undo.computeIfAbsent(e.who, id -> new ArrayDeque<>());
                h.push(e);
                while (h.size() > HISTORY) h.removeLast();
            }
            if (p != null) say(p, e.name + " done.", NamedTextColor.GREEN);
        }
    }

    /**
     * Walks the positions backwards so that if a position occurs more than once, its earliest
     * recorded data is written last and the original block is what remains.
     */
    private Edit inverse(Edit e, String name) {
        Edit r = new Edit(e.who, name, e.world, e.n);
        // Positions with no recorded data (skipped or never applied) are left out, so the inverse
        // only touches what was placed.
        for (int k = e.n - 1; k >= 0; k--) if (e.was[k] != null) r.add(e.xs[k], e.ys[k], e.zs[k], e.was[k]);
        r.isUndo = true;
        return r;
    }

    // ===== clipboard: block data, so directions and orientation survive the paste =====

    private static final class Clip { int width, height, length; BlockData[] data; }
    /**
     * One clipboard per player; copy, cut and clipFromGrid replace it.
     */
    private final Map<UUID, Clip> clips = new HashMap<>();

    /**
     * Stores block data, not just materials, in a flat array indexed x + z*width + y*width*length,
     * x varying fastest; pasteInto and clipFromGrid use the same layout. With width 3 and length
     * 4, (x=1, z=2, y=1) is index 1 + 6 + 12 = 19.
     */
    private Clip copy(Sel s) {
        int[] lo = s.lo(), hi = s.hi();
        Clip c = new Clip();
        c.width = hi[0] - lo[0] + 1;
        c.height = hi[1] - lo[1] + 1;
        c.length = hi[2] - lo[2] + 1;
        c.data = new BlockData[c.width * c.height * c.length];
        for (int y = 0; y < c.height; y++) for (int z = 0; z < c.length; z++) for (int x = 0; x < c.width; x++)
            c.data[x + z * c.width + y * c.width * c.length]
                    = s.world.getBlockAt(lo[0] + x, lo[1] + y, lo[2] + z).getBlockData();
        return c;
    }

    /**
     * Clockwise successor of each horizontal direction; also used to tell which keys and values
     * are horizontal sides.
     */
    private static final Map<String, String> CW = Map.of("north", "east", "east", "south", "south", "west", "west", "north");

    /** Mirrors and turns a block clockwise in 90° steps, per state property that carries a direction. */
    private static BlockData turn(BlockData d, int turns, String mirror) {
        // Untouched data is returned as is when there is no turn and no mirror.
        if (turns == 0 && mirror == null) return d;
        // Works on the string form "name[key=value,…]"; data without a state has no '[' and comes
        // back unchanged.
        String s = d.getAsString();
        int i = s.indexOf('[');
        if (i < 0) return d;
        StringBuilder out = new StringBuilder(s.substring(0, i + 1));
        // The substring drops the closing ']' before the properties are split.
        String[] kv = s.substring(i + 1, s.length() - 1).split(",");
        for (int k = 0; k < kv.length; k++) {
            String[] p = kv[k].split("=");
            String key = p[0], v = p.length > 1 ? p[1] : "";
            // Only facing (horizontal values only), axis, rotation and the side keys north, east,
            // south and west are changed. Every other property is copied as is.
            if (key.equals("facing") && CW.containsKey(v)) v = turnSide(v, turns, mirror);
            // Side connections (fences, panes, walls, vines) carry the direction in the key.
            if (CW.containsKey(key)) key = turnSide(key, turns, mirror);
            // A quarter or three-quarter turn swaps the x and z axes; y and half turns keep the
            // axis.
            if (key.equals("axis") && (turns % 2 == 1)) v = v.equals("x") ? "z" : v.equals("z") ? "x" : v;
            // rotation is in sixteenths of a circle and one turn adds 4; e.g. 4 turned once
            // becomes 8. Mirroring on x maps r to (16 - r) mod 16, so 4 becomes 12; on z to (24 -
            // r) mod 16, so 0 becomes 8 and 8 becomes 0.
            if (key.equals("rotation")) {
                int r = Integer.parseInt(v);
                // Mirroring on x swaps east (12) and west (4), on z north (8) and south (0).
                if ("x".equals(mirror)) r = (16 - r) % 16;
                if ("z".equals(mirror)) r = (24 - r) % 16;
                r = (r + turns * 4) % 16;
                v = String.valueOf(r);
            }
            out.append(k > 0 ? "," : "").append(key).append('=').append(v);
        }
        // If the rebuilt state isn't accepted, the original data is kept unturned rather than
        // failing the paste.
        try { return Bukkit.createBlockData(out.append(']').toString()); }
        catch (Exception e) { return d; }
    }

    /** Mirrors, then turns, one horizontal direction. */
    private static String turnSide(String v, int turns, String mirror) {
        // Mirrors first, then turns: east with mirror x and one turn becomes west, then north.
        if ("x".equals(mirror)) v = v.equals("east") ? "west" : v.equals("west") ? "east" : v;
        if ("z".equals(mirror)) v = v.equals("north") ? "south" : v.equals("south") ? "north" : v;
        for (int t = 0; t < turns; t++) v = CW.get(v);
        return v;
    }

    /**
     * Adds the clipboard to e, mirrored and turned, with each block's own direction properties
     * turned to match.
     */
    private void pasteInto(Edit e, Clip c, int ox, int oy, int oz, int rot, String mirror, boolean air) {
        // Any whole-degree value maps to 0–3 quarter turns: 270 gives 3, -90 gives 3, 450 gives 1;
        // values that aren't multiples of 90 round down, so 100 counts as one turn.
        int turns = ((rot / 90) % 4 + 4) % 4;
        for (int y = 0; y < c.height; y++) for (int z = 0; z < c.length; z++) for (int x = 0; x < c.width; x++) {
            BlockData d = c.data[x + z * c.width + y * c.width * c.length];
            // Unless air is requested, air cells are skipped and the blocks already at the target
            // stay.
            if (!air && d.getMaterial().isAir()) continue;
            int nx = x, nz = z, w = c.width, l = c.length;
            if ("x".equals(mirror)) nx = w - 1 - nx;
            if ("z".equals(mirror)) nz = l - 1 - nz;
            // Each turn maps (x, z) to (length - 1 - z, x) and swaps width and length; in a
            // 3-wide, 2-long footprint, (0, 0) becomes (1, 0) of the turned 2-wide, 3-long
            // footprint.
            for (int t = 0; t < turns; t++) { // rotate the x/z footprint 90° clockwise
                int tx = nx; nx = l - 1 - nz; nz = tx;
                int tw = w; w = l; l = tw;
            }
            // centre the clipboard on the target so it spins in place
            e.add(ox + nx - w / 2, oy + y, oz + nz - l / 2, turn(d, turns, mirror));
        }
    }

    // ===== 5x7 block font for /mct text =====

    private static final Map<Character, String[]> FONT = new HashMap<>();
    static {
        // Each row is the character, then seven strings of five '0'/'1' cells read top row first;
        // the text command places a block for each '1'.
        String[][] f = {
            {"A","01110","10001","10001","11111","10001","10001","10001"},
            {"B","11110","10001","10001","11110","10001","10001","11110"},
            {"C","01111","10000","10000","10000","10000","10000","01111"},
            {"D","11110","10001","10001","10001","10001","10001","11110"},
            {"E","11111","10000","10000","11110","10000","10000","11111"},
            {"F","11111","10000","10000","11110","10000","10000","10000"},
            {"G","01111","10000","10000","10011","10001","10001","01111"},
            {"H","10001","10001","10001","11111","10001","10001","10001"},
            {"I","11111","00100","00100","00100","00100","00100","11111"},
            {"J","00111","00010","00010","00010","00010","10010","01100"},
            {"K","10001","10010","10100","11000","10100","10010","10001"},
            {"L","10000","10000","10000","10000","10000","10000","11111"},
            {"M","10001","11011","10101","10101","10001","10001","10001"},
            {"N","10001","11001","10101","10011","10001","10001","10001"},
            {"O","01110","10001","10001","10001","10001","10001","01110"},
            {"P","11110","10001","10001","11110","10000","10000","10000"},
            {"Q","01110","10001","10001","10001","10101","10010","01101"},
            {"R","11110","10001","10001","11110","10100","10010","10001"},
            {"S","01111","10000","10000","01110","00001","00001","11110"},
            {"T","11111","00100","00100","00100","00100","00100","00100"},
            {"U","10001","10001","10001","10001","10001","10001","01110"},
            {"V","10001","10001","10001","10001","10001","01010","00100"},
            {"W","10001","10001","10001","10101","10101","10101","01010"},
            {"X","10001","10001","01010","00100","01010","10001","10001"},
            {"Y","10001","10001","01010","00100","00100","00100","00100"},
            {"Z","11111","00001","00010","00100","01000","10000","11111"},
            {"0","01110","10011","10101","10101","11001","10001","01110"},
            {"1","00100","01100","00100","00100","00100","00100","01110"},
            {"2","01110","10001","00001","00010","00100","01000","11111"},
            {"3","11110","00001","00001","01110","00001","00001","11110"},
            {"4","00010","00110","01010","10010","11111","00010","00010"},
            {"5","11111","10000","11110","00001","00001","10001","01110"},
            {"6","01110","10000","10000","11110","10001","10001","01110"},
            {"7","11111","00001","00010","00100","01000","01000","01000"},
            {"8","01110","10001","10001","01110","10001","10001","01110"},
            {"9","01110","10001","10001","01111","00001","00001","01110"},
            {" ","00000","00000","00000","00000","00000","00000","00000"},
            {".","00000","00000","00000","00000","00000","01100","01100"},
            {"!","00100","00100","00100","00100","00100","00000","00100"},
            {"?","01110","10001","00001","00110","00100","00000","00100"},
            {"-","00000","00000","00000","11111","00000","00000","00000"},
            {":","00000","01100","01100","00000","01100","01100","00000"},
            {"'","00100","00100","01000","00000","00000","00000","00000"},
            {"&","01100","10010","10100","01000","10101","10010","01101"}};
        // Keys the seven rows by the first character; the text command upper-cases input, so only
        // the characters listed here can be drawn.
        for (String[] r : f) FONT.put(r[0].charAt(0), Arrays.copyOfRange(r, 1, 8));
    }

    // ===== messages + shared helpers =====

    void say(CommandSender s, String msg, NamedTextColor c) {
        // Every message gets the same coloured prefix; the body keeps its own colour.
        s.sendMessage(Component.text("[MyCoreTools] ", NamedTextColor.DARK_AQUA).append(Component.text(msg, c)));
    }

    /**
     * Joins the arguments from index from on; a start past the end gives an empty string instead
     * of throwing.
     */
    private static String join(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, Math.min(from, a.length), a.length));
    }

    /** block given by a trailing "at <x> <y> <z>"; takes the place of the looked-at block */
    private Block atOverride;

    /**
     * The explicit "at" block, when the current command gave one, wins over the raycast; without a
     * block in 120 blocks the player is told and null is returned.
     */
    private Block target(Player p) {
        if (atOverride != null) return atOverride;
        Block b = p.getTargetBlockExact(120);
        if (b == null) say(p, "Look at a block (within 120 blocks), or add: at <x> <y> <z>", NamedTextColor.RED);
        return b;
    }

    /**
     * Posts a request to the library service (or the AI service for paths starting with "ai:")
     * off the main thread and hands the reply to done on the main thread.
     */
    void library(Player p, String cmd, JsonObject body, Consumer<JsonObject> done) {
        // The caller's body object is extended in place with the key, server id, name and version
        // before sending.
        if (!p.hasPermission("mycoretools.use")) { say(p, "You don't have permission to use MyCoreTools.", NamedTextColor.RED); return; }
        body.addProperty("key", plugin.getConfig().getString("licence-key", "").trim());
        body.addProperty("server", serverId());
        body.addProperty("name", Bukkit.getServer().getName() + " " + Bukkit.getMinecraftVersion());
        body.addProperty("version", plugin.getPluginMeta().getVersion());
        // A leading "ai:" is stripped and picks the AI base URL, so "ai:build" posts to
        // <ai-api>/build and "build" to <library-api>/build.
        boolean ai = cmd.startsWith("ai:");
        String path = ai ? cmd.substring(3) : cmd;
        String base = ai
                ? plugin.getConfig().getString("ai-api", "https://tools-vendor.example/api/tools/ai")
                : plugin.getConfig().getString("library-api", "https://tools-vendor.example/api/tools/library");
        // The blocking send runs off the main thread; failures become an object with an "error"
        // field instead of an exception.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject out;
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/" + path))
                        .timeout(Duration.ofSeconds(25)).header("Content-Type", "application/json")
                        .header("User-Agent", "MyCoreTools")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
                // A reply that isn't a JSON object throws here and is reported as the same error.
                out = JsonParser.parseString(res.body()).getAsJsonObject();
            } catch (Exception e) {
                out = new JsonObject();
                out.addProperty("error", "The library can't be reached right now. Try again in a minute.");
            }
            JsonObject r = out;
            // done runs on the main thread, so it may touch the world and player state.
            Bukkit.getScheduler().runTask(plugin, () -> done.accept(r));
        });
    }

    /** Undo/redo snapshot for the editor mod's history panel. */
    JsonObject history(Player p) {
        // Lists newest first, since push adds entries at the front of each deque; players without
        // stacks get empty arrays.
        JsonObject o = new JsonObject();
        o.addProperty("type", "history");
        JsonArray u = new JsonArray(), r = new JsonArray();
        for (Edit e : undo.getOrDefault(p.getUniqueId(), new ArrayDeque<>())) {
            JsonObject j = new JsonObject(); j.addProperty("name", e.name); j.addProperty("blocks", e.n); u.add(j);
        }
        for (Edit e : redo.getOrDefault(p.getUniqueId(), new ArrayDeque<>())) {
            JsonObject j = new JsonObject(); j.addProperty("name", e.name); j.addProperty("blocks", e.n); r.add(j);
        }
        o.add("undo", u); o.add("redo", r);
        return o;
    }

    /** Loads the clipboard from a palette plus base64 data holding one varint palette index per block. */
    boolean clipFromGrid(Player p, JsonObject g) {
        // Any failure (a missing field, bad Base64, a non-string entry) returns false and leaves
        // the old clipboard unchanged.
        try {
            int w = g.get("w").getAsInt(), h = g.get("h").getAsInt(), l = g.get("l").getAsInt();
            // The size is checked as a long so large dimensions can't overflow; after this, w * h
            // * l fits in an int.
            if ((long) w * h * l > 4_000_000) return false;
            JsonArray pal = g.getAsJsonArray("palette");
            BlockData[] pd = new BlockData[pal.size()];
            for (int i = 0; i < pd.length; i++) {
                // Palette entries this server can't parse, and blocks the tools refuse in a mix,
                // become air.
                try { pd[i] = Bukkit.createBlockData(pal.get(i).getAsString()); }
                catch (IllegalArgumentException e) { pd[i] = Bukkit.createBlockData(Material.AIR); }
                // Refusal is checked on the material key, so a refused block is turned to air
                // whatever its state.
                if (pd[i].getMaterial().getKey().toString().matches(REFUSED))
                    pd[i] = Bukkit.createBlockData(Material.AIR);
            }
            // The data is read as LEB128-style varints: seven low bits per byte, least significant
            // group first, and a high bit meaning another byte follows.
            byte[] raw = Base64.getDecoder().decode(g.get("data").getAsString());
            Clip c = new Clip();
            c.width = w; c.height = h; c.length = l; c.data = new BlockData[w * h * l];
            int pos = 0, idx = 0;
            // Bytes 0x96 0x01 decode to 22 | (1 << 7) = 150; decoding also stops at the end of the
            // input even if the last byte claims a continuation.
            while (pos < raw.length && idx < c.data.length) {
                int v = 0, shift = 0, b;
                do {
                    b = raw[pos++] & 0xff;
                    v |= (b & 0x7f) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0 && pos < raw.length);
                // An index past the palette uses the first palette entry.
                c.data[idx++] = v < pd.length ? pd[v] : pd[0];
            }
            while (idx < c.data.length) c.data[idx++] = Bukkit.createBlockData(Material.AIR);
            // Only stored once fully decoded, so a failure never leaves a half-built clipboard.
            clips.put(p.getUniqueId(), c);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Builds a path or a scatter from points sent by the editor mod: the server resolves the palette,
     * runs the kernels, and queues the block changes as an edit.
     */
    void feature(Player p, String kind, int[][] pts, int width, int pct, long seed,
                 String mixText, String sym, int c2) {
        // Same permission and licence gate as the commands; the mix must parse before anything is
        // computed.
        if (!p.hasPermission("mycoretools.use")) { say(p, "You don't have permission to use MyCoreTools.", NamedTextColor.RED); return; }
        if (!licensed) { say(p, "MyCoreTools isn't licensed on this server yet: " + licenceNote, NamedTextColor.RED); return; }
        Pal m = pal(p, mixText);
        if (m == null) return;
        World w = p.getWorld();
        // Both lambdas answer with namespaced material keys, so the computed changes are keyed by
        // position and carry block ids as strings.
        BrushMath.World look = (x, y, z) -> w.getBlockAt(x, y, z).getType().getKey().toString();
        BrushMath.Mix mx = (x, y, z) -> m.at(x, y, z).getMaterial().getKey().toString();
        // "path" uses every point; any other kind is treated as scatter and reads only the first
        // two points and the percent and seed.
        Map<Long, String> ch = kind.equals("path")
                ? ToolMath.path(look, pts, width, mx)
                : ToolMath.scatter(look, pts[0], pts[1], pct, mx, seed);
        applyChanges(p, kind.equals("path") ? "Path" : "Scatter",
                ToolMath.mirror(ch, sym, c2), w);
    }

    /**
     * Turns a map of packed positions to block ids into one Edit, after rejecting empty and
     * oversized results.
     */
    private void applyChanges(Player p, String label, Map<Long, String> ch, World w) {
        if (ch.isEmpty()) { say(p, label + ": nothing to change there.", NamedTextColor.YELLOW); return; }
        if (ch.size() > ToolMath.MAX_CHANGES) { say(p, label + " is too big (" + ch.size() + " blocks).", NamedTextColor.RED); return; }
        Edit e = new Edit(p.getUniqueId(), label, w, ch.size());
        Map<String, BlockData> made = new HashMap<>();
        for (var c : ch.entrySet()) {
            long k = c.getKey();
            // Each distinct id is parsed once; an id this server rejects becomes air here.
            BlockData d = made.computeIfAbsent(c.getValue(), id -> {
                try { return Bukkit.createBlockData(id); } catch (IllegalArgumentException ex) { return Bukkit.createBlockData(Material.AIR); }
            });
            e.add(BrushMath.kx(k), BrushMath.ky(k), BrushMath.kz(k), d);
        }
        submit(p, e);
    }

    /**
     * Brushes run through the BrushMath kernels: the client sends a center and the stroke points,
     * the kernel returns the block changes, the server applies them as an Edit.
     */
    void brush(Player p, String kind, int r, int strength, int[][] pts, String mixText) {
        // Same as the full form with no symmetry, which passes "" and 0 to the mirror step.
        brush(p, kind, r, strength, pts, mixText, "", 0);
    }

    void brush(Player p, String kind, int r, int strength, int[][] pts, String mixText,
               String sym, int c2) {
        if (!p.hasPermission("mycoretools.use")) { say(p, "You don't have permission to use MyCoreTools.", NamedTextColor.RED); return; }
        if (!licensed) { say(p, "MyCoreTools isn't licensed on this server yet: " + licenceNote, NamedTextColor.RED); return; }
        // Only the paint brush parses a mix, and a bad mix stops it.
        Pal m = kind.equals("paint") ? pal(p, mixText) : null;
        if (kind.equals("paint") && m == null) return;
        World w = p.getWorld();
        Map<Long, String> ch = ToolMath.mirror(BrushMath.apply(
                (x, y, z) -> w.getBlockAt(x, y, z).getType().getKey().toString(),
                kind, r, strength, pts,
                (x, y, z) -> m.at(x, y, z).getMaterial().getKey().toString()), sym, c2);
        // Empty and oversized strokes are reported and nothing is queued.
        if (ch.isEmpty()) { say(p, "The brush didn't change anything there.", NamedTextColor.YELLOW); return; }
        if (ch.size() > ToolMath.MAX_CHANGES) { say(p, "That stroke is too big (" + ch.size() + " blocks).", NamedTextColor.RED); return; }
        Edit e = new Edit(p.getUniqueId(), "Brush " + kind, w, ch.size());
        Map<String, BlockData> made = new HashMap<>();
        for (var c : ch.entrySet()) {
            long k = c.getKey();
            BlockData d = made.computeIfAbsent(c.getValue(), id -> {
                // Unlike applyChanges, an unparseable id from a brush falls back to stone.
                try { return Bukkit.createBlockData(id); } catch (IllegalArgumentException ex) { return Bukkit.createBlockData(Material.STONE); }
            });
            e.add(BrushMath.kx(k), BrushMath.ky(k), BrushMath.kz(k), d);
        }
        submit(p, e);
    }

    /**
     * Returns true when the subcommand was answered here, false for the two left to the caller.
     */
    boolean command(CommandSender sender, String[] args) {
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        // status and cancel aren't handled here
        if (sub.equals("status") || sub.equals("cancel")) return false;
        // the licence key works from the console; the build tools are player-only
        if (sub.equals("key")) {
            // The key needs the admin permission but works from the console; with no key argument
            // it only reports the current state.
            if (!sender.hasPermission("mycoretools.admin")) { say(sender, "Only admins can set the licence key.", NamedTextColor.RED); return true; }
            if (args.length < 2) { say(sender, "Licence: " + (licensed ? "active" : "not active") + " (" + licenceNote + "). Set a key: /mct key <key>", NamedTextColor.YELLOW); return true; }
            // The key is saved before the check, so it persists even if the check rejects it.
            plugin.getConfig().set("licence-key", args[1].trim());
            plugin.saveConfig();
            say(sender, "Checking the key…", NamedTextColor.GRAY);
            // The check runs off the main thread and the result is reported back on it, once the
            // volatile fields are updated.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> { checkLicence();
                Bukkit.getScheduler().runTask(plugin, () -> say(sender,
                        licensed ? "Licence active: the tools are on." : "Not active: " + licenceNote,
                        licensed ? NamedTextColor.GREEN : NamedTextColor.RED)); });
            return true;
        }
        if (!(sender instanceof Player p)) {
            say(sender, "The building tools are used in game. Console: /mct key <key>, /mct status.", NamedTextColor.YELLOW);
            return true;
        }
        // a trailing "at <x> <y> <z>" sets the target block explicitly
        atOverride = null;
        // Needs at least the subcommand plus "at" and three integers; "/mct stamp at 10 64 -3"
        // targets (10,64,-3) and trims args to ["stamp"]. atOverride is reset first, so a target
        // from an earlier command never carries over.
        if (args.length >= 5 && args[args.length - 4].equalsIgnoreCase("at")
                && args[args.length - 3].matches("-?\\d+") && args[args.length - 2].matches("-?\\d+")
                && args[args.length - 1].matches("-?\\d+")) {
            atOverride = p.getWorld().getBlockAt(Integer.parseInt(args[args.length - 3]),
                    Integer.parseInt(args[args.length - 2]), Integer.parseInt(args[args.length - 1]));
            args = Arrays.copyOf(args, args.length - 4);
        }
        // Checked after the console branch, so the key command only needs the admin permission.
        if (!p.hasPermission("mycoretools.use")) { say(p, "You don't have permission to use MyCoreTools.", NamedTextColor.RED); return true; }
        if (sub.equals("help")) { help(p); return true; }
        if (sub.equals("mod")) {
            // Shown as connected only when a handshake exists and this player passed it.
            say(p, handshake != null && handshake.passed(p)
                    ? "Your MyCoreTools mod " + handshake.modOf(p) + " is connected: the editor is on."
                    : "No MyCoreTools editor mod connected (or it didn't match this server). Get it with MyCoreLauncher or at tools-vendor.example/tools; the commands work without it.",
                    NamedTextColor.AQUA);
            return true;
        }

        // Everything below needs an active licence; help and mod above work without one.
        if (!licensed) { say(p, "MyCoreTools isn't licensed on this server yet: " + licenceNote, NamedTextColor.RED); return true; }
        UUID u = p.getUniqueId();

        switch (sub) {
            case "wand": {
                p.getInventory().addItem(wand());
                say(p, "Left-click a block for corner 1, right-click for corner 2.", NamedTextColor.AQUA);
                return true;
            }
            // Three integer arguments set the corner directly; otherwise the looked-at block or
            // the "at" block is used.
            case "pos1", "pos2": {
                Block b = args.length >= 4 && args[1].matches("-?\\d+") && args[2].matches("-?\\d+") && args[3].matches("-?\\d+")
                        ? p.getWorld().getBlockAt(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]))
                        : target(p);
                if (b != null) setCorner(p, sub.equals("pos1"), b);
                return true;
            }
            case "sel", "size": {
                Sel s = sels.get(u);
                say(p, s != null && s.first != null && s.second != null
                        ? "Selection " + size(s) + " (" + String.format("%,d", s.volume()) + " blocks)."
                        : "Nothing selected.", NamedTextColor.AQUA);
                return true;
            }
            // All four walk the whole box and filter by which faces a cell lies on: set keeps all,
            // walls keeps cells on an x or z face, outline keeps cells on two faces (the edges),
            // hollow puts the mix on the shell and air inside. In a 3×3×3 box walls gives 24
            // blocks, outline 20 and hollow 26 plus 1 air.
            case "set": case "walls": case "hollow": case "outline": {
                Sel s = need(p); if (s == null) return true;
                Pal m = pal(p, join(args, 1)); if (m == null) return true;
                int[] lo = s.lo(), hi = s.hi();
                // The label is the capitalised subcommand plus the mix text, e.g. "Walls 70%
                // stone, 30% andesite".
                Edit e = new Edit(u, sub.substring(0, 1).toUpperCase() + sub.substring(1) + " " + join(args, 1), s.world, (int) s.volume());
                BlockData air = Bukkit.createBlockData(Material.AIR);
                for (int x = lo[0]; x <= hi[0]; x++) for (int y = lo[1]; y <= hi[1]; y++) for (int z = lo[2]; z <= hi[2]; z++) {
                    boolean bx = x == lo[0] || x == hi[0], by = y == lo[1] || y == hi[1], bz = z == lo[2] || z == hi[2];
                    if (sub.equals("walls") && !(bx || bz)) continue;
                    if (sub.equals("outline") && !((bx && by) || (by && bz) || (bx && bz))) continue;
                    e.add(x, y, z, sub.equals("hollow") && !(bx || by || bz) ? air : m.at(x, y, z));
                }
                submit(p, e);
                return true;
            }
            // Only the first block of the "from" mix is used and it is compared by material, so
            // states are ignored and "oak_stairs[facing=north]" matches every oak stair.
            case "replace": {
                if (args.length < 3) { say(p, "/mct replace <block to replace> <new block or mix>", NamedTextColor.YELLOW); return true; }
                Sel s = need(p); if (s == null) return true;
                Pal from = pal(p, args[1]), to = pal(p, join(args, 2));
                if (from == null || to == null) return true;
                Material fm = from.blocks.get(0).getMaterial();
                int[] lo = s.lo(), hi = s.hi();
                Edit e = new Edit(u, "Replace " + args[1] + " → " + join(args, 2), s.world, (int) s.volume());
                for (int x = lo[0]; x <= hi[0]; x++) for (int y = lo[1]; y <= hi[1]; y++) for (int z = lo[2]; z <= hi[2]; z++)
                    if (s.world.getBlockAt(x, y, z).getType() == fm) e.add(x, y, z, to.at(x, y, z));
                submit(p, e);
                return true;
            }
            case "paint": {
                // every solid block in the box gets the mix, optionally only blocks of the mask type
                Sel s = need(p); if (s == null) return true;
                // The text after " mask " names the only material to repaint; air and non-solid
                // blocks are always skipped.
                String[] sp = join(args, 1).split("\\s+mask\\s+", 2);
                Pal m = pal(p, sp[0]); if (m == null) return true;
                Material mask = null;
                if (sp.length > 1) { Pal mk = pal(p, sp[1]); if (mk == null) return true; mask = mk.blocks.get(0).getMaterial(); }
                int[] lo = s.lo(), hi = s.hi();
                Edit e = new Edit(u, "Paint " + sp[0], s.world, (int) s.volume());
                for (int x = lo[0]; x <= hi[0]; x++) for (int y = lo[1]; y <= hi[1]; y++) for (int z = lo[2]; z <= hi[2]; z++) {
                    Material now = s.world.getBlockAt(x, y, z).getType();
                    if (now.isAir() || (mask != null && now != mask)) continue;
                    if (!now.isSolid()) continue;
                    e.add(x, y, z, m.at(x, y, z));
                }
                submit(p, e);
                return true;
            }
            // An optional trailing x, y or z picks the axis, y by default; the listed blocks are
            // used in order, not by weight.
            case "gradient": {
                // blend along an axis from the first block to the last
                Sel s = need(p); if (s == null) return true;
                String axis = "y";
                String list = join(args, 1);
                Matcher am = Pattern.compile("\\s+(x|y|z)$").matcher(list);
                if (am.find()) { axis = am.group(1); list = list.substring(0, am.start()); }
                Pal m = pal(p, list); if (m == null) return true;
                if (m.blocks.size() < 2) { say(p, "A gradient needs 2+ blocks in order: /mct gradient deepslate, stone, andesite, diorite [y|x|z]", NamedTextColor.YELLOW); return true; }
                int ax = axis.equals("x") ? 0 : axis.equals("z") ? 2 : 1;
                int[] lo = s.lo(), hi = s.hi();
                // span is at least 1, so a selection one block thick along the axis doesn't divide
                // by zero.
                int span = Math.max(1, hi[ax] - lo[ax]);
                int n = m.blocks.size();
                Edit e = new Edit(u, "Gradient", s.world, (int) s.volume());
                for (int x = lo[0]; x <= hi[0]; x++) for (int y = lo[1]; y <= hi[1]; y++) for (int z = lo[2]; z <= hi[2]; z++) {
                    int[] c = {x, y, z};
                    // t runs from 0 to 1 along the axis, plus a fixed jitter of up to ±0.5/n from
                    // the cell hash; with 4 blocks, span 10 and the cell at 5, t = 0.5 with no
                    // jitter gives floor(2.0) = index 2, the third block.
                    double t = (double) (c[ax] - lo[ax]) / span + (hash(x, y, z) - 0.5) / n; // jitter the band edges
                    int idx = Math.max(0, Math.min(n - 1, (int) Math.floor(t * n)));
                    e.add(x, y, z, m.blocks.get(idx));
                }
                submit(p, e);
                return true;
            }
            // Copying never needs a licence check of its own beyond the one above and doesn't
            // queue anything; cut also queues an air fill of the same box, which undo can take
            // back.
            case "copy": case "cut": {
                Sel s = need(p); if (s == null) return true;
                clips.put(u, copy(s));
                say(p, "Copied " + size(s) + ".", NamedTextColor.GREEN);
                if (sub.equals("cut")) {
                    int[] lo = s.lo(), hi = s.hi();
                    Edit e = new Edit(u, "Cut", s.world, (int) s.volume());
                    BlockData air = Bukkit.createBlockData(Material.AIR);
                    for (int x = lo[0]; x <= hi[0]; x++) for (int y = lo[1]; y <= hi[1]; y++) for (int z = lo[2]; z <= hi[2]; z++) e.add(x, y, z, air);
                    submit(p, e);
                }
                return true;
            }
            // Options can come in any order: a number is the turn in degrees, "air" or "-a" pastes
            // air cells too, and a word starting "mirror" mirrors on z if it ends in z, else on x.
            case "paste", "stamp": {
                Clip c = clips.get(u);
                if (c == null) { say(p, "Copy something first: /mct copy", NamedTextColor.RED); return true; }
                int rot = 0;
                String mir = null;
                boolean air = false;
                for (int i = 1; i < args.length; i++) {
                    String a = args[i].toLowerCase(Locale.ROOT);
                    if (a.matches("\\d+")) rot = Integer.parseInt(a);
                    else if (a.equals("air") || a.equals("-a")) air = true;
                    else if (a.startsWith("mirror")) mir = a.endsWith("z") ? "z" : "x";
                }
                // paste anchors on the block under the player's feet, so with the +1 below the
                // clipboard's bottom layer starts at foot level; stamp and an "at" target anchor
                // on that block and build one above it.
                Block at = sub.equals("stamp") || atOverride != null
                        ? target(p) : p.getLocation().getBlock().getRelative(BlockFace.DOWN);
                if (at == null) return true;
                Edit e = new Edit(u, (sub.equals("stamp") ? "Stamp" : "Paste")
                        + (rot != 0 ? " turned " + rot + "°" : ""), p.getWorld(), c.data.length);
                pasteInto(e, c, at.getX(), at.getY() + 1, at.getZ(), rot, mir, air);
                submit(p, e);
                return true;
            }
            // A trailing one- or two-digit number sets the thickness radius, capped at 10.
            case "line": {
                Sel s = need(p); if (s == null) return true;
                int r = 0;
                String rest = join(args, 1);
                Matcher tm = Pattern.compile("\\s+(\\d{1,2})$").matcher(rest);
                if (tm.find()) { r = Math.min(10, Integer.parseInt(tm.group(1))); rest = rest.substring(0, tm.start()); }
                Pal m = pal(p, rest); if (m == null) return true;
                // A fixed capacity of 1,000,000 positions; the size check after the loop refuses
                // lines that would need more.
                Edit e = new Edit(u, "Line", s.world, 1_000_000);
                Set<Long> seen = new HashSet<>();
                int[] a = s.first, b = s.second;
                // About two samples per block of distance: corners 10 blocks apart give len 21 and
                // 22 samples, so no cell along the way is missed.
                int len = (int) Math.ceil(Math.hypot(Math.hypot(b[0] - a[0], b[1] - a[1]), b[2] - a[2]) * 2) + 1;
                for (int k = 0; k <= len; k++) {
                    double t = (double) k / len;
                    int cx = (int) Math.round(a[0] + (b[0] - a[0]) * t), cy = (int) Math.round(a[1] + (b[1] - a[1]) * t),
                            cz = (int) Math.round(a[2] + (b[2] - a[2]) * t);
                    // Each sample places a ball of radius r + 0.5; the seen set keeps overlapping
                    // balls from adding the same position twice.
                    for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dy * dy + dz * dz > (r + 0.5) * (r + 0.5)) continue;
                        if (seen.add(key(cx + dx, cy + dy, cz + dz))) e.add(cx + dx, cy + dy, cz + dz, m.at(cx + dx, cy + dy, cz + dz));
                    }
                }
                if (seen.size() > e.xs.length) { say(p, "That line is too big (" + String.format("%,d", seen.size()) + " blocks).", NamedTextColor.RED); return true; }
                submit(p, e);
                return true;
            }
            // "/mct shape sphere 5 stone" and "/mct sphere 5 stone" are the same; o shifts the
            // argument indexes by one for the first form.
            case "shape": case "sphere": case "dome": case "cylinder": case "cone": case "pyramid": {
                int o = sub.equals("shape") ? 1 : 0;
                String kind = sub.equals("shape") && args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : sub;
                if (args.length < o + 3) { say(p, "/mct " + kind + " <radius> [height] <block or mix> [hollow]", NamedTextColor.YELLOW); return true; }
                // Non-digits become 0 before parsing ("r5" reads as 05 = 5) and the radius is
                // clamped to 1–60.
                int r = Math.max(1, Math.min(60, Integer.parseInt(args[o + 1].replaceAll("\\D", "0"))));
                int k = o + 2, h = r * 2;
                // A plain number after the radius is the height, clamped to 1–255; it defaults to
                // twice the radius.
                if (args[k].matches("\\d+")) { h = Math.max(1, Math.min(255, Integer.parseInt(args[k]))); k++; }
                boolean hollow = args[args.length - 1].equalsIgnoreCase("hollow");
                String mixText = String.join(" ", Arrays.copyOfRange(args, k, hollow ? args.length - 1 : args.length));
                Pal m = pal(p, mixText); if (m == null) return true;
                Block at = target(p); if (at == null) return true;
                int bx = at.getX(), by = at.getY() + 1, bz = at.getZ();
                // Rows above the base: a sphere is 2r + 1 tall, domes and pyramids r + 1,
                // cylinders and cones h; the capacity covers the full square footprint for each
                // row.
                int rows = kind.equals("sphere") ? 2 * r + 1 : (kind.equals("dome") || kind.equals("pyramid")) ? r + 1 : h;
                Edit e = new Edit(u, kind + " r" + r, p.getWorld(), (2 * r + 1) * (2 * r + 1) * rows);
                for (int y = 0; y < rows; y++) for (int z = -r; z <= r; z++) for (int x = -r; x <= r; x++) {
                    if (!inside(kind, x, y, z, r, h)) continue;
                    // A cell is dropped as interior when its neighbours in x, z and above are
                    // inside; the cell below is only tested for spheres, so the other hollow
                    // shapes are left open at the bottom layer.
                    if (hollow && inside(kind, x + 1, y, z, r, h) && inside(kind, x - 1, y, z, r, h)
                            && inside(kind, x, y + 1, z, r, h) && inside(kind, x, y, z + 1, r, h) && inside(kind, x, y, z - 1, r, h)
                            && !(kind.equals("sphere") && !inside(kind, x, y - 1, z, r, h))) continue;
                    e.add(bx + x, by + y, bz + z, m.at(bx + x, by + y, bz + z));
                }
                submit(p, e);
                return true;
            }
            // Letters are 5 cells wide with one gap (6 per character), 7 tall, scaled by sc in
            // both directions and centred on the looked-at block.
            case "text": {
                if (args.length < 3) { say(p, "/mct text <size 1-6> <block or mix> <text…>  (letters stand on the block you look at, facing you)", NamedTextColor.YELLOW); return true; }
                int sc = 1, k = 1;
                // Only a single digit counts as the size; otherwise args[1] is the mix and the
                // size stays 1.
                if (args[1].matches("\\d")) { sc = Math.max(1, Math.min(6, Integer.parseInt(args[1]))); k = 2; }
                Pal m = pal(p, args[k]); if (m == null) return true;
                String text = join(args, k + 1).toUpperCase(Locale.ROOT);
                if (text.isBlank()) { say(p, "Type the text.", NamedTextColor.RED); return true; }
                // Every character is checked before anything is built, so an unknown character
                // cancels the whole text.
                for (char ch : text.toCharArray()) if (!FONT.containsKey(ch)) {
                    say(p, "\"" + ch + "\" isn't in the block font yet.", NamedTextColor.RED); return true;
                }
                Block at = target(p); if (at == null) return true;
                BlockFace f = p.getFacing().getOppositeFace(); // letters extend to the player's right
                // Width without the trailing gap: "HI" gives 11 columns, and subtracting 11 / 2 =
                // 5 puts column 0 of the H at u = -5.
                int total = text.length() * 6 - 1;
                Edit e = new Edit(u, "Text " + text, p.getWorld(), total * 7 * sc * sc + 10);
                for (int ci = 0; ci < text.length(); ci++) {
                    String[] g = FONT.get(text.charAt(ci));
                    for (int ry = 0; ry < 7; ry++) for (int cx = 0; cx < 5; cx++) if (g[ry].charAt(cx) == '1') {
                        // v0 = 6 - ry flips the rows, so the glyph's first row ends up on top.
                        int u0 = ci * 6 + cx - total / 2, v0 = 6 - ry;
                        for (int a = 0; a < sc; a++) for (int b = 0; b < sc; b++) {
                            int uu = u0 * sc + a, vv = v0 * sc + b;
                            // The horizontal offset u is laid along x or z depending on the face
                            // opposite the player's facing, so the text reads across the player's
                            // view.
                            int x = switch (f) { case NORTH -> -uu; case EAST -> 0; case WEST -> 0; default -> uu; };
                            int z = switch (f) { case NORTH -> 0; case EAST -> -uu; case WEST -> uu; default -> 0; };
                            int wx = at.getX() + x, wy = at.getY() + 1 + vv, wz = at.getZ() + z;
                            e.add(wx, wy, wz, m.at(wx, wy, wz));
                        }
                    }
                }
                submit(p, e);
                return true;
            }
            // Flood-fills six-connected blocks of the clicked material, stopping after 100,000,
            // and selects their bounding box; the box may hold other blocks too, which is why the
            // message suggests painting with a mask.
            case "magic": {
                Block b = target(p); if (b == null) return true;
                Material t = b.getType();
                if (t.isAir()) return true;
                World w = b.getWorld();
                ArrayDeque<int[]> st = new ArrayDeque<>();
                Set<Long> seen = new HashSet<>();
                // lo doubles as the running minimum corner, so the start position is pushed as a
                // clone.
                int[] lo = {b.getX(), b.getY(), b.getZ()}, hi = lo.clone();
                st.push(lo.clone()); seen.add(key(lo[0], lo[1], lo[2]));
                int found = 1;
                // The cap counts found blocks, so the fill can stop part way and the box then
                // covers only what was reached.
                while (!st.isEmpty() && found < 100_000) {
                    int[] c = st.pop();
                    for (int[] d : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
                        int x = c[0]+d[0], y = c[1]+d[1], z = c[2]+d[2];
                        if (!seen.add(key(x, y, z)) || w.getBlockAt(x, y, z).getType() != t) continue;
                        found++;
                        st.push(new int[]{x, y, z});
                        lo[0] = Math.min(lo[0], x); lo[1] = Math.min(lo[1], y); lo[2] = Math.min(lo[2], z);
                        hi[0] = Math.max(hi[0], x); hi[1] = Math.max(hi[1], y); hi[2] = Math.max(hi[2], z);
                    }
                }
                Sel s = sels.computeIfAbsent(u, id -> new Sel());
                s.world = w; s.first = lo; s.second = hi;
                say(p, "Selected " + String.format("%,d", found) + " connected " + t.getKey().getKey().replace('_', ' ')
                        + " (" + size(s) + "). Use /mct paint <mix> mask " + t.getKey().getKey() + " to change only that.", NamedTextColor.AQUA);
                return true;
            }
            // The inverse is queued directly, not through submit, so the redo stack is kept; the
            // undone edit moves onto redo.
            case "undo": {
                Deque<Edit> h = undo.get(u);
                if (h == null || h.isEmpty()) { say(p, "Nothing to undo.", NamedTextColor.YELLOW); return true; }
                Edit last = h.pop();
                // Only finished edits are in the history, so their recorded data is complete up to
                // where they stopped.
                Edit inv = inverse(last, "Undo " + last.name);
                queue.add(inv);
                redo.computeIfAbsent(u, id -> new ArrayDeque<>()).push(last);
                say(p, "Undoing " + last.name + "…", NamedTextColor.GREEN);
                return true;
            }
            // Redo replays the original target data at the same positions as a normal edit, so
            // when done it becomes a new undo entry with fresh recorded data.
            case "redo": {
                Deque<Edit> r = redo.get(u);
                if (r == null || r.isEmpty()) { say(p, "Nothing to redo.", NamedTextColor.YELLOW); return true; }
                Edit e = r.pop();
                Edit again = new Edit(u, e.name, e.world, e.n);
                for (int k = 0; k < e.n; k++) again.add(e.xs[k], e.ys[k], e.zs[k], e.to[k]);
                queue.add(again);
                say(p, "Redoing " + e.name + "…", NamedTextColor.GREEN);
                return true;
            }
            // Clears the whole shared queue, other players' edits included; setting n to i makes
            // the next tick finish the active edit, which then joins history with only its placed
            // part.
            case "stop": {
                int n = queue.size() + (active != null ? 1 : 0);
                queue.clear();
                if (active != null) active.n = active.i;
                say(p, "Stopped " + n + " change(s). /mct undo takes back what was placed.", NamedTextColor.YELLOW);
                return true;
            }
            default: help(p); return true;
        }
    }

    /**
     * Packs x and z into 26 bits and y into 12 using two's complement masks, so negative values
     * fit; key(1, 2, 3) is 1 << 38 | 2 << 26 | 3. Distinct keys hold for |x|, |z| below 33,554,432
     * and y from -2048 to 2047.
     */
    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) y & 0xFFF) << 26 | ((long) z & 0x3FFFFFF);
    }

    /**
     * Coordinates are relative to the shape's base centre; each case tests one cell. The +0.5
     * rounds edges outward: in a sphere with r = 2, (2, 2, 0) gives 4 < 6.25 and is inside. Cones
     * shrink their radius linearly with height, pyramids step in one block per layer, and unknown
     * kinds contain nothing.
     */
    private static boolean inside(String kind, int x, int y, int z, int r, int h) {
        return switch (kind) {
            case "sphere" -> x * x + (y - r) * (y - r) + z * z < (r + 0.5) * (r + 0.5) && y >= 0 && y <= 2 * r;
            case "dome" -> y >= 0 && y <= r && x * x + y * y + z * z < (r + 0.5) * (r + 0.5);
            case "cylinder" -> y >= 0 && y < h && x * x + z * z < (r + 0.5) * (r + 0.5);
            case "cone" -> y >= 0 && y < h && Math.hypot(x, z) < r * (1.0 - (double) y / h) + 0.5;
            case "pyramid" -> y >= 0 && y <= r && Math.abs(x) <= r - y && Math.abs(z) <= r - y;
            default -> false;
        };
    }

    /**
     * The first line repeats the version and the licence state so players see why commands might
     * be refused.
     */
    private void help(Player p) {
        say(p, "MyCoreTools " + plugin.getPluginMeta().getVersion() + " · licence: "
                + (licensed ? "active" : "not active") + " (" + licenceNote + ")", NamedTextColor.AQUA);
        for (String l : new String[]{
                "/mct wand · pos1 · pos2 · size — select a box",
                "/mct set|walls|hollow|outline <block or mix>   e.g. /mct set 70% stone, 30% andesite",
                "/mct replace <block> <new mix> · /mct paint <mix> [mask <block>] · /mct gradient deepslate, stone, diorite [y|x|z]",
                "/mct copy · cut · paste [90|180|270] [mirrorx|mirrorz] [air] · stamp (at the block you look at)",
                "/mct line <mix> [thickness] (corner 1 → 2) · /mct sphere|dome|cylinder|cone|pyramid <r> [h] <mix> [hollow]",
                "/mct text <size> <mix> <text> · /mct magic (select connected same blocks) · /mct undo · redo · stop",
        }) p.sendMessage(Component.text("  " + l, NamedTextColor.GRAY));
    }

    /**
     * Only the first argument is completed, by prefix, case-insensitively; later arguments get no
     * suggestions.
     */
    public List<String> onTabComplete(CommandSender s, Command c, String alias, String[] a) {
        if (a.length == 1) {
            List<String> out = new ArrayList<>();
            for (String x : new String[]{"wand","pos1","pos2","size","set","walls","hollow","outline","replace",
                    "paint","gradient","copy","cut","paste","stamp","line","sphere","dome","cylinder","cone","pyramid",
                    "text","magic","undo","redo","stop","key","status","help"})
                if (x.startsWith(a[0].toLowerCase(Locale.ROOT))) out.add(x);
            return out;
        }
        return List.of();
    }
}
