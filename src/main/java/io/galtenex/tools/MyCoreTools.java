package io.galtenex.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Golem;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MyCoreTools (formerly MyCoreBuilder) - builds the blocks MyCoreStudio tells
 * it to, and keeps MyCoreStudio up to date on the world (and runs MyCoreStudio's
 * tools).
 *
 * Build jobs are files in jobs/<id>.json written by MyCoreStudio. The
 * plugin works through each job a little every tick - placing a few blocks at a
 * time so building never lags the server - and sends back to MyCoreStudio what it
 * placed. Finished or cancelled jobs are cleared from jobs/.
 *
 * Job file:
 * {"job":"abc12","world":"world","speed":20,
 *  "origin":{"dx":2,"dz":0},        // relative to spawn, else {"x":..,"y":..,"z":..} absolute
 *  "ops":[{"from":[0,0,0],"to":[4,2,4],"block":"minecraft:oak_planks","mode":"solid"}]}
 * mode: solid | hollow | walls | outline
 */
public final class MyCoreTools extends JavaPlugin {

    private static final int MAX_OPS = 8000;
    private int tickBudgetMs = 10; // max ms spent on build work per tick (cut on lag)
    private static final int MAX_REL = 256; // ops positioned far beyond the origin = refused (a build, not a world)
    private static final int TERRAIN_MARGIN = 8;   // terrain sent back around the build site
    private static final int TERRAIN_MAX = 96;     // ...clamped to this size per side

    // ---- config (config.yml is read fresh on every enable - never baked in) ----
    private Path jobsDir;
    private Path doneDir;
    private String endpoint;       // Studio's POST URL, from config.yml
    private String token;          // shared secret, from config.yml
    private int defaultPerTick;    // default blocks placed per tick
    private long maxVolume;        // refuse any build bigger than this

    // ---- runtime state ----
    private HttpClient http;
    private ExecutorService sender;
    private Job job;
    private Tools tools;                 // MyCoreStudio's world tools
    private Scan scan;
    private ArmorStand bot;

    /** True when a MyCoreStudio endpoint + token are configured. */
    boolean studioConnected() {
        return endpoint != null && !endpoint.isEmpty() && token != null && !token.isEmpty();
    }
    private long ticks;
    // block updates gathered while building, flushed to Studio in batches (the live trace)
    private final List<Integer> batch = new ArrayList<>();
    private final List<String> batchPalette = new ArrayList<>();
    private final Map<String, Integer> batchIndex = new HashMap<>();

    @Override
    public void onEnable() {
        // Must be set before any job runs, because hollow ops write AIR into interiors.
        AIR = Bukkit.createBlockData(Material.AIR);
        // Runs before saveDefaultConfig so a copied config is kept. saveDefaultConfig writes only
        // when no config exists.
        migrateFromMyCoreBuilder();
        saveDefaultConfig();
        reloadConfig(); // always fresh
        endpoint = getConfig().getString("endpoint", "").trim();
        token = getConfig().getString("token", "").trim();
        // Blocks per tick are held to 1..200 and the tick budget to 0..30 ms.
        defaultPerTick = clamp(getConfig().getInt("blocks-per-tick", 20), 1, 200);
        tickBudgetMs = clamp(getConfig().getInt("tick-budget-ms", 10), 0, 30);
        // Never below 1000 blocks, whatever is configured.
        maxVolume = Math.max(1000, getConfig().getLong("max-volume", 200000));

        jobsDir = getDataFolder().toPath().resolve("jobs");
        doneDir = getDataFolder().toPath().resolve("done");
        try {
            Files.createDirectories(jobsDir);
            Files.createDirectories(doneDir);
        } catch (IOException e) {
            getLogger().warning("Can't create job folders: " + e.getMessage());
        }

        // A post waits up to 8 s to connect and 10 s in total. With one sender thread, a slow
        // endpoint delays every post queued behind it.
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
        // one thread so live-trace posts fly asynchronously and arrive in order
        sender = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "MyCoreTools-sender");
            t.setDaemon(true);
            return t;
        });
        tools = new Tools(this);
        getServer().getPluginManager().registerEvents(tools, this);
        tools.startLicence();
        Handshake hs = new Handshake(this, tools);
        hs.register();
        tools.handshake = hs;
        new EditChannel(this, tools, hs).register();
        if (getCommand("mct") != null) {
            getCommand("mct").setTabCompleter(tools);
        }
        // The first tick runs after 40 ticks, then every tick after that.
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 40L, 1L);
        Bukkit.getScheduler().runTaskLater(this, this::hello, 40L);
        getLogger().info("MyCoreTools ready" + (endpoint.isEmpty() ? " (no Studio endpoint set: live view off)" : ""));
    }

    /** One-time takeover from the old MyCoreBuilder item: absorb its config + jobs. */
    private void migrateFromMyCoreBuilder() {
        try {
            // The folder looked at sits next to this plugin's own data folder. The config is
            // copied only when none exists here. Job files are moved, and one whose name already
            // exists here stays where it was.
            Path old = getDataFolder().toPath().getParent().resolve("MyCoreBuilder");
            if (!Files.isDirectory(old)) return;
            Files.createDirectories(getDataFolder().toPath().resolve("jobs"));
            Path cfg = getDataFolder().toPath().resolve("config.yml");
            if (!Files.exists(cfg) && Files.exists(old.resolve("config.yml")))
                Files.copy(old.resolve("config.yml"), cfg);
            if (Files.isDirectory(old.resolve("jobs"))) try (var s = Files.list(old.resolve("jobs"))) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    Path to = getDataFolder().toPath().resolve("jobs").resolve(f.getFileName());
                    if (!Files.exists(to)) Files.move(f, to);
                }
            }
            getLogger().info("Took over settings and waiting jobs from MyCoreBuilder (renamed MyCoreTools)");
        } catch (IOException e) {
            getLogger().warning("Couldn't take over MyCoreBuilder's settings: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        removeBot();
        // Queues a final batch before the sender shuts down. The bot is already removed, so that
        // batch carries no bot position.
        if (job != null) flush(true);
        if (sender != null) sender.shutdown();
    }

    /** A failing tick is logged and moved past - one bad command shouldn't stop building forever. */
    private void tick() {
        ticks++;
        // The tools step and the job step are guarded separately, so a failure in one doesn't skip
        // the other this tick.
        try {
            if (tools != null) tools.tick(budgetNanos()); // queued world edits
        } catch (RuntimeException e) {
            getLogger().warning("Tools edit failed: " + e);
        }
        try {
            tickJob();
        } catch (RuntimeException e) {
            getLogger().warning("Build job " + (job == null ? "?" : job.id) + " failed: " + e);
            // If finishing itself throws, the job is dropped anyway so the next tick doesn't retry
            // it.
            if (job != null) try { finish("failed"); } catch (RuntimeException ignored) { job = null; }
        }
    }

    private void tickJob() {
        // A scan runs alone. While it is active, no build job starts or advances.
        if (scan != null) {
            if (scan.step(budgetNanos())) {
                JsonObject r = scan.result();
                writeDone(scan.id, r);
                post(r);
                try { Files.deleteIfExists(scan.file); } catch (IOException ignored) {}
                getLogger().info("Read " + scan.total + " blocks for Studio (" + scan.id + ")");
                scan = null;
            }
            return;
        }
        if (job == null) {
            // New jobs are polled once every 20 ticks, and only while neither a scan nor a job is
            // running.
            if (ticks % 20 == 0) startNextJob();
            return;
        }
        // Checked once every 20 ticks: deleting the job file from jobs/ cancels the running build.
        if (ticks % 20 == 0 && !Files.exists(job.file)) {
            finish("cancelled");
            return;
        }
        // place blocks until this tick's budget is spent: the blocks-per-tick batch
        // is a minimum, the millisecond cap is the ceiling (adaptive - quick edits
        // go fast, heavy server load throttles it back automatically)
        int placedNow = 0;
        Block last = null;
        int looked = 0;
        long start = System.nanoTime();
        long budget = budgetNanos();
        // Each tick places at least perTick blocks, then more while the time budget lasts. looked
        // caps the cells visited, skipped ones included, at 200000, so a long run of air or wall
        // interior can't stall a tick. placedNow caps placements at 20000 whatever the budget.
        while (job.hasNext() && looked++ < 200000 && placedNow < 20000
                && (placedNow < job.perTick || System.nanoTime() - start < budget)) {
            Block b = job.next();
            if (b != null) { placedNow++; last = b; }
        }
        if (last != null) moveBot(last);
        if (ticks % 10 == 0) flush(false);
        if (!job.hasNext()) finish("done");
    }

    /**
     * Keep a gravity block from falling mid-build: if it would be set with air
     * or liquid directly beneath it, drop dirt under it first.
     */
    private void support(Block b, BlockData target) {
        try {
            // Only gravity materials get support. The dirt is set without physics, nothing is
            // placed below the world floor, and any error is swallowed.
            if (!target.getMaterial().hasGravity()) return;
            Block below = b.getRelative(BlockFace.DOWN);
            if (below.getY() < b.getWorld().getMinHeight()) return;
            if (below.isEmpty() || below.isLiquid())
                below.setType(Material.DIRT, false);
        } catch (Throwable ignored) { /* loader/version differences: best-effort only */ }
    }

    /** How much of the current tick the build work may spend right now (ns). */
    private long budgetNanos() {
        double mspt = 0;
        try { mspt = getServer().getAverageTickTime(); } catch (Throwable ignored) {}
        long ms = tickBudgetMs;
        // The default is 10 ms. An average tick over 40 ms cuts it to at most 2 ms, and an empty
        // server doubles it. A configured 0 gives a budget of 0, so each tick places only the
        // perTick minimum.
        if (mspt > 40) ms = Math.min(ms, 2); // server already behind: build barely at all
        else if (getServer().getOnlinePlayers().isEmpty()) ms *= 2; // empty server: no players to protect
        return ms * 1_000_000L;
    }

    private void startNextJob() {
        Path next;
        try (var s = Files.list(jobsDir)) {
            // Only names of 1 to 40 letters, digits, '_' or '-' followed by ".json" are picked up.
            // They are sorted by name, so the lexicographically first job runs first. The id later
            // becomes the file name under done/.
            next = s.filter(p -> p.getFileName().toString().matches("[A-Za-z0-9_-]{1,40}\\.json"))
                    .sorted().findFirst().orElse(null);
        } catch (IOException e) {
            return;
        }
        if (next == null) return;
        String id = next.getFileName().toString().replaceAll("\\.json$", "");
        try {
            JsonObject o = JsonParser.parseString(Files.readString(next, StandardCharsets.UTF_8)).getAsJsonObject();
            // A "scan" key makes the whole file a read job, and grid and ops are then ignored.
            if (o.has("scan")) { scan = new Scan(id, next, o.getAsJsonObject("scan")); return; }
            job = new Job(id, next, o);
        } catch (Exception e) {
            // Any parse failure ends here, including a missing field or an unreadable number. A
            // failed done record is written and posted, and the file is removed so the same job
            // isn't picked up again on the next poll.
            getLogger().warning("Bad build job " + id + ": " + e.getMessage());
            JsonObject r = new JsonObject();
            r.addProperty("type", "done");
            r.addProperty("job", id);
            r.addProperty("status", "failed");
            r.addProperty("error", String.valueOf(e.getMessage()));
            writeDone(id, r);
            post(r);
            try { Files.deleteIfExists(next); } catch (IOException ignored) {}
            return;
        }
        getLogger().info("Building job " + id + " (" + job.total + " blocks max) at " + fmt(job.origin));
        spawnBot(job.origin);
        JsonObject start = new JsonObject();
        start.addProperty("type", "start");
        start.addProperty("job", id);
        start.addProperty("world", job.world.getName());
        start.add("origin", xyz(job.origin.getBlockX(), job.origin.getBlockY(), job.origin.getBlockZ()));
        start.addProperty("total", job.total);
        start.add("bad", job.badBlocks); // unknown block names, if any
        start.add("terrain", terrain(job)); // surface under/around the build, for the live preview
        post(start);
    }

    private void finish(String status) {
        // Flushes first so the last block batch is queued ahead of the done event. The single
        // sender thread keeps that order.
        flush(true);
        // the terminal event carries the numbers
        JsonObject r = new JsonObject();
        r.addProperty("type", "done");
        r.addProperty("job", job.id);
        r.addProperty("status", status);
        r.addProperty("placed", job.placed);
        r.addProperty("unchanged", job.unchanged);
        r.add("origin", xyz(job.origin.getBlockX(), job.origin.getBlockY(), job.origin.getBlockZ()));
        r.add("bad", job.badBlocks);
        writeDone(job.id, r);
        post(r);
        try { Files.deleteIfExists(job.file); } catch (IOException ignored) {}
        getLogger().info("Job " + job.id + " " + status + ": " + job.placed + " blocks placed");
        job = null;
        // the bot holds its spot for two seconds, then is removed unless a new job started
        Bukkit.getScheduler().runTaskLater(this, () -> { if (job == null) removeBot(); }, 40L);
    }

    /**
     * A read job: the box is read at low priority - a few blocks a tick behind a
     * budget, so the server barely notices - into a palette + base-128 indices
     * (the grid build format, run in reverse) and posted back as a "scan" event.
     * Air is kept: a scan is the real layout, gaps included.
     */
    private final class Scan {
        static final int MAX_SIDE = 160;
        static final int MAX_HEIGHT = 384;
        static final long MAX_CELLS = 2_000_000; // a broken box can't claim an OOM
        final String id;
        final Path file;
        final World world;
        final int x0, y0, z0, w, h, l;
        final long total;
        final Map<BlockData, Integer> pal = new HashMap<>();
        final List<String> palette = new ArrayList<>();
        final int[] data;
        long i;

        Scan(String id, Path file, JsonObject o) {
            this.id = id;
            this.file = file;
            String wn = o.has("world") && !o.get("world").isJsonNull() ? o.get("world").getAsString() : "";
            World ww = wn.isEmpty() ? null : Bukkit.getWorld(wn);
            this.world = ww != null ? ww : Bukkit.getWorlds().get(0);
            JsonArray a = o.getAsJsonArray("from"), b = o.getAsJsonArray("to");
            int ax = a.get(0).getAsInt(), ay = a.get(1).getAsInt(), az = a.get(2).getAsInt();
            int bx = b.get(0).getAsInt(), by = b.get(1).getAsInt(), bz = b.get(2).getAsInt();
            this.x0 = Math.min(ax, bx);
            this.z0 = Math.min(az, bz);
            // clamp the floor to the real world floor: a huge negative "from" would
            // otherwise overflow the span and sail past both guards below
            this.y0 = Math.max(world.getMinHeight(), Math.min(ay, by));
            this.w = Math.abs(bx - ax) + 1;
            this.l = Math.abs(bz - az) + 1;
            // The top is clamped to the world's highest block, so h can shrink. An inverted box,
            // or one wholly outside the world, ends with h < 1 and is refused below. x and z are
            // not clamped.
            this.h = Math.min(world.getMaxHeight() - 1, Math.max(ay, by)) - y0 + 1;
            if (w < 1 || h < 1 || l < 1 || w > MAX_SIDE || l > MAX_SIDE || h > MAX_HEIGHT
                || (long) w * h * l > MAX_CELLS)
                throw new IllegalArgumentException("scan box not allowed");
            this.total = (long) w * h * l;
            // Up to MAX_CELLS ints, about 8 MB.
            this.data = new int[(int) total];
        }

        /** Read a few cells per pass under the build budget; true when done. */
        boolean step(long budget) {
            long start = System.nanoTime();
            // At least 4096 cells are read per call even after the budget is spent, so a scan
            // always moves forward.
            for (int n = 0; i < total && (n < 4096 || System.nanoTime() - start < budget); n++) {
                int k = (int) i;
                int layer = w * l;
                // Cell order is x fastest, then z, then y. Example: w=3 and l=2 give layer 6, so
                // k=13 is y0+2 with rem 1, which is z0+0 and x0+1.
                int y = y0 + k / layer, rem = k % layer;
                int z = z0 + rem / w, x = x0 + rem % w;
                BlockData d = world.getBlockAt(x, y, z).getBlockData(); // loads the chunk if it isn't
                Integer v = pal.get(d);
                // Palette keys are full block states, so one material with different properties
                // gets separate entries.
                if (v == null) { v = palette.size(); pal.put(d, v); palette.add(d.getAsString()); }
                data[k] = v;
                i++;
            }
            return i >= total;
        }

        /** The finished event: data is base-128 (7 bits per byte). */
        JsonObject result() {
            // Sized for one byte per cell.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(Integer.MAX_VALUE, total + 16));
            for (int v : data) {
                // Base-128 varint, low 7 bits first, with the high bit set on every byte but the
                // last. Example: 300 is written as 0xAC then 0x02. Values under 128 take one byte,
                // so a palette under 128 entries costs one byte per cell.
                while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
                out.write(v);
            }
            JsonObject r = new JsonObject();
            r.addProperty("type", "scan");
            r.addProperty("job", id);
            r.addProperty("world", world.getName());
            r.add("from", xyz(x0, y0, z0));
            r.add("size", xyz(w, h, l));
            JsonArray p = new JsonArray();
            palette.forEach(p::add);
            r.add("palette", p);
            r.addProperty("data", Base64.getEncoder().encodeToString(out.toByteArray()));
            return r;
        }
    }

    // a job on disk. Two body shapes:
    //  - grid:  {"grid":{"off":[dx,y,dz],"w":..,"h":..,"l":..,"palette":[...],"data":"<base64 varints>"}}
    //           a whole imported model/schematic: up to 8M cells.
    //           data is base-128 varint palette indices in x-fastest order, "minecraft:air"
    //           = skip.
    //  - ops:   [{"from":[dx,dy,dz],"to":[dx,dy,dz],"block":"minecraft:...","mode":"..."}]
    //           hand-built parts - an empty or missing "ops" is refused.
    private final class Job {
        final String id;
        final Path file;
        final World world;
        final Location origin;
        final int perTick;
        final List<Op> ops = new ArrayList<>();
        final JsonArray badBlocks = new JsonArray();
        long total;
        long placed;
        long unchanged;
        int opIndex;
        long cell;
        // grid (whole-model) state
        boolean grid;
        int gw, gh, gl, gx0, gy0, gz0;
        int[] cells; BlockData[] gpal;
        // the build's box (world coords) the live terrain map is centred on
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        Job(String id, Path file, JsonObject o) {
            this.id = id;
            this.file = file;
            String worldName = o.has("world") && !o.get("world").isJsonNull() ? o.get("world").getAsString() : "";
            World w = worldName.isEmpty() ? null : Bukkit.getWorld(worldName);
            this.world = w != null ? w : Bukkit.getWorlds().get(0);
            // A given speed is clamped to 1..200; otherwise the configured default applies.
            this.perTick = o.has("speed") ? clamp(o.get("speed").getAsInt(), 1, 200) : defaultPerTick;

            JsonElement og = o.get("origin");
            // An origin with "x" is absolute and then also needs "y" and "z", or construction
            // fails. An origin without "x" is spawn-relative: dx and dz are clamped to ±1000 and y
            // is one above the ground there. No origin at all means one above the ground at spawn.
            if (og != null && og.isJsonObject() && og.getAsJsonObject().has("x")) {
                JsonObject g = og.getAsJsonObject();
                origin = new Location(world, g.get("x").getAsInt(), g.get("y").getAsInt(), g.get("z").getAsInt());
            } else if (og != null && og.isJsonObject()) {
                JsonObject g = og.getAsJsonObject();
                Location sp = world.getSpawnLocation();
                int x = sp.getBlockX() + clamp(g.has("dx") ? g.get("dx").getAsInt() : 0, -1000, 1000);
                int z = sp.getBlockZ() + clamp(g.has("dz") ? g.get("dz").getAsInt() : 0, -1000, 1000);
                origin = new Location(world, x, groundY(world, x, z) + 1, z);
            } else {
                Location sp = world.getSpawnLocation();
                origin = new Location(world, sp.getBlockX(), groundY(world, sp.getBlockX(), sp.getBlockZ()) + 1, sp.getBlockZ());
            }

            // A grid body takes precedence over ops.
            if (o.has("grid") && o.get("grid").isJsonObject()) { readGrid(o.getAsJsonObject("grid")); return; }
            JsonArray arr = o.getAsJsonArray("ops");
            if (arr == null || arr.isEmpty()) throw new IllegalArgumentException("no ops");
            if (arr.size() > MAX_OPS) throw new IllegalArgumentException("too many ops (" + arr.size() + ")");
            Map<String, BlockData> parsed = new HashMap<>();
            for (JsonElement e : arr) {
                JsonObject op = e.getAsJsonObject();
                int[] a = rel(op.getAsJsonArray("from"));
                int[] b = rel(op.getAsJsonArray("to"));
                String block = op.get("block").getAsString().trim();
                String mode = op.has("mode") ? op.get("mode").getAsString() : "solid";
                BlockData data = parsed.get(block);
                // Failed names are cached as null, so each bad name is reported once and later ops
                // using it are skipped without another parse.
                if (data == null && !parsed.containsKey(block)) {
                    try { data = Bukkit.createBlockData(block); }
                    catch (IllegalArgumentException bad) { data = null; badBlocks.add(block); }
                    parsed.put(block, data);
                }
                if (data == null) continue; // unknown block: build everything else, report it
                Op x = new Op(origin, a, b, data, mode);
                ops.add(x);
                // total sums box volumes, including interior cells that walls and outline never
                // place, so it is an upper bound. maxVolume is checked against it.
                total += x.volume;
                minX = Math.min(minX, x.x0);
                maxX = Math.max(maxX, x.x1);
                minZ = Math.min(minZ, x.z0);
                maxZ = Math.max(maxZ, x.z1);
            }
            if (total > maxVolume)
                throw new IllegalArgumentException("build too big (" + total + " blocks, max " + maxVolume + ")");
        }

        // grid: size, distance from the origin and palette are all bounded before decoding
        private void readGrid(JsonObject g) {
            grid = true;
            gw = g.get("w").getAsInt(); gh = g.get("h").getAsInt(); gl = g.get("l").getAsInt();
            // Up to 512 x 384 x 512, and 8M cells overall.
            if (gw < 1 || gh < 1 || gl < 1 || gw > 512 || gl > 512 || gh > 384
                || (long) gw * gh * gl > 8_000_000L)
                throw new IllegalArgumentException("grid size not allowed");
            int[] off = rel(g.getAsJsonArray("off"));
            gx0 = origin.getBlockX() + off[0]; gy0 = origin.getBlockY() + off[1]; gz0 = origin.getBlockZ() + off[2];
            // off is already limited to ±256 per axis by rel. This check further keeps the far
            // edge within 512 of the origin on x and z. Cells outside the world's height are
            // skipped one by one while building.
            if (Math.abs(off[0]) + gw > 512 || Math.abs(off[2]) + gl > 512)
                throw new IllegalArgumentException("grid too far from the origin");
            JsonArray pa = g.getAsJsonArray("palette");
            if (pa == null || pa.isEmpty() || pa.size() > 65536) throw new IllegalArgumentException("bad palette");
            gpal = new BlockData[pa.size()];
            for (int i = 0; i < pa.size(); i++) {
                String block = pa.get(i).getAsString().trim();
                // Air in the palette and names that don't parse both become null, which means the
                // cell is skipped. Only the first 50 bad names are reported.
                try { BlockData d = Bukkit.createBlockData(block); gpal[i] = d.getMaterial().isAir() ? null : d; }
                catch (IllegalArgumentException bad) { gpal[i] = null; if (badBlocks.size() < 50) badBlocks.add(block); }
            }
            byte[] raw = Base64.getDecoder().decode(g.get("data").getAsString());
            int n = gw * gh * gl;
            cells = new int[n];
            int p = 0;
            for (int i = 0; i < n; i++) {
                int v = 0, shift = 0, b;
                // Reads the same base-128 format the scan writes: low 7 bits first, and a set high
                // bit means another byte follows. The shift < 35 stop allows at most five bytes
                // per value.
                do {
                    if (p >= raw.length) throw new IllegalArgumentException("grid data cut off");
                    b = raw[p++] & 0xFF;
                    v |= (b & 0x7F) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0 && shift < 35);
                // A fifth byte whose bits spill into the sign bit gives v < 0 and is refused here,
                // as is any index past the palette.
                if (v < 0 || v >= gpal.length) throw new IllegalArgumentException("grid data outside the palette");
                cells[i] = v;
                // total counts only cells that will be written, so an all-air grid is refused
                // below.
                if (gpal[v] != null) total++;
            }
            if (total == 0) throw new IllegalArgumentException("nothing to build in this schematic");
            if (total > maxVolume)
                throw new IllegalArgumentException("build too big (" + total + " blocks, max " + maxVolume + ")");
            minX = gx0; maxX = gx0 + gw - 1; minZ = gz0; maxZ = gz0 + gl - 1;
        }

        boolean hasNext() { return grid ? cell < cells.length : opIndex < ops.size(); }

        /** Writes the next cell and returns its block, or null when it was skipped. */
        Block next() {
            if (grid) {
                int i = (int) cell++;
                BlockData target = gpal[cells[i]];
                if (target == null) return null; // air in the source: the spot stays as it is
                int layer = gw * gl;
                // Same order as the scan: x fastest, then z, then y. Example: gw=4 and gl=3 give
                // layer 12, so i=17 is gy0+1 with rem 5, which is z=gz0+1 and x=gx0+1.
                int y = gy0 + i / layer, rem = i % layer;
                int z = gz0 + rem / gw, x = gx0 + rem % gw;
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) return null;
                Block b = world.getBlockAt(x, y, z);
                if (b.getBlockData().equals(target)) { unchanged++; return null; }
                b.setBlockData(target, false);
                support(b, target);
                placed++;
                record(x, y, z, target.getAsString());
                return b;
            }
            Op op = ops.get(opIndex);
            // op-local integer cell -> world position (z-fastest)
            long i = cell++;
            // The index is taken before advancing. When this was the op's last cell, the next call
            // starts the following op at cell 0, while this call still places the current one.
            if (cell >= op.volume) { opIndex++; cell = 0; }
            int w = op.x1 - op.x0 + 1, l = op.z1 - op.z0 + 1;
            long layer = (long) w * l;
            // Op order is z fastest, then x, then y, unlike the grid. Example: w=2 and l=3 give
            // layer 6, so i=4 is y0 with rem 4, which is x=x0+1 and z=z0+1.
            int y = op.y0 + (int) (i / layer);
            long rem = i % layer;
            int x = op.x0 + (int) (rem / l);
            int z = op.z0 + (int) (rem % l);
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) return null;

            boolean bx = x == op.x0 || x == op.x1, by = y == op.y0 || y == op.y1, bz = z == op.z0 || z == op.z1;
            BlockData target;
            switch (op.mode) {
                // hollow writes AIR inside and so clears the interior. walls and outline leave
                // interior cells as they are (null), and those cells count as neither placed nor
                // unchanged. walls covers only the x and z faces, with no floor or roof. Any
                // unrecognised mode falls to the default and fills solid.
                case "hollow" -> target = (bx || by || bz) ? op.data : AIR;
                case "walls" -> target = (bx || bz) ? op.data : null;
                case "outline" -> target = (bx || by || bz) ? op.data : null; // top and bottom rims too
                default -> target = op.data;
            }
            if (target == null) return null;

            Block b = world.getBlockAt(x, y, z);
            // A cell that already holds the exact target state is counted as unchanged and is
            // neither rewritten nor traced.
            if (b.getBlockData().equals(target)) { unchanged++; return null; }
            // Placed without physics so neighbours don't update mid-build. That is why support()
            // then props up gravity blocks by hand.
            b.setBlockData(target, false);
            support(b, target);
            placed++;
            record(x, y, z, target.getAsString());
            return b;
        }
    }

    private static final class Op {
        final int x0, y0, z0, x1, y1, z1;  // absolute world corners
        final long volume;
        final BlockData data;
        final String mode;

        Op(Location o, int[] a, int[] b, BlockData data, String mode) {
            // Corners are sorted per axis, so from and to may be given in either order.
            x0 = o.getBlockX() + Math.min(a[0], b[0]);
            x1 = o.getBlockX() + Math.max(a[0], b[0]);
            y0 = o.getBlockY() + Math.min(a[1], b[1]);
            y1 = o.getBlockY() + Math.max(a[1], b[1]);
            z0 = o.getBlockZ() + Math.min(a[2], b[2]);
            z1 = o.getBlockZ() + Math.max(a[2], b[2]);
            volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
            this.data = data;
            this.mode = mode == null ? "solid" : mode;
        }
    }

    /** Topmost solid, non-foliage block - build on the ground, not in the trees.
     *  Walks down while the block is leaves/logs (or other non-ground) so a column
     *  over a forest lands on the dirt below the canopy, not on a treetop. */
    private static int groundY(World w, int x, int z) {
        // Starts at the highest block, ignoring leaves. A liquid or underwater plant stops the
        // walk, so over water the result is the top of the water, not the seabed. If nothing
        // qualifies, the walk ends at the world's minimum height.
        int y = w.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        while (y > w.getMinHeight()) {
            Material m = w.getBlockAt(x, y, z).getType();
            String n = m.name();
            if (m == Material.WATER || m == Material.LAVA || n.equals("BUBBLE_COLUMN")
                    || n.contains("SEAGRASS") || n.startsWith("KELP")) break;
            boolean notGround = m.isAir() || !m.isSolid()
                    || n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM")
                    || n.endsWith("_LEAVES") || n.endsWith("MUSHROOM_BLOCK") || n.equals("MUSHROOM_STEM")
                    || n.startsWith("BAMBOO") || n.endsWith("_HYPHAE") || n.equals("MANGROVE_ROOTS")
                    || n.equals("MUDDY_MANGROVE_ROOTS");
            if (notGround) { y--; continue; }
            break;
        }
        return y;
    }

    private BlockData AIR;

    private static int[] rel(JsonArray a) {
        if (a == null || a.size() != 3) throw new IllegalArgumentException("positions are [x, y, z]");
        int[] r = new int[3];
        for (int i = 0; i < 3; i++) {
            r[i] = a.get(i).getAsInt();
            // Each relative coordinate must lie within ±256 of the origin.
            if (Math.abs(r[i]) > MAX_REL)
                throw new IllegalArgumentException("position too far from the origin: " + r[i]);
        }
        return r;
    }

    private void spawnBot(Location at) {
        removeBot();
        try {
            bot = at.getWorld().spawn(at.clone().add(0.5, 0, 0.5), ArmorStand.class, as -> {
                as.customName(Component.text("MyCoreBot", NamedTextColor.AQUA));
                as.setCustomNameVisible(true);
                as.setGravity(false);
                as.setInvulnerable(true);
                // Not saved with the chunk. The scoreboard tag lets removeBot find stands that are
                // still around.
                as.setPersistent(false);
                as.setArms(true);
                as.setBasePlate(false);
                as.addScoreboardTag("mycorebuilder");
                ItemStack chest = new ItemStack(Material.LEATHER_CHESTPLATE);
                if (chest.getItemMeta() instanceof LeatherArmorMeta lam) {
                    lam.setColor(Color.fromRGB(0x0A84FF));
                    chest.setItemMeta(lam);
                }
                ItemStack legs = new ItemStack(Material.LEATHER_LEGGINGS);
                if (legs.getItemMeta() instanceof LeatherArmorMeta lam) {
                    lam.setColor(Color.fromRGB(0x1C1C2E));
                    legs.setItemMeta(lam);
                }
                as.getEquipment().setHelmet(new ItemStack(Material.PLAYER_HEAD));
                as.getEquipment().setChestplate(chest);
                as.getEquipment().setLeggings(legs);
                as.getEquipment().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
                // lock every slot so nobody can take or swap the bot's gear
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    try { as.addEquipmentLock(slot, ArmorStand.LockType.REMOVING_OR_CHANGING); }
                    catch (IllegalArgumentException ignored) {} // slot not lockable
                }
            });
        } catch (RuntimeException e) {
            bot = null; // cosmetic - never let it break a build
        }
    }

    private void moveBot(Block b) {
        if (bot == null || !bot.isValid()) return;
        // The bot stands 1.6 blocks east of the block and one up. Yaw 90 faces west, back toward
        // the block just placed.
        Location to = b.getLocation().add(1.6, 1.0, 0.5);
        to.setYaw(90f);
        bot.teleport(to);
    }

    private void removeBot() {
        if (bot != null) bot.remove();
        bot = null;
        // Also removes every armor stand tagged "mycorebuilder" in every loaded world, not only
        // the one held in bot.
        for (World w : Bukkit.getWorlds())
            for (ArmorStand as : w.getEntitiesByClass(ArmorStand.class))
                if (as.getScoreboardTags().contains("mycorebuilder")) as.remove();
    }

    /**
     * Each placement is four ints, x, y, z and an index into the batch palette. The palette is
     * rebuilt for each batch.
     */
    private void record(int x, int y, int z, String block) {
        Integer pi = batchIndex.get(block);
        if (pi == null) {
            pi = batchPalette.size();
            batchPalette.add(block);
            batchIndex.put(block, pi);
        }
        batch.add(x);
        batch.add(y);
        batch.add(z);
        batch.add(pi);
    }

    private void flush(boolean force) {
        // Without force, an empty batch sends nothing. A forced flush sends the progress counts
        // even with no blocks.
        if (job == null || (batch.isEmpty() && !force)) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "blocks");
        o.addProperty("job", job.id);
        o.addProperty("placed", job.placed);
        o.addProperty("total", job.total);
        JsonArray pal = new JsonArray();
        batchPalette.forEach(pal::add);
        JsonArray b = new JsonArray();
        batch.forEach(b::add);
        o.add("pal", pal);
        o.add("b", b);
        if (bot != null && bot.isValid())
            o.add("bot", xyz(bot.getLocation().getBlockX(), bot.getLocation().getBlockY(), bot.getLocation().getBlockZ()));
        // Cleared after being copied into the JSON, so the next batch starts its palette at index
        // 0.
        batch.clear();
        batchPalette.clear();
        batchIndex.clear();
        post(o);
    }

    /**
     * The surface around the build site - the build's bounding rect padded by a
     * margin, clamped per side - as a top map: the surface block's key per column
     * (indexed into a palette) plus the highest non-air Y per column, in world
     * coordinates.
     */
    private JsonObject terrain(Job j) {
        JsonObject t = new JsonObject();
        // A job whose ops all named unknown blocks has no bounds, so an empty object is sent.
        if (j.ops.isEmpty() && !j.grid) return t; // no bounds to center a map on
        int x0 = j.minX - TERRAIN_MARGIN, x1 = j.maxX + TERRAIN_MARGIN;
        int z0 = j.minZ - TERRAIN_MARGIN, z1 = j.maxZ + TERRAIN_MARGIN;
        // Example: a build 100 wide gives a 116-wide rect. It is recentred on c and cut to 96,
        // with x0 = c - 48 and x1 = c + 47.
        if (x1 - x0 + 1 > TERRAIN_MAX) { // keep the build's center, crop the margin
            int c = (x0 + x1) / 2; x0 = c - TERRAIN_MAX / 2; x1 = x0 + TERRAIN_MAX - 1;
        }
        if (z1 - z0 + 1 > TERRAIN_MAX) {
            int c = (z0 + z1) / 2; z0 = c - TERRAIN_MAX / 2; z1 = z0 + TERRAIN_MAX - 1;
        }
        JsonArray h = new JsonArray(), ty = new JsonArray(), pal = new JsonArray();
        Map<String, Integer> idx = new HashMap<>();
        for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
            // Called from startNextJob before the first placement, so the map shows the ground as
            // it was. Columns run x fastest, then z, matching "h" and "t".
            int y = j.world.getHighestBlockYAt(x, z); // sampled before the build places anything
            String key = j.world.getBlockAt(x, y, z).getType().getKey().toString();
            Integer i = idx.get(key);
            if (i == null) { i = idx.size(); idx.put(key, i); pal.add(key); }
            h.add(y); ty.add(i);
        }
        t.addProperty("x0", x0); t.addProperty("z0", z0);
        t.addProperty("w", x1 - x0 + 1); t.addProperty("l", z1 - z0 + 1);
        t.add("h", h); t.add("t", ty); t.add("pal", pal);
        return t;
    }

    private void hello() {
        World w = Bukkit.getWorlds().get(0);
        Location sp = w.getSpawnLocation();
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        o.addProperty("seed", String.valueOf(w.getSeed())); // string: a long may not fit a double
        o.addProperty("world", w.getName());
        // The y is the ground plus one, the same as a job's default origin.
        o.add("spawn", xyz(sp.getBlockX(), groundY(w, sp.getBlockX(), sp.getBlockZ()) + 1, sp.getBlockZ()));
        o.addProperty("version", Bukkit.getBukkitVersion());
        try {
            o.addProperty("dataVersion", Bukkit.getUnsafe().getDataVersion());
        } catch (Throwable ignored) {}
        o.addProperty("plugin", getPluginMeta().getVersion());
        post(o);
        // then the block, entity and command catalogs, each once per version
        Bukkit.getScheduler().runTaskLater(this, this::sendBlockCatalog, 60L);
        Bukkit.getScheduler().runTaskLater(this, this::sendEntityCatalog, 100L);
        Bukkit.getScheduler().runTaskLater(this, this::sendCommandCatalog, 140L);
    }

    /** Has this catalog already been posted for this MC version + plugin build? */
    private boolean sentOnce(String what) {
        String version = Bukkit.getMinecraftVersion();
        Path marker = getDataFolder().toPath().resolve(what + "-sent-" + version.replaceAll("[^0-9A-Za-z._-]", "")
                + "-" + getPluginMeta().getVersion());
        // The marker is written on the first call with an endpoint and token set, before the
        // catalog is built or posted. Later calls skip the catalog whether or not that post
        // arrived. Without them nothing could be posted, so the catalog waits for a start that
        // has them.
        if (Files.exists(marker)) return true;
        if (!studioConnected()) return true;
        try { Files.writeString(marker, "sent"); } catch (IOException ignored) {}
        return false;
    }

    /**
     * One catalog entry per entity type (Studio's entity list), enumerated live
     * from the running server. The kind buckets (hostile/passive/...) are derived
     * from the entity CLASS, not hand-maintained lists, so new mobs sort
     * themselves. Sent once per MC version + plugin build.
     */
    private void sendEntityCatalog() {
        if (sentOnce("entities")) return;
        JsonArray list = new JsonArray();
        for (EntityType t : EntityType.values()) {
            if (t == EntityType.UNKNOWN) continue;
            JsonObject e = new JsonObject();
            try { e.addProperty("id", t.getKey().toString()); } catch (Throwable x) { continue; }
            Class<?> c = t.getEntityClass();
            e.addProperty("alive", t.isAlive());
            e.addProperty("spawnable", t.isSpawnable());
            String kind = "other";
            if (c != null) {
                // The first match wins, so a type that is both Enemy and Boss lands in "hostile".
                // Mob is checked last, so only mobs not matched above get "mob".
                if (Enemy.class.isAssignableFrom(c)) kind = "hostile";
                else if (Boss.class.isAssignableFrom(c)) kind = "boss";
                else if (Animals.class.isAssignableFrom(c) || WaterMob.class.isAssignableFrom(c)
                        || Ambient.class.isAssignableFrom(c)) kind = "passive";
                else if (Golem.class.isAssignableFrom(c)) kind = "golem";
                else if (AbstractVillager.class.isAssignableFrom(c)) kind = "villager";
                else if (Projectile.class.isAssignableFrom(c)) kind = "projectile";
                else if (Vehicle.class.isAssignableFrom(c)) kind = "vehicle";
                else if (Mob.class.isAssignableFrom(c)) kind = "mob";
            }
            e.addProperty("kind", kind);
            // entities with a matching spawn egg item
            Material egg = Material.matchMaterial(t.getKey().getKey() + "_spawn_egg");
            if (egg != null) e.addProperty("egg", egg.getKey().toString());
            list.add(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "entities");
        o.addProperty("version", Bukkit.getMinecraftVersion());
        o.add("entities", list);
        post(o);
        getLogger().info("Sent the entity list (" + list.size() + ") to Studio");
    }

    /**
     * Every registered namespaced command (Studio's command list), enumerated live
     * from the command map with usage, description, permission and aliases. Sent
     * once per MC version + plugin build; capped at 3000 entries.
     */
    private void sendCommandCatalog() {
        if (sentOnce("commands")) return;
        JsonArray list = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, Command> en : Bukkit.getCommandMap().getKnownCommands().entrySet()) {
            String key = en.getKey();
            Command c = en.getValue();
            // Only keys with a colon are kept, so each command appears once.
            if (!key.contains(":")) continue; // the ns:cmd registry entries only - the bare aliases are dupes
            String ns = key.substring(0, key.indexOf(':'));
            if (!seen.add(key)) continue;
            JsonObject j = new JsonObject();
            j.addProperty("ns", ns);
            j.addProperty("name", c.getName());
            try { j.addProperty("usage", String.valueOf(c.getUsage()).replace("<command>", c.getName())); } catch (Throwable ig) {}
            try { j.addProperty("description", String.valueOf(c.getDescription())); } catch (Throwable ig) {}
            try { if (c.getPermission() != null) j.addProperty("permission", c.getPermission()); } catch (Throwable ig) {}
            JsonArray al = new JsonArray();
            for (String a : c.getAliases()) al.add(a);
            j.add("aliases", al);
            list.add(j);
            // Stops at 3000 entries.
            if (list.size() >= 3000) break;
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "commands");
        o.addProperty("version", Bukkit.getMinecraftVersion());
        o.add("commands", list);
        post(o);
        getLogger().info("Sent the command list (" + list.size() + ") to Studio");
    }

    /**
     * Catalog the running server's blocks - authoritative, straight from Bukkit -
     * and post it to Studio. Sent once per Minecraft version + plugin build: a
     * marker file in the plugin folder remembers not to resend. A copy lands in
     * our folder too (blocks-<mc>.json).
     */
    private void sendBlockCatalog() {
        String version = Bukkit.getMinecraftVersion();
        Path marker = getDataFolder().toPath()
                .resolve("catalog-sent-" + version.replaceAll("[^0-9A-Za-z._-]", "") + "-" + getPluginMeta().getVersion());
        if (Files.exists(marker)) return; // already sent for this version + build

        JsonArray list = new JsonArray();
        for (Material m : Material.values()) {
            // Legacy materials and materials that aren't blocks are left out.
            if (m.isLegacy() || !m.isBlock()) continue;
            JsonObject b = new JsonObject();
            b.addProperty("id", m.getKey().toString());
            try {
                BlockData d = m.createBlockData();
                b.addProperty("state", d.getAsString());
                try { b.addProperty("light", d.getLightEmission()); } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
            b.addProperty("solid", m.isSolid());
            b.addProperty("air", m.isAir());
            b.addProperty("gravity", m.hasGravity());
            b.addProperty("flammable", m.isFlammable());
            b.addProperty("burnable", m.isBurnable());
            b.addProperty("occluding", m.isOccluding());
            b.addProperty("interactable", m.isInteractable());
            b.addProperty("item", m.isItem());
            b.addProperty("hardness", m.getHardness());
            b.addProperty("blast", m.getBlastResistance());
            b.addProperty("slip", m.getSlipperiness());
            list.add(b);
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", "catalog");
        o.addProperty("version", version);
        o.add("blocks", list);

        try { Files.writeString(getDataFolder().toPath().resolve("blocks-" + version + ".json"), o.toString(), StandardCharsets.UTF_8); }
        catch (IOException ignored) {}
        // Without an endpoint and token nothing is posted, so no marker is written either.
        if (!studioConnected()) return;
        post(o);
        // The marker is written once the post is queued, not once it is delivered.
        try { Files.writeString(marker, "sent"); } catch (IOException ignored) {}
        getLogger().info("Sent the block list for " + version + " (" + list.size() + " blocks) to Studio");
    }

    // Bounded: posts leave via the sender thread. Only the live block trace is
    // droppable at the bound - job-state events (start/done/catalogs) always go,
    // so a result the panel is waiting on never vanishes from the queue.
    private final AtomicInteger backlog = new AtomicInteger();

    private void post(JsonObject body) {
        // Nothing is sent without both endpoint and token, or after shutdown.
        if (endpoint.isEmpty() || token.isEmpty() || sender.isShutdown()) return;
        boolean liveOnly = body.has("type") && "blocks".equals(body.get("type").getAsString());
        // Only "blocks" events are dropped, once more than 50 posts are waiting. Every other type
        // is queued whatever the backlog.
        if (liveOnly && backlog.get() > 50) return; // live trace only - state events always queue
        String json = body.toString();
        // Counted before queueing and released in finally whether the post succeeds or not, so the
        // count tracks posts not yet finished.
        backlog.incrementAndGet();
        sender.execute(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + token)
                        .header("User-Agent", "MyCoreTools")
                        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                        .build();
                HttpResponse<Void> res = http.send(req, HttpResponse.BodyHandlers.discarding());
                // HTTP errors and an unreachable endpoint are logged at fine level only, and the
                // post is not retried.
                if (res.statusCode() >= 400) getLogger().fine("Studio answered " + res.statusCode());
            } catch (Exception e) {
                getLogger().fine("Studio not reachable: " + e.getMessage());
            } finally {
                backlog.decrementAndGet();
            }
        });
    }

    private void writeDone(String id, JsonObject r) {
        // One file per id, overwritten if it already exists.
        try { Files.writeString(doneDir.resolve(id + ".json"), r.toString(), StandardCharsets.UTF_8); }
        catch (IOException ignored) {}
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // the tools handle their own subcommands first
        if (tools != null && tools.command(sender, args)) return true;
        if (!sender.hasPermission("mycoretools.admin")) {
            sender.sendMessage("MyCoreTools: you don't have permission for that.");
            return true;
        }
        // No argument, or anything other than "cancel", shows the status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        if (sub.equals("cancel")) {
            if (job == null) {
                sender.sendMessage("MyCoreTools: nothing is being built.");
                return true;
            }
            // Cancel goes through the same finish path, so it is reported, and its file deleted,
            // like a completed build.
            finish("cancelled");
            sender.sendMessage("MyCoreTools: build cancelled.");
            return true;
        }
        if (job == null) sender.sendMessage("MyCoreTools: idle.");
        else sender.sendMessage("MyCoreTools: building " + job.id + " - "
                + job.placed + " placed of up to " + job.total + " at " + fmt(job.origin));
        return true;
    }

    private static JsonArray xyz(int x, int y, int z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }

    private static String fmt(Location l) {
        return l.getWorld().getName() + " " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
