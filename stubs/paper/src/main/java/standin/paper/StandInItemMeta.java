/* Stand-in for Paper's item meta: plain fields; every meta is Damageable, as on Paper. */
package standin.paper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;

public final class StandInItemMeta implements Damageable, Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int damage;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored, so any level is stored, unlike Paper, which refuses a
        // level outside the enchantment's range unless that flag is set and then returns false.
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta m = (StandInItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && damage == m.damage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, damage);
    }

    @Override
    public String toString() {
        return (displayName == null ? "" : " \"" + Text.plain(displayName) + "\"") + (enchants.isEmpty() ? "" : " " + enchants.values().size() + " enchants")
                + (damage == 0 ? "" : " damage " + damage);
    }
}
