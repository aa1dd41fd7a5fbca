/* Stand-in for Paper's org.bukkit.entity.Player: an online player. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * Lacks most Paper Player methods, such as getLevel.
 */
public interface Player extends Entity, OfflinePlayer {
    void kick(Component message);

    PlayerInventory getInventory();

    Inventory getEnderChest();

    InventoryView openInventory(Inventory inventory);

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
