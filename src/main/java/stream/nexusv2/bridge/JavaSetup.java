/*
 * Holds at most one pending server-link request from Nexus and lets someone at the server confirm
 * or ignore it. asked takes Nexus messages: a request stores a cleaned requester name with a
 * deadline, logs a prompt and shows online admins chat buttons through show, while an end message
 * clears it. answer consumes the request from the accept or deny command, checks the typed
 * number's shape and sends the result back through plugin.link(). Expiry is lazy, because current
 * treats a request past its deadline as absent.
 */
package stream.nexusv2.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Linking a server by typed number. Discord's /java connect makes Nexus send
 * a request here, and it is confirmed on the server itself with
 * <code>/nexus accept &lt;number&gt;</code>, or ignored with
 * <code>/nexus deny</code>. One request at a time (a new one replaces it),
 * and it expires on its own. Admins online are shown it too.
 */
final class JavaSetup {

    /**
     * Lifetime of a request, 180,000 ms or three minutes, added to the current time when the
     * request arrives.
     */
    private static final long ASK_MS = 180_000L;

    private final NexusBridge plugin;
    private final Gson gson = new Gson();

    private record Ask(String who, long until) {}
    /**
     * Always replaced as a whole, never changed in place, so a reader that copies it to a local
     * sees one name and deadline together; volatile makes a write from one thread visible to
     * others.
     */
    private volatile Ask ask;

    JavaSetup(NexusBridge plugin) { this.plugin = plugin; }

    void clear() {
        ask = null;
    }

    void asked(JsonObject m) {
        // {end} is Nexus closing the request; known reasons reach the console
        // and the admins' chat.
        if (m.has("end")) {
            ask = null;
            // The request is already cleared before the reason is read, so an unknown reason still
            // ends it but stays silent.
            String why = switch (m.get("end").getAsString()) {
                case "wrong"   -> "Wrong number\u00a78. \u00a77Run \u00a7f/java connect\u00a77 again for a new one.";
                case "timeout" -> "The \u00a7f/java connect\u00a77 request ran out\u00a78.";
                case "cancel"  -> "The \u00a7f/java connect\u00a77 request was for another server\u00a78.";
                default -> null;
            };
            if (why == null) return;
            NexusBridge.say(Bukkit.getConsoleSender(), NexusBridge.PREFIX + "\u00a77" + why);
            for (Player p : Bukkit.getOnlinePlayers())
                if (NexusBridge.isAdmin(p))
                    NexusBridge.say(p, NexusBridge.PREFIX + "\u00a77" + why);
            return;
        }
        if (!m.has("who")) return;
        // Keep the name short and printable for the console.
        String who = m.get("who").getAsString().replaceAll("[^A-Za-z0-9._#-]", "");
        // Everything outside letters, digits and . _ # - was dropped first, so "Bob Smith!"
        // becomes "BobSmith"; the cut to 32 characters applies to what is left.
        if (who.length() > 32) who = who.substring(0, 32);
        ask = new Ask(who, System.currentTimeMillis() + ASK_MS);

        // The number is typed in front of the server, never printed here.
        plugin.getLogger().info("==================================================================");
        plugin.getLogger().info(" Discord user " + who + " wants to connect this server to Nexus.");
        plugin.getLogger().info(" Only if that's you, type the number Discord shows you:");
        plugin.getLogger().info("   nexus accept <number>");
        plugin.getLogger().info("==================================================================");

        // Any admin already online is offered it too.
        for (Player p : Bukkit.getOnlinePlayers()) if (NexusBridge.isAdmin(p)) show(p);
    }

    /** Offers the pending request in chat: suggests the typed confirm, or runs the deny. */
    void show(Player p) {
        Ask a = current();
        if (a == null) return;
        // The accept button only fills the chat box with "/nexus accept " for the player to finish
        // with the number, while the ignore button runs the deny command at once.
        Component accept = NexusBridge.text("\u00a78[\u00a7a\u00a7lType the number\u00a78]")
                        .clickEvent(ClickEvent.suggestCommand("/nexus accept "))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Then add the number Discord shows you")));
        Component deny = NexusBridge.text("\u00a78[\u00a7cIgnore\u00a78]")
                        .clickEvent(ClickEvent.runCommand("/nexus deny"))
                        .hoverEvent(HoverEvent.showText(Component.text("It isn't you")));
        p.sendMessage(NexusBridge.text(NexusBridge.PREFIX + "Discord user \u00a7f"
                + a.who() + "\u00a77 wants to connect this server to Nexus\u00a78. \u00a77"
                + "Only if that's you\u00a78: \u00a7f/nexus accept <number from Discord> ")
                .append(accept).append(Component.text(" ")).append(deny));
    }

    private Ask current() {
        Ask a = ask;
        // Reads the field once so the null check and the deadline check see the same request; an
        // expired one is reported as absent but stays in the field until replaced or cleared.
        return (a != null && a.until() > System.currentTimeMillis()) ? a : null;
    }

    void answer(CommandSender sender, boolean yes, String[] args) {
        Ask a = current();
        if (a == null) {
            NexusBridge.say(sender, NexusBridge.PREFIX + NexusBridge.ERR + "Nobody is waiting to connect this server. "
                    + "In Discord: \u00a7f/java connect");
            return;
        }
        // Only the first argument counts; none gives an empty string, which fails the accept check
        // below.
        String typed = args.length > 0 ? args[0].trim() : "";
        // Deny skips this check, so any or no argument ignores the request; accept needs exactly
        // six digits, so "12345" or "12a456" is refused.
        if (yes && !typed.matches("[0-9]{6}")) {
            // Keep the request alive so the number can be typed again.
            NexusBridge.say(sender, NexusBridge.PREFIX + NexusBridge.ERR + "Type the 6-digit number "
                    + "Discord shows\u00a78: \u00a7f/nexus accept <number>");
            return;
        }
        // Cleared before sending, so a repeated command finds nobody waiting instead of answering
        // twice.
        ask = null;
        // Sent as "pair.answer:" followed by JSON such as {"number":"123456","ok":true}, or an
        // empty number with ok false on deny; Map.of has no fixed order, so the fields may come in
        // either order.
        plugin.link().sendText("pair.answer:" + gson.toJson(
                Map.of("number", yes ? typed : "", "ok", yes)));
        NexusBridge.say(sender, NexusBridge.PREFIX
                + (yes ? "\u00a77Checking the number with Nexus\u00a78..." : "\u00a77Ignored\u00a78."));
    }
}
