/* Stand-in for Paper's org.bukkit.inventory.meta.Damageable: item meta with damage taken. */
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
