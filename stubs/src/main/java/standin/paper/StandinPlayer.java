// Stand-in for Paper's player: a player on the stand-in console with an inventory, the block they look at, and the
// plugin channels their client listens to. Public, like Paper's own player class, for addChannel.
package standin.paper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public final class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private final boolean op;
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final ItemStack[] slots = new ItemStack[36];
    volatile boolean online = true;
    Block target;

    StandinPlayer(StandinServer server, String name, boolean op, Location at) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), at);
        this.name = name;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    /**
     * Only the permission's declared default, weighed against the op flag, decides here; Paper
     * also counts permissions granted through attachments and parent permissions.
     */
    @Override public boolean hasPermission(String permission) {
        return server.plugins.permissionDefault(permission.toLowerCase(Locale.ROOT), op);
    }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(StandinServer.plain(message)); }

    /**
     * No ray is traced in this stub: the block set by the look console line is returned if its
     * centre lies within maxDistance of the player's feet, whereas Paper traces from the eyes
     * along the view.
     */
    @Override public Block getTargetBlockExact(int maxDistance) {
        if (target == null) return null;
        Location l = getLocation();
        double dx = target.getX() + 0.5 - l.getX(), dy = target.getY() + 0.5 - l.getY(), dz = target.getZ() + 0.5 - l.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? target : null;
    }

    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.plugins.isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Plugin " + source.getName() + " isn't registered to send on " + channel);
        if (channels.contains(channel)) server.print("[" + name + " <- " + channel + "] " + new String(message, StandardCharsets.UTF_8));
    }

    @Override public Set<String> getListeningPluginChannels() { return Set.copyOf(channels); }

    /** The client now listens on this channel (as the player's client registering it would). */
    public void addChannel(String channel) { channels.add(channel); }

    @Override public PlayerInventory getInventory() {
        return new PlayerInventory() {
            @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
                HashMap<Integer, ItemStack> left = new HashMap<>();
                for (int i = 0; i < items.length; i++) {
                    int free = 0;
                    while (free < slots.length && slots[free] != null) free++;
                    if (free < slots.length) slots[free] = items[i].clone(); else left.put(i, items[i]);
                }
                return left;
            }
            @Override public ItemStack getItemInMainHand() { return slots[0]; }
        };
    }
}
