/*
 * Fetches the player's voice state from Nexus with a "vinfo" request and shows it either as a
 * Floodgate form through BedrockVoiceForms or as chat text with a row of clickable buttons. Every
 * menu goes through fetch. If the request fails, fetch tells the player and returns null, so
 * callers just stop on null. Each callback checks again that the player is online, because the
 * reply arrives later. The buttons change nothing themselves: they run or prefill /nexus
 * subcommands and /group.
 */
package stream.nexusv2.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The proximity voice chat menus: your mic and deafen state, per-player volume and mutes, the
 * hearing distance, and who is connected to voice.
 *
 * Bedrock players get Floodgate forms when available; Java players get the same controls as
 * clickable chat on one line.
 */
final class VoiceMenu {

    /** The note shown when the Nexus round trip fails. */
    static final String UNREACHABLE = "§cCouldn't reach Nexus. Proximity voice needs this server to "
            + "be connected to Nexus.";

    private final NexusBridge plugin;
    private final Groups groups;

    /** null when Floodgate forms aren't available. */
    private BedrockVoiceForms forms;

    /**
     * forms stays null when floodgate is false or the constructor throws, and open then gives
     * every player the chat menu. Throwable is caught because a missing Floodgate class raises an
     * Error, not an Exception, and that must not stop the bridge from being built.
     */
    VoiceMenu(NexusBridge plugin, Groups groups, boolean floodgate) {
        this.plugin = plugin;
        this.groups = groups;
        if (floodgate) {
            try {
                this.forms = new BedrockVoiceForms(plugin, this, groups);
            } catch (Throwable t) { // NoClassDefFound etc when the Floodgate jar is missing
                plugin.getLogger().warning("Floodgate forms aren't available for the voice menu: " + t);
            }
        }
    }

    // ---- Nexus round trip ----

    /** null when Nexus is unreachable; the note was then already sent to the player. */
    CompletableFuture<JsonObject> fetch(Player p) {
        // Only the nested "voice" object is passed on. A null reply, a missing key or a non-object
        // value are all treated as unreachable.
        return groups.request(p, Map.of("action", "vinfo")).thenApply(r -> {
            if (r != null && r.has("voice") && r.get("voice").isJsonObject()) {
                return r.getAsJsonObject("voice");
            }
            // The player may have left while the request was pending, so the note is only sent to
            // someone still online.
            if (p.isOnline()) {
                NexusBridge.say(p, NexusBridge.PREFIX + UNREACHABLE);
            }
            return null;
        });
    }

    // ---- shared bits ----

    static String stateText(JsonObject p) {
        // Deafened takes precedence over muted, so a player who is both shows "Deafened".
        return Groups.bool(p, "deafened") ? "Deafened"
                : Groups.bool(p, "muted") ? "Mic muted" : "Mic on";
    }

    /** The voice names of all online players. */
    List<String> onlineNames() {
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            out.add(plugin.voiceName(p));
        }
        return out;
    }

    /**
     * Names match case-insensitively and the first match wins. With volumes [{name:"Alex",
     * percent:50}], a lookup of "alex" gives 50, and a name with no entry gives the default 100.
     */
    static int volumeOf(JsonObject v, String name) {
        for (JsonObject x : Groups.objects(v, "volumes")) {
            if (Groups.str(x, "name").equalsIgnoreCase(name)) {
                return Groups.num(x, "percent");
            }
        }
        return 100;
    }

    static boolean mutedByMe(JsonObject v, String name) {
        // A missing or non-array "mutes" means nobody is muted.
        if (!v.has("mutes") || !v.get("mutes").isJsonArray()) {
            return false;
        }
        for (JsonElement m : v.getAsJsonArray("mutes")) {
            if (m.getAsString().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    // ---- menus ----

    /** The main voice menu: a form for Bedrock players, clickable chat for Java players. */
    void open(Player p) {
        fetch(p).thenAccept(v -> {
            if (v == null || !p.isOnline()) {
                return;
            }
            // Bedrock detection only matters when forms loaded; otherwise Bedrock players also get
            // the chat menu.
            if (forms != null && plugin.isBedrockPlayer(p)) {
                forms.main(p, v);
            } else {
                javaMenu(p, v);
            }
        });
    }

    /** Who is in proximity voice and their state, plus the online players who aren't. */
    void list(Player p) {
        fetch(p).thenAccept(v -> {
            if (v == null || !p.isOnline()) {
                return;
            }
            List<JsonObject> people = Groups.objects(v, "people");
            // Names are lowercased with Locale.ROOT so the roster check below is case-insensitive
            // and gives the same result under any server locale.
            Set<String> in = new HashSet<>();
            List<String> lines = new ArrayList<>();
            for (JsonObject x : people) {
                in.add(Groups.str(x, "name").toLowerCase(Locale.ROOT));
                List<String> d = new ArrayList<>();
                // Same precedence as stateText: deafened, then muted, then mic on.
                d.add(Groups.bool(x, "deafened") ? "deafened"
                        : Groups.bool(x, "muted") ? "muted" : "mic on");
                d.add(Groups.bool(x, "discord") ? "Discord" : "web");
                if (!Groups.str(x, "group").isEmpty()) {
                    d.add("group " + Groups.str(x, "group"));
                }
                lines.add("§f " + Groups.str(x, "name") + " §8(" + String.join(", ", d) + ")");
            }
            // Online players missing from the voice roster.
            List<String> out = new ArrayList<>();
            // Example: the roster holds "Steve", and Steve and alex are online, so only alex is
            // listed as not in voice.
            for (String n : onlineNames()) {
                if (!in.contains(n.toLowerCase(Locale.ROOT))) {
                    out.add(n);
                }
            }
            NexusBridge.say(p, NexusBridge.PREFIX + "§bIn proximity voice: §f" + people.size() + "\n"
                    + (people.isEmpty() ? "§7Nobody yet." : String.join("\n", lines))
                    + (out.isEmpty() ? "" : "\n§7Not in voice: " + String.join("§8, §7", out))
                    + "\n§7Java players with Simple Voice Chat talk in game as usual.");
        });
    }

    private static Component button(String label, String hover, ClickEvent click) {
        return NexusBridge.text("§8[§e" + label + "§8]")
                .clickEvent(click)
                .hoverEvent(HoverEvent.showText(NexusBridge.text("§7" + hover)));
    }

    private void javaMenu(Player p, JsonObject v) {
        // A missing or non-object "me" is replaced by an empty object, so the lookups below always
        // read from an object.
        JsonObject me = v.has("me") && v.get("me").isJsonObject()
                ? v.getAsJsonObject("me") : new JsonObject();
        String url = Groups.str(v, "voiceUrl");
        // An empty voiceUrl falls back to naming the Nexus website instead of showing a blank
        // link.
        NexusBridge.say(p, NexusBridge.PREFIX + "Proximity voice§8:\n"
                + (Groups.bool(me, "inVoice")
                ? "§aIn voice" + (Groups.bool(me, "discord") ? " §7(on Discord)" : "")
                + "§8 · §7" + stateText(me)
                : "§eNot in Nexus voice§7: Java players talk with §fSimple Voice Chat§7; or join on "
                + (url.isEmpty() ? "the Nexus website" : "§b" + url) + "§7.")
                + "\n§7Hearing distance on this server: §f" + Groups.num(v, "range") + " blocks");
        // Each label names what a click would do, so a muted player sees "Mic on". runCommand
        // buttons act at once. suggestCommand buttons only fill the chat box, so the player can
        // add a name or a value.
        Component row = Component.empty()
                .append(button(Groups.bool(me, "muted") ? "Mic on" : "Mute mic", "Your Nexus mic",
                        ClickEvent.runCommand("/nexus vmic")))
                .append(Component.text(" "))
                .append(button(Groups.bool(me, "deafened") ? "Undeafen" : "Deafen",
                        "Hear nobody, nobody hears you",
                        ClickEvent.runCommand("/nexus vdeafen")))
                .append(Component.text(" "))
                .append(button("Who's connected", "Players in proximity voice",
                        ClickEvent.runCommand("/nexus vlist")))
                .append(Component.text(" "))
                .append(button("Volume", "How loud you hear a player (0-200)",
                        ClickEvent.suggestCommand("/nexus vvolume ")))
                .append(Component.text(" "))
                .append(button("Mute a player", "Only for you",
                        ClickEvent.suggestCommand("/nexus vmute ")))
                .append(Component.text(" "))
                .append(button("Groups", "Hear your group anywhere",
                        ClickEvent.runCommand("/group")));
        // Only admins get the Distance button. Its 8-128 hint is text only, and nothing here
        // checks the value.
        if (NexusBridge.isAdmin(p)) { // admins also get the hearing distance
            row = row.append(Component.text(" "))
                    .append(button("Distance", "Admins: 8-128 blocks or default",
                            ClickEvent.suggestCommand("/nexus vrange ")));
        }
        p.sendMessage(row);
    }

    /**
     * Gives other classes the same Groups instance this menu uses for its requests.
     */
    Groups groups() {
        return groups;
    }
}
