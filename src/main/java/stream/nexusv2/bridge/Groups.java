/*
 * Sends voice-group actions for players as numbered requests over the plugin link and matches each
 * reply back by its number. request() registers a future in the pending map before sending, and
 * either onReply() or a five-second timeout completes it. The result is always handed over to the
 * server main thread, so callers can message players directly. command() turns /group arguments
 * into an action body and run() reports the reply text. menu() fetches the group state and shows
 * it either as Bedrock forms or as a clickable chat menu built from the static JSON helpers.
 */
package stream.nexusv2.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Voice groups: the /group command and menus. Nexus does the group
 * management; this side sends the actions and shows the replies, as a chat
 * menu for Java players or Floodgate forms for Bedrock players.
 */
final class Groups {
    private final NexusBridge plugin;
    private final Gson gson = new Gson();
    /**
     * Request numbers, one per request; the reply carries the number back so onReply can find the
     * matching future.
     */
    private final AtomicInteger seq = new AtomicInteger();
    /**
     * A concurrent map because entries are removed both by onReply and by the timeout callback,
     * which runs on a CompletableFuture delay thread rather than the main thread.
     */
    private final Map<Integer, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
    /**
     * Time of each player's last counted /group command, checked against COOLDOWN_MS; entries are
     * only written in command().
     */
    private final Map<UUID, Long> lastUse = new HashMap<>();

    /**
     * Shown whenever a request completes with null: not connected, timed out, or the reply held no
     * usable object.
     */
    static final String UNREACHABLE = "§cCouldn't reach Nexus. Voice groups need this server to be connected to Nexus.";
    static final String SKIN_TIP = "§7Faces in the group list come from skins. Type §e/skin§7 (or tap §fUpload your skin§7): a QR code shows on screen, scan it with your phone and upload your skin file there. §e/skin hide§7 closes the QR.";
    private static final List<String> HELP = List.of(
            "§bVoice groups §7- group members hear each other in proximity chat anywhere on the map.",
            "§e/group §7open the group menu",
            "§e/group create <name> [password] §7make a group (no password = invite only)",
            "§e/group invite <player> §7invite someone",
            "§e/group accept [group] §7· §e/group decline [group]",
            "§e/group join <group> <password> §7join with the password",
            "§e/group leave §7· §e/group info",
            "§e/group mute [on|off] §7mute your mic for players outside the group",
            "§e/group deafen [on|off] §7stop hearing players outside the group",
            "§e/group kick <player> §7· §e/group owner <player> §7· §e/group password [new] §7(owner only)",
            "§8Names with spaces go in quotes: /group create \"My crew\"");
    /**
     * Help requests and the offline message return before the timestamp is stored, so they never
     * count toward this gap.
     */
    private static final long COOLDOWN_MS = 1000;
    /**
     * Stays null when Bedrock forms couldn't be built; every player then gets the chat menu.
     */
    private BedrockGroupForms forms;

    Groups(NexusBridge plugin, boolean floodgate) {
        this.plugin = plugin;
        if (floodgate) {
            try {
                forms = new BedrockGroupForms(plugin, this);
            } catch (Throwable t) {
                plugin.getLogger().warning("Floodgate forms aren't available, Bedrock players get the chat menu: " + t);
            }
        }
    }

    /** Ask Nexus to do a group action. Completes on the main thread with the
     *  reply, or with null when Nexus isn't connected or didn't answer in time. */
    CompletableFuture<JsonObject> request(Player p, Map<String, Object> body) {
        // The caller gets this future, not the reply one, so its continuations run on the main
        // thread and not on the link or timeout thread.
        CompletableFuture<JsonObject> out = new CompletableFuture<>();
        // Completes before returning, so a continuation attached by the caller runs at once on the
        // calling thread.
        if (!plugin.online()) { out.complete(null); return out; }
        int req = seq.incrementAndGet();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        // Registered before sending, so a reply that arrives immediately still finds its future.
        pending.put(req, reply);
        // Copied because callers pass immutable Map.of bodies, and "player" has to be added.
        Map<String, Object> b = new HashMap<>(body);
        b.put("player", plugin.voiceName(p));
        Map<String, Object> msg = new HashMap<>();
        msg.put("t", "group");
        msg.put("req", req);
        msg.put("body", b);
        // Tells the other side whether this player is an admin, alongside the action itself.
        msg.put("staff", NexusBridge.isAdmin(p));
        plugin.link().sendText(gson.toJson(msg));
        // orTimeout completes the reply exceptionally after five seconds; either way the pending
        // entry is dropped and any error becomes null. A reply arriving at six seconds finds no
        // entry in onReply and is ignored.
        reply.orTimeout(5, TimeUnit.SECONDS).whenComplete((r, err) -> {
            pending.remove(req);
            Bukkit.getScheduler().runTask(plugin, () -> out.complete(err == null ? r : null));
        });
        return out;
    }

    void onReply(JsonObject m) {
        if (!m.has("req")) return;
        // remove() makes each request complete at most once; duplicate, late or unknown numbers
        // return null and are dropped.
        CompletableFuture<JsonObject> f = pending.remove(m.get("req").getAsInt());
        // A reply message without an object under "reply" completes with null, which callers treat
        // the same as unreachable.
        if (f != null) f.complete(m.has("reply") && m.get("reply").isJsonObject() ? m.getAsJsonObject("reply") : null);
    }

    /** Request, then tell the player the outcome, or that Nexus couldn't be reached. */
    CompletableFuture<JsonObject> run(Player p, Map<String, Object> body) {
        return request(p, body).thenApply(r -> {
            // If the player has left, nothing is sent, but the result still passes through to
            // later stages such as act().
            if (!p.isOnline()) return r;
            if (r == null) {
                NexusBridge.say(p, NexusBridge.PREFIX + UNREACHABLE);
            } else if (r.has("text") && !r.get("text").isJsonNull()) {
                NexusBridge.say(p, NexusBridge.PREFIX + (bool(r, "ok") ? "§a" : "§c") + r.get("text").getAsString());
            }
            return r;
        });
    }

    /** A menu tap: do the action, and refresh the menu when Nexus answered. */
    void act(Player p, Map<String, Object> body) {
        // The refresh sends a second "info" request. A null reply skips it, so an unreachable
        // service doesn't trigger another round trip.
        run(p, body).thenAccept(r -> { if (r != null && p.isOnline()) menu(p); });
    }

    /** The /group command. */
    void command(Player p, String[] raw) {
        // Quoted words are joined first, so target and password count joined arguments: /group
        // create "My crew" pw gives target My crew and password pw.
        String[] args = splitQuoted(raw);
        // No arguments gives an empty subcommand, which opens the menu below.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        String target = args.length > 1 ? args[1] : null;
        String password = args.length > 2 ? args[2] : null;
        // Help is checked before the connection and cooldown checks, so it always works and never
        // starts the cooldown.
        if (sub.equals("help") || sub.equals("?")) {
            NexusBridge.say(p, String.join("\n", HELP));
            return;
        }
        if (!plugin.online()) {
            NexusBridge.say(p, NexusBridge.PREFIX + NexusBridge.ERR + "Voice groups are unavailable right now: this server isn't connected to Nexus.");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastUse.get(p.getUniqueId());
        // Example: commands at 1000 ms and 1600 ms are 600 apart, so the second is refused. Its
        // time isn't stored, so a third at 2100 ms (1100 after the first) passes.
        if (last != null && now - last < COOLDOWN_MS) {
            NexusBridge.say(p, NexusBridge.PREFIX + NexusBridge.ERR + "Slow down a little.");
            return;
        }
        lastUse.put(p.getUniqueId(), now);
        // Opening the menu counts toward the cooldown, since the timestamp is already stored.
        if (sub.isEmpty() || sub.equals("menu") || sub.equals("ui")) {
            menu(p);
            return;
        }
        if (sub.equals("info") || sub.equals("list")) {
            // Prints the text summary instead of the menu; a reply without "state" gets the
            // unreachable message.
            request(p, Map.of("action", "info")).thenAccept(r -> {
                if (r != null && r.has("state")) NexusBridge.say(p, NexusBridge.PREFIX + summary(r.getAsJsonObject("state")));
                else NexusBridge.say(p, NexusBridge.PREFIX + UNREACHABLE);
            });
            return;
        }
        // Each case either fills body or sets usage. A non-null usage stops before anything is
        // sent.
        Map<String, Object> body = new HashMap<>();
        String usage = null;
        switch (sub) {
            case "create" -> {
                // break leaves the switch, so the usage message is shown and no action is sent.
                if (target == null) { usage = "Usage: /group create <name> [password]"; break; }
                body.put("action", "create");
                body.put("name", target);
                if (password != null) body.put("password", password);
            }
            case "join" -> {
                if (target == null) { usage = "Usage: /group join <group> <password>"; break; }
                body.put("action", "join");
                body.put("group", target);
                if (password != null) body.put("password", password);
            }
            case "accept", "decline" -> {
                body.put("action", sub);
                if (target != null) body.put("group", target);
            }
            case "leave" -> body.put("action", "leave");
            case "invite" -> {
                if (target == null) { usage = "Usage: /group invite <player>"; break; }
                body.put("action", "invite");
                body.put("targetName", target);
            }
            // "remove" is another name for kick; only "owner" sends its own action.
            case "kick", "remove", "owner" -> {
                if (target == null) { usage = "Usage: /group " + sub + " <player>"; break; }
                body.put("action", sub.equals("owner") ? "owner" : "kick");
                body.put("name", target);
            }
            case "password" -> {
                body.put("action", "password");
                // With no argument an empty string is sent as the password, not a missing field.
                body.put("password", target == null ? "" : target);
            }
            case "mute", "deafen", "deaf" -> {
                // Both "deaf" and "deafen" map to outdeaf. "on" is left out when the argument is
                // missing or not recognised, leaving the choice to the other side.
                body.put("action", sub.equals("mute") ? "outmute" : "outdeaf");
                Boolean on = onOff(target);
                if (on != null) body.put("on", on);
            }
            default -> usage = "Unknown option: " + sub + ". Use /group help.";
        }
        if (usage != null) {
            NexusBridge.say(p, NexusBridge.PREFIX + NexusBridge.ERR + usage);
            return;
        }
        run(p, body);
    }

    /**
     * Three-way parse ignoring case: "YES" gives true, "off" gives false, null or "maybe" gives
     * null.
     */
    private static Boolean onOff(String v) {
        String s = v == null ? "" : v.toLowerCase(Locale.ROOT);
        if (List.of("on", "true", "1", "yes", "enable").contains(s)) return true;
        if (List.of("off", "false", "0", "no", "disable").contains(s)) return false;
        return null;
    }

    /** Chat arguments split like a shell: "my crew" is one argument. */
    static String[] splitQuoted(String[] raw) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        for (String a : raw) {
            if (cur == null && a.startsWith("\"")) {
                cur = new StringBuilder(a.substring(1));
                // The length check makes a lone quote token open a quoted argument instead of
                // closing an empty one.
                if (a.length() > 1 && a.endsWith("\"")) {
                    out.add(cur.substring(0, cur.length() - 1));
                    cur = null;
                }
            } else if (cur != null) {
                cur.append(' ').append(a);
                if (a.endsWith("\"")) {
                    out.add(cur.substring(0, cur.length() - 1));
                    cur = null;
                }
            } else {
                out.add(a);
            }
        }
        if (cur != null) out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    /**
     * Always fetches fresh state first. Bedrock players get forms only when they were built;
     * everyone else gets the chat menu.
     */
    void menu(Player p) {
        request(p, Map.of("action", "info")).thenAccept(r -> {
            if (!p.isOnline()) return;
            // Also catches replies whose "state" is missing or isn't an object, which would break
            // the renderers.
            if (r == null || !r.has("state") || !r.get("state").isJsonObject()) {
                NexusBridge.say(p, NexusBridge.PREFIX + UNREACHABLE);
                return;
            }
            JsonObject st = r.getAsJsonObject("state");
            if (forms != null && plugin.isBedrockPlayer(p)) forms.show(p, st);
            else javaMenu(p, st);
        });
    }

    // --- shared rendering ---

    static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
    /**
     * Like bool, these helpers default missing or JSON-null fields: "" for text and 0 for numbers.
     */
    static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    static int num(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; }
    /**
     * Non-array values and non-object elements are skipped, so renderers can loop without checks.
     */
    static List<JsonObject> objects(JsonObject o, String k) {
        List<JsonObject> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }
    /** Member name colour: in voice, in game, or neither. */
    static String nameColor(JsonObject m) { return bool(m, "inVoice") ? "§a" : bool(m, "inGame") ? "§e" : "§7"; }

    /**
     * One line per member, tagged when it is the viewer or the owner; no members gives an empty
     * string.
     */
    static String memberLines(JsonObject mine) {
        List<String> lines = new ArrayList<>();
        for (JsonObject m : objects(mine, "members")) {
            lines.add(nameColor(m) + str(m, "name") + (bool(m, "you") ? " §8(you)" : "") + (bool(m, "owner") ? "  §6Owner" : ""));
        }
        return String.join("\n", lines);
    }

    /**
     * An empty voiceUrl falls back to generic wording instead of printing a blank link.
     */
    static String statusLine(JsonObject st) {
        if (bool(st, "inVoice")) return "§aIn voice chat";
        String url = str(st, "voiceUrl");
        return "§eNot in voice chat§7: join on " + (url.isEmpty() ? "the Nexus website" : "§b" + url) + "§7 to talk";
    }

    /**
     * A missing "max" reads as 0, so counts show as e.g. 2/0.
     */
    static String summary(JsonObject st) {
        List<String> lines = new ArrayList<>();
        int max = num(st, "max");
        lines.add("§l§bVoice group§r  " + statusLine(st));
        if (st.has("mine") && st.get("mine").isJsonObject()) {
            JsonObject mine = st.getAsJsonObject("mine");
            // A locked group is shown as password-protected; any other group as invite only.
            lines.add("§e" + str(mine, "name") + " §7· " + objects(mine, "members").size() + "/" + max
                    + " · " + (bool(mine, "locked") ? "password" : "invite only"));
            lines.add(memberLines(mine));
            // The outside mute and deafen state is listed only while the player is in voice.
            if (bool(st, "inVoice")) lines.add("§7Outside your group: mic " + (bool(st, "outMuted") ? "§cmuted" : "§aon")
                    + "§7 · hearing " + (bool(st, "outDeafened") ? "§coff" : "§aon"));
        } else {
            lines.add("§7You aren't in a group. Type §e/group§7 to create or join one.");
        }
        for (JsonObject i : objects(st, "invites")) {
            lines.add("§bInvite: §e" + str(i, "name") + " §7from " + str(i, "from") + " §8- /group accept " + str(i, "name"));
        }
        List<String> others = new ArrayList<>();
        // The player's own group is left out here because it is already described above.
        for (JsonObject g : objects(st, "list")) {
            if (!bool(g, "mine")) others.add("§f" + str(g, "name") + " §8(" + num(g, "count") + "/" + max + (bool(g, "locked") ? ", password" : "") + ")");
        }
        if (!others.isEmpty()) lines.add("§7Groups on this server: " + String.join("§7, ", others));
        return String.join("\n", lines);
    }

    // --- Java chat menu ---

    private static Component button(String label, String hover, ClickEvent click) {
        // Every chat button shares this bracket style and shows its hover text in grey.
        return NexusBridge.text("§8[§e" + label + "§8]").clickEvent(click)
                .hoverEvent(HoverEvent.showText(NexusBridge.text("§7" + hover)));
    }

    /**
     * Overloads the instance run(Player, Map): this one takes three strings and only builds a
     * button that runs a command when clicked.
     */
    private static Component run(String label, String hover, String command) {
        return button(label, hover, ClickEvent.runCommand(command));
    }

    /** Pre-fills the chat with a command for the player to finish typing. */
    private static Component suggest(String label, String hover, String command) {
        // The hover text gets a note, because clicking only fills the chat line and doesn't send
        // it.
        return button(label, hover + " §8(fill in, then press enter)", ClickEvent.suggestCommand(command));
    }

    /**
     * Wraps spaced names in quotes so that splitQuoted joins them back into one argument when the
     * command runs.
     */
    private static String quoted(String name) {
        return name.contains(" ") ? "\"" + name + "\"" : name;
    }

    private void javaMenu(Player p, JsonObject st) {
        NexusBridge.say(p, NexusBridge.PREFIX + "Voice groups§8:\n" + summary(st));
        Component row = Component.empty();
        if (st.has("mine") && st.get("mine").isJsonObject()) {
            JsonObject mine = st.getAsJsonObject("mine");
            // The group counts as full at members >= max. A missing max reads as 0, so the Invite
            // button is then always hidden.
            boolean full = objects(mine, "members").size() >= num(st, "max");
            if (!full) row = row.append(suggest("Invite", "Invite a player to your group", "/group invite ")).append(Component.text(" "));
            // Each toggle sends the opposite of the current state, so the label and command flip
            // after a refresh.
            row = row.append(run(bool(st, "outMuted") ? "Unmute outside" : "Mute outside", "Your mic for players outside the group",
                    "/group mute " + (bool(st, "outMuted") ? "off" : "on"))).append(Component.text(" "));
            row = row.append(run(bool(st, "outDeafened") ? "Hear outside" : "Deafen outside", "Hearing players outside the group",
                    "/group deafen " + (bool(st, "outDeafened") ? "off" : "on"))).append(Component.text(" "));
            if (bool(mine, "isOwner")) row = row.append(suggest("Password", "Set or remove the group password", "/group password ")).append(Component.text(" "));
            row = row.append(run("Leave", "Leave " + str(mine, "name"), "/group leave"));
        } else {
            for (JsonObject i : objects(st, "invites")) {
                row = row.append(run("Join " + str(i, "name"), "Invited by " + str(i, "from"), "/group accept " + quoted(str(i, "name")))).append(Component.text(" "));
            }
            for (JsonObject g : objects(st, "list")) {
                // Only locked groups that aren't full and aren't the player's own get a Join
                // button. Other groups are reached through invites.
                if (bool(g, "locked") && !bool(g, "full") && !bool(g, "mine")) {
                    row = row.append(suggest("Join " + str(g, "name"), "Password protected: type the password", "/group join " + quoted(str(g, "name")) + " "))
                            .append(Component.text(" "));
                }
            }
            row = row.append(suggest("Create", "Name, then an optional password", "/group create "));
        }
        // The Skin button is added in both branches.
        row = row.append(Component.text(" ")).append(run("Skin", "Your face in the group list", "/skin"));
        p.sendMessage(row);
    }
}
