// Stand-in for Paper's item meta: an item's display name, lore and persistent data (and a leather item's colour).
package standin.paper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

class StandinItemMeta implements ItemMeta, PersistentDataContainer {
    private Component displayName;
    private List<Component> lore;
    private Map<NamespacedKey, Object> data = new HashMap<>();

    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { this.displayName = name; }
    @Override public List<Component> lore() { return lore; }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return this; }

    /**
     * The value is stored exactly as given, without passing it through the type's toPrimitive and
     * later fromPrimitive as Paper does, so a custom type's conversions never run in this stub.
     */
    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("value is not a " + type.getComplexType());
        data.put(key, value);
    }
    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(data.get(key));
    }
    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = data.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    @Override public StandinItemMeta clone() {
        try {
            StandinItemMeta m = (StandinItemMeta) super.clone();
            m.data = new HashMap<>(data);
            return m;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    static final class Leather extends StandinItemMeta implements LeatherArmorMeta {
        private Color color;
        @Override public Color getColor() { return color; }
        @Override public void setColor(Color color) { this.color = color; }
        @Override public Leather clone() { return (Leather) super.clone(); }
    }
}
