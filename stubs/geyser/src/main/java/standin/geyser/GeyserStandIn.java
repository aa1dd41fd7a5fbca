/*
 * Stand-in for Geyser's API implementation: a session for every online Bedrock player (as Floodgate knows them),
 * made on first use and again after a rejoin. Also the static handle tests use to read what a session received.
 */
package standin.geyser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.session.GeyserSession;
import standin.paper.StandInServer;

public final class GeyserStandIn implements GeyserApi {
    private static volatile GeyserStandIn current;

    private final StandInServer server;
    private final Map<UUID, GeyserSession> sessions = new ConcurrentHashMap<>();
    private volatile boolean print;

    GeyserStandIn(StandInServer server) {
        this.server = server;
    }

    static void set(GeyserStandIn geyser) {
        current = geyser;
    }

    /** The Geyser of the loaded Geyser-Spigot plugin, or null. */
    public static GeyserStandIn instance() {
        return current;
    }

    /** The player's session, or null for Java players and players offline. */
    public static GeyserSession session(UUID player) {
        return current.connectionByUuid(player);
    }

    /** The packets the player's session received (SetTitlePacket, SetEntityDataPacket), oldest first. */
    public static List<BedrockPacket> packets(UUID player) {
        GeyserSession s = session(player);
        return s == null ? List.of() : s.packets();
    }

    /** The same as text: "title: ...", "actionbar: ...", "times: in stay out", "nametag: id text". */
    public static List<String> received(UUID player) {
        return packets(player).stream().map(Object::toString).toList();
    }

    @Override
    public GeyserSession connectionByUuid(UUID uuid) {
        Player p = server.getPlayer(uuid);
        FloodgateApi floodgate = FloodgateApi.getInstance();
        if (p == null || floodgate == null || !floodgate.isFloodgatePlayer(uuid)) {
            sessions.remove(uuid);
            return null;
        }
        return sessions.compute(uuid, (k, s) -> s != null && s.player() == p ? s : new GeyserSession(p, packet -> sent(p, packet)));
    }

    void print(boolean on) {
        print = on;
    }

    private void sent(Player p, BedrockPacket packet) {
        boolean times = packet instanceof SetTitlePacket t && t.getType() == SetTitlePacket.Type.TIMES;
        if (print && !times) server.print(line(p, packet));
    }

    /** "[title .Steve] text", "[actionbar .Steve] text", "[times .Steve] 0 4 0", "[nametag .Steve] 2 text". */
    static String line(Player p, BedrockPacket packet) {
        String s = packet.toString();
        int colon = s.indexOf(": ");
        return colon < 0 ? "[packet " + p.getName() + "] " + s
                : "[" + s.substring(0, colon) + " " + p.getName() + "] " + s.substring(colon + 2);
    }
}
