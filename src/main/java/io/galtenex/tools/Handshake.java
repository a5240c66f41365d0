package io.galtenex.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** The mod<->plugin contract. The mod sends a hello (its version, protocol, loader and
 *  game version); we check it against this plugin's protocol, the licence and the
 *  player's permission, and answer with the verdict plus the minimum mod version. */
final class Handshake implements PluginMessageListener, Listener {
    static final String CHANNEL = "mycoretools:hello";
    /** Editor protocol version this plugin speaks. */
    static final int PROTOCOL = 1;
    /** Oldest mod version accepted. */
    static final String MIN_MOD = "1.0.0";

    private final MyCoreTools plugin;
    private final Tools tools;
    /** uuid -> accepted mod version; only a passed handshake grants editor access. Cleared on quit. */
    private final Map<UUID, String> ok = new ConcurrentHashMap<>();

    Handshake(MyCoreTools plugin, Tools tools) {
        this.plugin = plugin; this.tools = tools;
    }

    void register() {
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Did this player pass the handshake? Access is refused until they do. */
    boolean passed(Player p) { return ok.containsKey(p.getUniqueId()); }
    /** The accepted mod version for a player, or null. */
    String modOf(Player p) { return ok.get(p.getUniqueId()); }
    /** Number of players that passed the handshake. */
    int players() { return ok.size(); }

    /** Numeric version compare: negative/0/positive like Comparable. */
    static int cmp(String a, String b) {
        // Parts split on dots and hyphens; the shorter version pads with 0. "1.0" equals "1.0.0",
        // and "1.2.0-beta" equals "1.2.0" because "beta" reads as 0.
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
            if (u != v) return Integer.compare(u, v);
        }
        return 0;
    }

    /** Digits-only parse so tails like "alpha" compare as 0 instead of failing. */
    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player p, byte[] msg) {
        if (!CHANNEL.equals(channel)) return;
        JsonObject in;
        try { in = JsonParser.parseString(new String(msg, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (Exception e) { return; }
        // A hello without mod or protocol reads as "0" / 0, which is refused as too old.
        String mod = in.has("mod") ? in.get("mod").getAsString() : "0";
        int proto = in.has("protocol") ? in.get("protocol").getAsInt() : 0;

        // ---- the verdict ----
        JsonObject out = new JsonObject();
        out.addProperty("plugin", plugin.getPluginMeta().getVersion());
        out.addProperty("protocol", PROTOCOL);
        out.addProperty("minMod", MIN_MOD);
        out.addProperty("licensed", tools.licensed());
        out.addProperty("why", tools.licenceNote());
        out.addProperty("canUse", p.hasPermission("mycoretools.use"));
        String problem = null;
        // Checks run in order (licence, too-old mod, newer protocol, permission), and only the
        // first failure is reported.
        if (!tools.licensed()) problem = "This server's MyCoreTools isn't licensed (" + tools.licenceNote()
                + "). Free on every ExampleHost server; others need a licence at tools.example/editor.";
        else if (proto < PROTOCOL || cmp(mod, MIN_MOD) < 0)
            problem = "Your MyCoreTools mod (" + mod + ") is too old for this server (MyCoreTools "
                    + plugin.getPluginMeta().getVersion() + "): update it to " + MIN_MOD
                    + " or newer (ExampleLauncher does it for you).";
        else if (proto > PROTOCOL) problem = "This server's MyCoreTools (" + plugin.getPluginMeta().getVersion()
                + ") is older than your mod: ask the server owner to update MyCoreTools (tools.example/editor).";
        else if (!p.hasPermission("mycoretools.use")) problem = "You don't have permission to use MyCoreTools on this server (mycoretools.use).";
        out.addProperty("ok", problem == null);
        out.addProperty("message", problem == null ? "MyCoreTools editor ready." : problem);
        // Record or clear the verdict before the reply.
        if (problem == null) ok.put(p.getUniqueId(), mod); else ok.remove(p.getUniqueId());

        // Make sure the editor channels are registered for this player.
        if (!p.getListeningPluginChannels().contains(CHANNEL)) {
            try {
                // Reflective, so a server without addChannel only logs a warning.
                p.getClass().getMethod("addChannel", String.class).invoke(p, CHANNEL);
                p.getClass().getMethod("addChannel", String.class).invoke(p, EditChannel.CHANNEL);
                p.getClass().getMethod("addChannel", String.class).invoke(p, EditChannel.DATA);
            } catch (ReflectiveOperationException e) {
                plugin.getLogger().warning("Couldn't register the editor channel for " + p.getName() + ": " + e);
            }
        }
        // The verdict is sent even on refusal so the mod can show the message.
        p.sendPluginMessage(plugin, CHANNEL, out.toString().getBytes(StandardCharsets.UTF_8));
        plugin.getLogger().info("Editor mod handshake: " + p.getName() + " mod " + mod + " (protocol " + proto + ", "
                + (in.has("loader") ? in.get("loader").getAsString() : "?") + " "
                + (in.has("mc") ? in.get("mc").getAsString() : "?") + ") -> "
                + (problem == null ? "ok" : "refused: " + problem));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { ok.remove(e.getPlayer().getUniqueId()); }
}
