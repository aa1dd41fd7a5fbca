/* Stand-in for Geyser's GeyserSession: one Bedrock player's connection; records every packet sent to the client. */
package org.geysermc.geyser.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Player;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.entity.type.player.PlayerEntity;
import org.geysermc.geyser.session.cache.EntityCache;

public class GeyserSession implements GeyserConnection {
    private final Player player;
    private final PlayerEntity playerEntity;
    private final EntityCache entityCache = new EntityCache(this);
    private final List<BedrockPacket> packets = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<BedrockPacket> onSend;

    /** onSend hears every packet sent (the stand-in prints them when asked). */
    public GeyserSession(Player player, Consumer<BedrockPacket> onSend) {
        this.player = player;
        this.playerEntity = new PlayerEntity(1, player);
        this.onSend = onSend;
    }

    public void sendUpstreamPacket(BedrockPacket packet) {
        packets.add(packet);
        onSend.accept(packet);
    }

    public EntityCache getEntityCache() {
        return entityCache;
    }

    /** The session's own player. */
    public PlayerEntity getPlayerEntity() {
        return playerEntity;
    }

    public Player player() {
        return player;
    }

    /** Every packet sent to this client so far, oldest first. */
    public List<BedrockPacket> packets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }
}
