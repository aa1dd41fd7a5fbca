/* Stand-in for Paper's org.bukkit.Registry: things looked up by key (here only enchantments). */
package org.bukkit;

import org.bukkit.enchantments.Enchantment;
import standin.paper.StandInEnchantment;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = StandInEnchantment::byKey;

    T get(NamespacedKey key);
}
