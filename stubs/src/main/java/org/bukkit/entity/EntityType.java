// Stand-in for the Paper API (org.bukkit.entity.EntityType): a few entity types, one for each kind MyCoreTools sorts them into.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    ARMOR_STAND(ArmorStand.class, true),
    PLAYER(Player.class, false),
    /**
     * PIG gives Animals.class here and ZOMBIE gives Enemy.class, where Paper gives the specific
     * Pig and Zombie interfaces.
     */
    PIG(Animals.class, true),
    SQUID(WaterMob.class, true),
    BAT(Ambient.class, true),
    ZOMBIE(Enemy.class, true),
    ENDER_DRAGON(Boss.class, true),
    IRON_GOLEM(Golem.class, true),
    VILLAGER(AbstractVillager.class, true),
    ALLAY(Mob.class, true),
    ARROW(Projectile.class, true),
    MINECART(Vehicle.class, true),
    UNKNOWN(null, false);

    private final Class<? extends Entity> clazz;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> clazz, boolean spawnable) { this.clazz = clazz; this.spawnable = spawnable; }

    @Override public NamespacedKey getKey() {
        if (this == UNKNOWN) throw new IllegalArgumentException("EntityType.UNKNOWN has no key");
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
    public Class<? extends Entity> getEntityClass() { return clazz; }
    public boolean isAlive() { return clazz != null && LivingEntity.class.isAssignableFrom(clazz); }
    public boolean isSpawnable() { return spawnable; }
}
