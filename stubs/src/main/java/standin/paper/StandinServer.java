// Stand-in for a Paper server: loads the plugins in plugins/*.jar, keeps one flat world in memory, runs 20 ticks a
// second on its main thread and reads console lines from standard input. Not a Minecraft server: just enough host
// for MyCoreTools to run as it would on Paper.
package standin.paper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

@SuppressWarnings("deprecation")
public final class StandinServer implements Server, UnsafeValues, ItemFactory {
    static final String USAGE = String.join("\n",
            "Console lines:",
            "  mct <args...>                    the console runs /mct <args...>",
            "  join <player> [op]               a player joins at spawn; op grants every permission",
            "  quit <player>                    the player leaves",
            "  <player> /<command> <args...>    the player types a command",
            "  <player> tab /<command> <args>   the completions the player's client would show",
            "  <player> look <x> <y> <z>        the player looks at that block",
            "  <player> tp <x> <y> <z> [north|east|south|west]",
            "  <player> click left|right <x> <y> <z>   clicks that block with the item in hand",
            "  <player> send <channel> <json>   the player's client sends a plugin message",
            "  block <x> <y> <z>                prints the block state there",
            "  stop                             disables the plugins and exits");

    private final Path root;
    private final Consumer<String> out;
    private final Logger logger = Logger.getAnonymousLogger();
    final StandinWorld world = new StandinWorld(this);
    final StandinScheduler scheduler = new StandinScheduler(this);
    final StandinPlugins plugins = new StandinPlugins(this);
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final LinkedBlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean running = true;
    private volatile long tick;
    private volatile double averageTickMs;

    /** A server whose folder is root (plugins in root/plugins) and whose console output goes to out. */
    public StandinServer(Path root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                print("[" + r.getLevel() + "] " + r.getMessage() + (r.getThrown() != null ? ": " + r.getThrown() : ""));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public static void main(String[] args) {
        StandinServer server = new StandinServer(Path.of(args.length > 0 ? args[0] : "."), System.out::println);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.submit(line).join();
            } catch (Exception ignored) {}
            server.submit("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /** Starts the server on this thread and ticks until stopped. */
    public void run() {
        Thread.currentThread().setName("Server thread");
        Bukkit.setServer(this);
        logger.info("Starting the Paper stand-in (" + getMinecraftVersion() + ") in " + root.toAbsolutePath().normalize());
        plugins.loadAll(root.resolve("plugins").toFile());
        plugins.enableAll();
        logger.info("Done: type a console line, or 'help'");
        ready.complete(null);
        while (running) {
            long start = System.nanoTime();
            tick++;
            for (Runnable r; (r = inbox.poll()) != null; ) r.run();
            scheduler.tick(tick);
            long took = System.nanoTime() - start;
            averageTickMs = averageTickMs * 0.95 + took / 1e6 * 0.05;
            long sleep = 50_000_000L - (System.nanoTime() - start);
            if (sleep > 0) try { Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000)); } catch (InterruptedException e) { break; }
        }
        plugins.disableAll();
        scheduler.shutdown();
        logger.info("Stopped");
        stopped.complete(null);
    }

    /** Completes once the plugins are enabled. */
    public CompletableFuture<Void> ready() { return ready; }
    /** Completes once the server has stopped. */
    public CompletableFuture<Void> stopped() { return stopped; }

    /** Runs a console line on the main thread at the next tick; completes when it ran. */
    public CompletableFuture<Void> submit(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        if (!running) { done.complete(null); return done; }
        inbox.add(() -> {
            try { handle(line.trim()); }
            catch (RuntimeException e) { logger.log(Level.WARNING, "Console line '" + line + "' failed", e); }
            done.complete(null);
        });
        return done;
    }

    public long currentTick() { return tick; }

    void print(String line) {
        synchronized (out) { out.accept(line); }
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private void handle(String line) {
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stop" -> running = false;
            case "help" -> print(USAGE);
            case "mct" -> plugins.dispatch(console, line);
            case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> quit(w[1]);
            case "block" -> print("[block " + w[1] + " " + w[2] + " " + w[3] + "] "
                    + world.getBlockAt(num(w[1]), num(w[2]), num(w[3])).getBlockData().getAsString());
            default -> {
                StandinPlayer p = players.get(w[0].toLowerCase(Locale.ROOT));
                if (p == null || w.length < 2) { print("No player '" + w[0] + "' online, and no such console line. Type 'help'."); return; }
                player(p, w, line.substring(w[0].length()).trim());
            }
        }
    }

    private void player(StandinPlayer p, String[] w, String rest) {
        if (w[1].startsWith("/")) { plugins.dispatch(p, rest.substring(1)); return; }
        switch (w[1]) {
            case "look" -> p.target = world.getBlockAt(num(w[2]), num(w[3]), num(w[4]));
            case "tp" -> {
                float yaw = w.length > 5 ? switch (w[5].toLowerCase(Locale.ROOT)) {
                    case "west" -> 90f; case "north" -> 180f; case "east" -> 270f; default -> 0f; } : p.getLocation().getYaw();
                p.teleport(new Location(world, num(w[2]) + 0.5, num(w[3]), num(w[4]) + 0.5, yaw, 0f));
            }
            // The clicked face is always UP in this stub, whereas Paper reports the face the
            // player actually hit.
            case "click" -> plugins.callEvent(new PlayerInteractEvent(p,
                    w[2].equalsIgnoreCase("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                    p.getInventory().getItemInMainHand(), world.getBlockAt(num(w[3]), num(w[4]), num(w[5])),
                    BlockFace.UP, EquipmentSlot.HAND));
            case "send" -> {
                String json = rest.substring(rest.indexOf(w[2]) + w[2].length()).trim();
                plugins.dispatchIncomingMessage(p, w[2], json.getBytes(StandardCharsets.UTF_8));
            }
            case "tab" -> {
                String typed = rest.substring(3).trim();
                print("[tab " + p.getName() + "] " + String.join(", ",
                        plugins.tabComplete(p, typed.startsWith("/") ? typed.substring(1) : typed)));
            }
            default -> print("Unknown player line '" + w[1] + "'. Type 'help'.");
        }
    }

    private void join(String name, boolean op) {
        // No join event is called when this stub adds a player, unlike Paper, which calls
        // PlayerJoinEvent.
        StandinPlayer p = new StandinPlayer(this, name, op, world.getSpawnLocation().add(0.5, 0, 0.5));
        players.put(name.toLowerCase(Locale.ROOT), p);
        logger.info(name + " joined the game" + (op ? " (op)" : ""));
    }

    private void quit(String name) {
        StandinPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) { print("No player '" + name + "' online."); return; }
        plugins.callEvent(new PlayerQuitEvent(p, name + " left the game"));
        players.remove(name.toLowerCase(Locale.ROOT));
        p.online = false;
        logger.info(name + " left the game");
    }

    private static int num(String s) { return Integer.parseInt(s); }

    // ---- Server ----
    @Override public String getName() { return "Paper stand-in"; }
    @Override public String getBukkitVersion() { return getMinecraftVersion() + "-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public int getDataVersion() { return 4189; }
    @Override public UnsafeValues getUnsafe() { return this; }
    @Override public Logger getLogger() { return logger; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Messenger getMessenger() { return plugins; }
    @Override public CommandMap getCommandMap() { return plugins; }
    @Override public ItemFactory getItemFactory() { return this; }
    @Override public double getAverageTickTime() { return averageTickMs; }
    @Override public BlockData createBlockData(Material material) { return StandinBlockData.create(material); }
    @Override public BlockData createBlockData(String data) { return StandinBlockData.parse(data); }

    @Override public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        // Every non-air material except the LEATHER_ ones gets plain item meta in this stub,
        // whereas Paper gives type-specific meta, for example to books and potions.
        return material.name().startsWith("LEATHER_") ? new StandinItemMeta.Leather() : new StandinItemMeta();
    }


    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print("[to console] " + message); }
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
    }

    static String coords(Location l) { return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ(); }
}
