// Stand-in for Paper's armor stand: an entity in the stand-in world's list until it is removed.
package standin.paper;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.EquipmentSlot;

final class StandinArmorStand extends StandinEntity implements ArmorStand {
    private final StandinWorld world;

    StandinArmorStand(StandinServer server, StandinWorld world, Location at) {
        super(server, UUID.randomUUID(), at);
        this.world = world;
    }

    String describe() { return customName() == null ? "(unnamed)" : "\"" + StandinServer.plain(customName()) + "\""; }

    @Override public void remove() {
        if (!valid) return;
        super.remove();
        world.entities.remove(this);
        server.print("[world] armor stand " + describe() + " is gone");
    }

    /**
     * Always null here, and the three setters below do nothing; Paper traces the view for a block
     * and changes the stand.
     */
    @Override public Block getTargetBlockExact(int maxDistance) { return null; }
    @Override public void setArms(boolean arms) {}
    @Override public void setBasePlate(boolean basePlate) {}
    @Override public void addEquipmentLock(EquipmentSlot slot, LockType lockType) {}
}
