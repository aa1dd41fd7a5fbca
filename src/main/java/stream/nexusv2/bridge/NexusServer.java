/*
 * The second Nexus connection, for the panel's console, bot and moderation, open only while a
 * license is set. It rides on a BackendLink against server-backend, so it reconnects the same way
 * and stops for good when the license is refused. On open it sends the hello with the mirrored
 * config and the moderation tables; afterwards joins, leaves, chat and every moderation change go
 * out, and the panel's config edits and inventory requests come in. Nothing is queued while the
 * link is down.
 */
package stream.nexusv2.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Console, bot and moderation link to the Nexus panel.
 */
final class NexusServer implements BackendLink.Handler {

    private final NexusBridge plugin;
    private final Moderation moderation;
    private final Gson gson = new Gson();
    private volatile BackendLink link;

    NexusServer(NexusBridge plugin, Moderation moderation) {
        this.plugin = plugin;
        this.moderation = moderation;
    }

    /** (Re)connects with this license; an earlier connection is closed first. */
    void start(String license, URI uri) {
        stop();
        link = new BackendLink(uri, license, plugin.serverName(), this);
        link.start();
    }

    void stop() {
        BackendLink l = link;
        link = null;
        if (l != null) l.close();
    }

    boolean ready() {
        BackendLink l = link;
        return l != null && l.isOpen();
    }

    void join(Player p) {
        send(Map.of("t", "join", "name", plugin.voiceName(p), "uuid", p.getUniqueId().toString()));
    }

    void leave(Player p) {
        send(Map.of("t", "leave", "name", plugin.voiceName(p), "uuid", p.getUniqueId().toString()));
    }

    void chat(Player p, String text) {
        send(Map.of("t", "chat", "name", plugin.voiceName(p), "text", text));
    }

    /** Sends the whole moderation tables, after each ban, unban, freeze or unfreeze. */
    void syncCloud() {
        send(Map.of("t", "moderation", "bansById", moderation.bansById(),
            "bansByName", moderation.bansByName(), "freezes", moderation.freezes(), "ops", moderation.ops()));
    }

    private void send(Object message) {
        BackendLink l = link;
        if (l != null && l.isOpen()) l.sendText(gson.toJson(message));
    }

    @Override
    public void onOpen() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Map<String, Object> hello = new LinkedHashMap<>();
            hello.put("t", "hello");
            hello.put("server", plugin.serverName());
            hello.put("plugin", plugin.getPluginMeta().getVersion());
            hello.put("config", plugin.mirroredConfig());
            send(hello);
            syncCloud();
        });
    }

    @Override
    public void onConnecting(int attempt) {
    }

    @Override
    public void onDown(String why, int code, int attempt, int retryIn) {
        plugin.getLogger().warning("Nexus server link: " + why
            + (retryIn < 0 ? "" : " (retrying in " + retryIn + " s)"));
    }

    @Override
    public void onText(String json) {
        JsonObject m = JsonParser.parseString(json).getAsJsonObject();
        String t = m.has("t") ? m.get("t").getAsString() : "";
        // Everything below touches the config or players, so it runs on the server thread.
        switch (t) {
            case "config" -> Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.applyConfigUpdates(m.getAsJsonArray("updates"));
                send(Map.of("t", "config", "config", plugin.mirroredConfig()));
            });
            case "inventory", "inventory.edit" -> Bukkit.getScheduler().runTask(plugin, () -> {
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("t", t);
                reply.put("req", m.get("req"));
                Player p = plugin.playerByVoiceName(m.get("name").getAsString());
                if (p == null) {
                    reply.put("error", "not online");
                } else if (t.equals("inventory")) {
                    reply.put("data", Inventories.read(p));
                } else {
                    reply.put("applied", Inventories.apply(p, m.getAsJsonArray("changes")));
                }
                send(reply);
            });
            default -> { }
        }
    }

    @Override
    public void onAudio(byte[] frame) {
    }
}
