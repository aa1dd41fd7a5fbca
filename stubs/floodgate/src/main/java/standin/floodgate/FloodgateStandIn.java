/*
 * Stand-in for Floodgate's API on a Paper server: the Bedrock players who are online (gamertag, device), their
 * Java identity (Floodgate-style UUID, name "." + gamertag) and the form each one has open. Also the static
 * handle tests use: join a Bedrock player, read and answer the open form.
 */
package standin.floodgate;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.floodgate.util.DeviceOs;
import standin.paper.StandInServer;

public final class FloodgateStandIn implements FloodgateApi {
    private static volatile FloodgateStandIn current;

    private final StandInServer server;
    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, StandInForm<?>> open = new ConcurrentHashMap<>();
    // gamertag (lower case) -> UUID, the same for the whole run like a real XUID
    private final Map<String, UUID> ids = new ConcurrentHashMap<>();
    private final AtomicLong nextXuid = new AtomicLong(2535400000000001L);

    private record BedrockPlayer(String username, DeviceOs device) implements FloodgatePlayer {
        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public DeviceOs getDeviceOs() {
            return device;
        }
    }

    FloodgateStandIn(StandInServer server) {
        this.server = server;
    }

    static void set(FloodgateStandIn api) {
        current = api;
    }

    /** The API of the loaded floodgate plugin, or null. */
    public static FloodgateStandIn api() {
        return current;
    }

    /** A Bedrock player (device GOOGLE, i.e. Android) joins; null when the server refused the login. */
    public static Player join(String gamertag, boolean op) {
        return join(gamertag, op, DeviceOs.GOOGLE);
    }

    public static Player join(String gamertag, boolean op, DeviceOs device) {
        return current.bedrockJoin(gamertag, op, device);
    }

    /** The form the player has open, or null. */
    public static StandInForm<?> form(UUID player) {
        return current.open.get(player);
    }

    /** Answers the player's open form (see the form verb); false when none is open. */
    public static boolean answer(UUID player, String answer) {
        return current.reply(player, answer);
    }

    /* ---------- FloodgateApi ---------- */

    @Override
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && players.containsKey(uuid);
    }

    @Override
    public FloodgatePlayer getPlayer(UUID uuid) {
        return uuid == null ? null : players.get(uuid);
    }

    /** Shows the form: it is printed and stays open until answered or closed; a newer form replaces it. */
    @Override
    public boolean sendForm(UUID uuid, FormBuilder<?, ?, ?> formBuilder) {
        Player p = server.getPlayer(uuid);
        if (p == null || !isFloodgatePlayer(uuid)) return false;
        StandInForm<?> form = (StandInForm<?>) formBuilder.build();
        open.put(uuid, form);
        print(p, form);
        return true;
    }

    /* ---------- players and forms ---------- */

    Player bedrockJoin(String gamertag, boolean op, DeviceOs device) {
        UUID id = ids.computeIfAbsent(gamertag.toLowerCase(Locale.ROOT), k -> new UUID(0, nextXuid.getAndIncrement()));
        boolean already = server.getPlayer(id) != null;
        if (!already) players.put(id, new BedrockPlayer(gamertag, device));
        Player p = server.join("." + gamertag.replace(' ', '_'), id, op);
        if (p == null && !already) players.remove(id);
        return p;
    }

    void quit(UUID id) {
        players.remove(id);
        open.remove(id);
    }

    boolean reply(UUID id, String answer) {
        StandInForm<?> form = open.remove(id);
        if (form == null) return false;
        form.answer(answer);
        return true;
    }

    void print(Player p, StandInForm<?> form) {
        for (String line : form.lines()) server.print("[form " + p.getName() + "] " + line);
    }

    /** An online player by name, or by gamertag (name without the "." prefix). */
    Player named(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) p = server.getPlayerExact("." + name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }
}
