// Stand-in for Paper's entities: position, facing, name, tags and equipment of a living entity in the stand-in world.
package standin.paper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

abstract class StandinEntity implements LivingEntity {
    final StandinServer server;
    private final UUID id;
    private Location location;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    boolean valid = true;

    StandinEntity(StandinServer server, UUID id, Location location) {
        this.server = server; this.id = id; this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    @Override public boolean isValid() { return valid; }
    @Override public void remove() { valid = false; }
    @Override public Set<String> getScoreboardTags() { return tags; }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { this.customName = name; }
    /**
     * These four setters ignore their argument in this stub, while Paper's entity applies it to
     * the name tag's visibility, gravity, invulnerability and persistence.
     */
    @Override public void setCustomNameVisible(boolean flag) {}
    @Override public void setGravity(boolean gravity) {}
    @Override public void setInvulnerable(boolean flag) {}
    @Override public void setPersistent(boolean persistent) {}

    @Override public BlockFace getFacing() {
        float yaw = ((location.getYaw() % 360) + 360) % 360;
        return yaw >= 45 && yaw < 135 ? BlockFace.WEST : yaw >= 135 && yaw < 225 ? BlockFace.NORTH
                : yaw >= 225 && yaw < 315 ? BlockFace.EAST : BlockFace.SOUTH;
    }

    @Override public EntityEquipment getEquipment() {
        return new EntityEquipment() { // nothing renders the gear here, so none is kept
            @Override public void setHelmet(ItemStack i) {}
            @Override public void setChestplate(ItemStack i) {}
            @Override public void setLeggings(ItemStack i) {}
            @Override public void setItemInMainHand(ItemStack i) {}
        };
    }
}
