/* Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 storage slots (0-8 hotbar), boots/leggings/chestplate/helmet at 36-39, offhand at 40. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getHelmet();

    void setHelmet(ItemStack helmet);

    ItemStack getChestplate();

    void setChestplate(ItemStack chestplate);

    ItemStack getLeggings();

    void setLeggings(ItemStack leggings);

    ItemStack getBoots();

    void setBoots(ItemStack boots);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
