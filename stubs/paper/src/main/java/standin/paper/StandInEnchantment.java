/* Part of the Paper stand-in: the vanilla enchantments, by key, for Registry.ENCHANTMENT. */
package standin.paper;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public record StandInEnchantment(NamespacedKey getKey) implements Enchantment {
    private static final Map<NamespacedKey, Enchantment> ALL = new LinkedHashMap<>();

    static {
        for (String k : ("protection fire_protection feather_falling blast_protection projectile_protection respiration"
                + " aqua_affinity thorns depth_strider frost_walker binding_curse soul_speed swift_sneak sharpness smite"
                + " bane_of_arthropods knockback fire_aspect looting sweeping_edge efficiency silk_touch unbreaking fortune"
                + " power punch flame infinity luck_of_the_sea lure loyalty impaling riptide channeling multishot"
                + " quick_charge piercing mending vanishing_curse density breach wind_burst").split(" "))
            ALL.put(NamespacedKey.minecraft(k), new StandInEnchantment(NamespacedKey.minecraft(k)));
    }

    public static Enchantment byKey(NamespacedKey key) {
        return ALL.get(key);
    }
}
