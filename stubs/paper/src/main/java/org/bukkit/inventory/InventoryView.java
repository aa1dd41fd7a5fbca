/* Stand-in for Paper's org.bukkit.inventory.InventoryView: an inventory a player has open. */
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
