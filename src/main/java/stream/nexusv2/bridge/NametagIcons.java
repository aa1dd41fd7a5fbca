/*
 * Prefixes the name tags Bedrock viewers see with icons taken from each target's voice state,
 * writing through the GeyserDirect handle the HUD supplies. tick pairs every given viewer with
 * every online player, builds the wanted text from iconsFor and Geyser's base, and compares it
 * with the sent cache so unchanged tags are left alone. forget and fresh drop cache entries so the
 * next tick rewrites them.
 */
package stream.nexusv2.bridge;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Adds voice icons to the name tags Bedrock players see, through Geyser.
 * Does nothing without Geyser. Each viewer-target pair remembers what it
 * last showed, and a tag is only rewritten when the icons or Geyser's own
 * text changed.
 */
final class NametagIcons {

    private static final Map<Character, String> MIC = Map.of(
        'v', "\uEB00",
        's', "\uEB06",
        'm', "\uEB01");
    private static final Map<Character, String> EARS = Map.of(
        'h', "\uEB02",
        'd', "\uEB03");
    private static final String UNLINKED = "\uEB04";

    private record Sent(long id, String base, String text) {}

    private final NexusBridge plugin;
    private final BedrockHud hud;
    /** Keyed viewer|target. */
    private final Map<String, Sent> sent = new HashMap<>();
    /**
     * Set after the first warning so it is logged once, not every tick.
     */
    private boolean warned;

    NametagIcons(NexusBridge plugin, BedrockHud hud) {
        this.plugin = plugin;
        this.hud = hud;
    }

    /** The icons for a state char pair; anything unknown gets nothing. */
    static String iconsFor(String state) {
        if (state == null) return "";
        if (state.equals("u")) return UNLINKED;
        // "vh" gives the h icon then the v icon; characters past the second are ignored, and one
        // character or an unknown one gives nothing.
        if (state.length() < 2 || !MIC.containsKey(state.charAt(0))
                || !EARS.containsKey(state.charAt(1))) return "";
        // Ears before the mic.
        return EARS.get(state.charAt(1)) + MIC.get(state.charAt(0));
    }

    /** Runs for the given Bedrock viewers; writes only tags that changed. */
    void tick(List<Player> bedrock) {
        GeyserDirect g = hud.geyser();
        if (g == null || !plugin.getConfig().getBoolean("bedrock-nametag-icons", true)) return;
        if (!g.nametagsAvailable()) {
            if (!warned) plugin.getLogger().warning("Voice icons on Bedrock name tags: "
                + "Geyser's internals weren't found, so they're off.");
            warned = true;
            return;
        }
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        for (Player viewer : bedrock) {
            UUID v = viewer.getUniqueId();
            for (Player target : online) {
                GeyserDirect.Tag tag = g.tagOf(v, target.getUniqueId());
                String key = v + "|" + target.getUniqueId();
                // Without a tag the cached entry is dropped, so a later tag counts as new.
                if (tag == null) { sent.remove(key); continue; }
                String icons = iconsFor(hud.stateOf(plugin.voiceName(target)));
                // A blank base falls back to the player's name, while the cache keeps Geyser's own
                // base for comparing.
                String base = tag.base().isBlank() ? target.getName() : tag.base();
                String text = icons.isEmpty() ? base : icons + " " + base;

                Sent last = sent.get(key);
                if (last != null && last.id() == tag.id()
                        && last.base().equals(tag.base()) && last.text().equals(text)) continue;
                // No icons on a new tag: leave Geyser's own text showing and
                // only remember it.
                if (icons.isEmpty() && (last == null || last.id() != tag.id()
                        || !last.base().equals(tag.base()))) {
                    sent.put(key, new Sent(tag.id(), tag.base(), text));
                    continue;
                }
                // On a known tag whose icons went away this write restores the plain base; the
                // cache changes only on success, so a failed write is retried next tick.
                if (g.setNametag(v, tag.id(), text)) sent.put(key, new Sent(tag.id(), tag.base(), text));
            }
        }
    }

    void forget(Player p) {
        String id = p.getUniqueId().toString();
        // UUID strings contain no '|', so these checks match exactly the pairs with this player as
        // viewer or target.
        sent.keySet().removeIf(k -> k.startsWith(id + "|") || k.endsWith("|" + id));
    }

    /** Drops what this viewer was last sent, so the next tick rewrites their
        tags rather than assume they are still shown. */
    void fresh(Player viewer) {
        String id = viewer.getUniqueId() + "|";
        sent.keySet().removeIf(k -> k.startsWith(id));
    }
}
