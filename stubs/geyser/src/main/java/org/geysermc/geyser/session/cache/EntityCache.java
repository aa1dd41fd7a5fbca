/* Stand-in for Geyser's EntityCache: the player entities one Bedrock client knows, each with a runtime id of that session. */
package org.geysermc.geyser.session.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.geyser.entity.type.player.PlayerEntity;
import org.geysermc.geyser.session.GeyserSession;

public class EntityCache {
    private record Known(Player player, PlayerEntity entity) {
    }

    private final GeyserSession session;
    private final Map<UUID, Known> players = new ConcurrentHashMap<>();
    // 1 is the session's own player
    private final AtomicLong nextId = new AtomicLong(2);

    public EntityCache(GeyserSession session) {
        this.session = session;
    }

    /** The entity of an online player (a new entity and id once they rejoined), or null. */
    public PlayerEntity getPlayerEntity(UUID uuid) {
        if (uuid.equals(session.player().getUniqueId())) return session.getPlayerEntity();
        Player p = Bukkit.getPlayer(uuid);
        if (p == null) {
            players.remove(uuid);
            return null;
        }
        return players.compute(uuid, (k, known) -> known != null && known.player() == p
                ? known : new Known(p, new PlayerEntity(nextId.getAndIncrement(), p))).entity();
    }
}
