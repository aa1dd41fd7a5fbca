/* Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: a player uses or hits something. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    /**
     * A plain flag, while Bukkit reads the interacted-block result.
     */
    private boolean cancelled;

    public PlayerInteractEvent(Player who) {
        super(who);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
