/* Stand-in for Geyser's PlayerEntity: a player as one Bedrock client knows it; its name tag is the player's name. */
package org.geysermc.geyser.entity.type.player;

import org.bukkit.entity.Player;
import org.geysermc.geyser.entity.type.Entity;

public class PlayerEntity extends Entity {
    private final Player player;

    public PlayerEntity(long geyserId, Player player) {
        super(geyserId, player.getName());
        this.player = player;
    }

    /** Valid while the player it shows is online. */
    @Override
    public boolean isValid() {
        return player.isOnline();
    }
}
