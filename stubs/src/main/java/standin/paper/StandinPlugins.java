// Stand-in for Paper's plugin manager, command map and messenger: loads and enables the plugins, keeps their
// commands, event handlers and plugin channels, and hands each command, event and message to them.
package standin.paper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

final class StandinPlugins implements PluginManager, CommandMap, Messenger {
    private final StandinServer server;
    private final JavaPluginLoader loader;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Command> known = new LinkedHashMap<>();
    private final Map<String, PermissionDefault> permissions = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<PluginMessageListenerRegistration>> incoming = new ConcurrentHashMap<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) {}

    StandinPlugins(StandinServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    void loadAll(File dir) {
        File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                Plugin p = loader.loadPlugin(jar);
                plugins.add(p);
                p.getDescription().getCommands().forEach((name, opts) -> {
                    PluginCommand c = new PluginCommand(name, p);
                    c.setDescription(str(opts.get("description")));
                    c.setUsage(str(opts.get("usage")));
                    if (opts.get("permission") != null) c.setPermission(str(opts.get("permission")));
                    if (opts.get("aliases") instanceof List<?> a) c.setAliases(a.stream().map(Object::toString).toList());
                    register(p.getName().toLowerCase(Locale.ROOT), c);
                });
                for (Permission perm : p.getDescription().getPermissions()) permissions.put(perm.getName(), perm.getDefault());
                server.getLogger().info("Loaded " + p.getName() + " " + p.getPluginMeta().getVersion() + " from plugins/" + jar.getName());
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", e);
            }
        }
    }

    void enableAll() {
        for (Plugin p : plugins) {
            server.getLogger().info("Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try { loader.enablePlugin(p); }
            catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getName(), e);
                loader.disablePlugin(p);
            }
        }
    }

    void disableAll() {
        List<Plugin> rev = new ArrayList<>(plugins);
        Collections.reverse(rev);
        for (Plugin p : rev) {
            if (!p.isEnabled()) continue;
            server.getLogger().info("Disabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try { loader.disablePlugin(p); }
            catch (Throwable e) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e); }
            server.scheduler.cancelTasks(p);
        }
    }

    /** Whether a player who isn't op holds this permission unless granted (plugin.yml's default). */
    boolean permissionDefault(String name, boolean op) {
        return permissions.getOrDefault(name, Permission.DEFAULT_PERMISSION).getValue(op);
    }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    // ---- PluginManager ----
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Handlers run in registration order, and the annotation's priority and ignoreCancelled,
        // which Paper honours, are ignored; only methods declared on the listener's own class are
        // found, not inherited public ones.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.getAnnotation(EventHandler.class) == null || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0]));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type.isInstance(event) || !h.plugin.isEnabled()) continue;
            try { h.method.invoke(h.listener, event); }
            catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ---- CommandMap ----
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String l : labels) {
            known.putIfAbsent(l.toLowerCase(Locale.ROOT), command);
            known.put(fallbackPrefix + ":" + l.toLowerCase(Locale.ROOT), command);
        }
        // This stub always returns true, while Paper returns false when another command already
        // holds the plain label and this one is reachable only under its prefixed name.
        return true;
    }

    @Override public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }
    @Override public Map<String, Command> getKnownCommands() { return known; }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command c = getCommand(parts[0]);
        if (c == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try { c.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length)); }
        catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1)
            return known.keySet().stream().filter(k -> k.startsWith(parts[0].toLowerCase(Locale.ROOT))).toList();
        Command c = getCommand(parts[0]);
        return c == null ? List.of() : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- Messenger ----
    private static void validate(String channel) {
        if (channel == null || !channel.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || channel.length() > 64)
            throw new IllegalArgumentException("Invalid channel name " + channel);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        validate(channel);
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(r);
        return r;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        validate(channel);
        outgoing.add(plugin.getName() + "|" + channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + "|" + channel);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming.getOrDefault(channel, List.of())) {
            try { r.getListener().onPluginMessageReceived(channel, source, message); }
            catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass the message on " + channel + " to " + r.getPlugin().getName(), e);
            }
        }
    }
}
