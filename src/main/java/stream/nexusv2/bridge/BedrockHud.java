package stream.nexusv2.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Shows voice info on Bedrock screens.
 *
 * Each slot's text is sent as a title of the form "nxv:<slot>:<text>", and a
 * summary of the whole HUD goes out as an actionbar starting with "nxv|".
 * Titles are queued per player, one packet every few ticks, and sent slots are
 * periodically marked unknown so they get sent again.
 */
final class BedrockHud {

    private static final String MARK = "nxv:";
    private static final int SLOTS = 12;
    private static final Title.Times TIMES =
            Title.Times.times(Duration.ZERO, Duration.ofMillis(200), Duration.ZERO);
    // ticks between two title packets to the same player
    private static final int SEND_EVERY = 2;
    // ticks before a sent slot is checked for a repeat
    private static final int AGAIN_AFTER = 20;
    // ticks between heals
    private static final int HEAL_EVERY = 30 * 20;
    // how long after a clear the cleared slot keeps being healed
    private static final int CLEAR_HEAL = 5 * 60 * 20;
    // ticks after which an unchanged actionbar is sent again
    private static final int AB_RESEND = 100;
    private static final String AB_EMPTY = "nxv|--" + "-".repeat(SLOTS);
    private static final char FACE0 = 0xEC00;
    private static final String NO_FACE = String.join("\n",
            Collections.nCopies(8,
                    String.valueOf('\uece0').repeat(8)));
    private static final String QR_DARK = String.valueOf(FACE0);
    private static final String QR_LIGHT = String.valueOf('\uecd7');
    private static final List<String> QR_SLOTS = List.of("qu", "qc", "q");
    private static final String UNKNOWN = "\u0000";

    private record Qr(String text, String packed, String code, String site,
                      long until, boolean always) {
    }

    private static final class Hud {
        // what the client last received; "\0" means it cannot be known
        final Map<String, String> sent = new HashMap<>();
        final Map<String, String> again = new HashMap<>();
        final Map<String, Long> used = new HashMap<>();
        final Map<String, Long> since = new HashMap<>();
        // when this player next gets a packet
        long next;

        Hud(boolean startedEmpty) {
            for (String k : QR_SLOTS) sent.put(k, UNKNOWN);
            if (startedEmpty) return;
            sent.put("m", UNKNOWN);
            for (int i = 1; i <= SLOTS; i++) {
                sent.put(String.valueOf(i), UNKNOWN);
                sent.put("f" + i, UNKNOWN);
            }
        }
    }

    /** A pending slot change, its send rank and when it was first seen. */
    private record Signal(String slot, String text, int rank, long since) {
    }

    private static final class AbHud {
        String last;
        // tick of the last send
        long at = -1000000000L;
    }

    private final NexusBridge plugin;
    private final GeyserDirect direct;
    // set on the first failed direct send
    private boolean directFailed;
    private String mode = "both";

    private Map<String, String> states = new HashMap<>();
    private Map<String, List<String>> groupOf = new HashMap<>();
    private Map<String, String> faces = new HashMap<>();
    private final Map<UUID, Qr> qrOf = new HashMap<>();
    private final Map<UUID, Long> qrGone = new HashMap<>();
    private final Map<UUID, Hud> hud = new HashMap<>();
    private final Set<UUID> joined = new HashSet<>();
    // last slot order of each group
    private Map<String, List<String>> slotOrder = new HashMap<>();
    private final Map<UUID, AbHud> abHud = new HashMap<>();
    // slots still to be sent, in send order
    private final Map<UUID, LinkedHashMap<String, String>> queue = new HashMap<>();
    private boolean dirty = true;
    private boolean abDirty = true;

    BedrockHud(NexusBridge plugin) {
        this.plugin = plugin;
        this.direct = GeyserDirect.create();
        plugin.getLogger().info(direct != null
                ? "Voice HUD: sent straight to Geyser (same as a Bedrock server)."
                : "Voice HUD: Geyser's internals weren't found, using normal titles (the HUD may not show).");
    }

    GeyserDirect geyser() {
        return direct;
    }

    /** The last voice state received for this name. */
    String stateOf(String voiceName) {
        return states.get(key(voiceName));
    }

    boolean direct() {
        return direct != null && !directFailed;
    }

    private void sendTitle(Player p, String text) {
        if (direct != null && !directFailed) {
            if (direct.title(p.getUniqueId(), text, 4)) return;
            directFailed = true;
            plugin.getLogger().warning("Voice HUD: couldn't send to Geyser directly, using normal titles from now on.");
        }
        p.sendTitlePart(TitlePart.TIMES, TIMES);
        p.sendTitlePart(TitlePart.TITLE, Component.text(text));
    }

    private void sendActionbar(Player p, String text) {
        if (direct != null && !directFailed) {
            if (direct.actionbar(p.getUniqueId(), text)) return;
            directFailed = true;
            plugin.getLogger().warning("Voice HUD: couldn't send to Geyser directly, using normal actionbars from now on.");
        }
        p.sendActionBar(Component.text(text));
    }

    void setMode(String m) {
        mode = m;
        abDirty = true;
        dirty = true;
    }

    String mode() {
        return mode;
    }

    /** Current server tick. */
    private static long now() {
        return Bukkit.getCurrentTick();
    }

    // names are compared case-insensitively
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    void setStates(JsonObject data) {
        Map<String, String> next = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) next.put(key(e.getKey()), e.getValue().getAsString());
        states = next;
        dirty = true;
    }

    void setGroups(JsonArray data) {
        Map<String, List<String>> next = new HashMap<>();
        Map<String, List<String>> order = new HashMap<>();
        for (JsonElement g : data) {
            if (!g.isJsonArray() || g.getAsJsonArray().size() < 2 || !g.getAsJsonArray().get(1).isJsonArray()) continue;
            String group = key(g.getAsJsonArray().get(0).getAsString());
            List<String> named = new ArrayList<>();
            for (JsonElement m : g.getAsJsonArray().get(1).getAsJsonArray()) named.add(m.getAsString());
            List<String> members = keepSlots(slotOrder.getOrDefault(group, List.of()), named);
            order.put(group, members);
            for (String m : members) next.put(key(m), members);
        }
        slotOrder = order;
        groupOf = next;
        dirty = true;
    }

    /** Keeps remaining members in their old slots and fills the gaps with new ones. */
    private static List<String> keepSlots(List<String> before, List<String> members) {
        Map<String, String> left = new LinkedHashMap<>();
        for (String n : members) left.put(key(n), n);
        List<String> out = new ArrayList<>();
        for (String n : before) out.add(left.remove(key(n)));
        for (String n : left.values()) {
            int gap = out.indexOf(null);
            if (gap >= 0) out.set(gap, n);
            else out.add(n);
        }
        for (int i = 0; i < out.size(); ) {
            if (out.get(i) != null) {
                i++;
                continue;
            }
            String last = out.remove(out.size() - 1);
            if (i < out.size()) out.set(i, last);
        }
        return out.size() > SLOTS ? new ArrayList<>(out.subList(0, SLOTS)) : out;
    }

    void setFaces(JsonObject data) {
        Map<String, String> next = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            String t = faceText(e.getValue().getAsString());
            if (!t.isEmpty()) next.put(key(e.getKey()), t);
        }
        faces = next;
        dirty = true;
    }

    void clear() {
        states = new HashMap<>();
        groupOf = new HashMap<>();
        faces = new HashMap<>();
        abDirty = true;
        dirty = true;
    }

    // 64 glyphs, eight per line
    private static String faceText(String hex) {
        if (hex == null || !hex.matches("[0-9a-f]{128}")) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            if (i > 0 && i % 8 == 0) out.append('\n');
            out.append((char) (FACE0 + Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16)));
        }
        return out.toString();
    }

    void setQr(Player player, JsonArray rowsJson, String code, int minutes, String site, boolean always) {
        List<String> rows = new ArrayList<>();
        for (JsonElement r : rowsJson) rows.add(r.getAsString());
        if (rows.isEmpty() || rows.size() > 4 * 10 + 1
                || !rows.stream().allMatch(r -> r.matches("[01]+"))) return;
        long ticks = Math.max(1, Math.min(30, minutes)) * 60L * 20L;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) text.append('\n');
            text.append(rows.get(i).replace("1", QR_DARK).replace("0", QR_LIGHT));
        }
        String cleanSite = site.replaceFirst("^https?://", "").replaceAll("[^A-Za-z0-9./:_-]", "");
        qrOf.put(player.getUniqueId(), new Qr(text.toString(), packQr(rows),
                code.replaceAll("[^A-Za-z0-9]", ""),
                cleanSite.length() > 40 ? cleanSite.substring(0, 40) : cleanSite,
                now() + ticks, always));
        abDirty = true;
        dirty = true;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            abDirty = true;
            dirty = true;
        }, ticks + 2);
    }

    /** Packs each 2x2 block of modules into one glyph. */
    private static String packQr(List<String> rows) {
        StringBuilder out = new StringBuilder();
        int w = rows.get(0).length();
        for (int y = 0; y < rows.size(); y += 2) {
            if (y > 0) out.append('\n');
            for (int x = 0; x < w; x += 2) {
                int bits = (bit(rows, y, x) << 3) | (bit(rows, y, x + 1) << 2)
                        | (bit(rows, y + 1, x) << 1) | bit(rows, y + 1, x + 1);
                out.append((char) (0xEBF0 + bits));
            }
        }
        return out.toString();
    }

    private static int bit(List<String> rows, int y, int x) {
        return y < rows.size() && x < rows.get(y).length() && rows.get(y).charAt(x) == '1' ? 1 : 0;
    }

    void clearQr(Player player) {
        UUID id = player.getUniqueId();
        qrOf.remove(id);
        qrGone.put(id, now());
        Hud h = hud.get(id);
        if (h != null) for (String k : QR_SLOTS) h.sent.put(k, UNKNOWN);
        staleActionbar(id);
        abDirty = true;
        dirty = true;
    }

    private static String stateLetter(String state) {
        if (state == null || state.equals("u") || state.length() < 2) return "o";
        if (state.charAt(1) == 'd') return "d";
        char m = state.charAt(0);
        return m == 's' ? "s" : m == 'm' ? "m" : "v";
    }

    private LinkedHashMap<String, String> wanted(Player p) {
        String me = key(plugin.voiceName(p));
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        String mine = states.get(me);
        boolean inVoice = mine != null && !mine.equals("u");
        Qr q = qrOf.get(p.getUniqueId());
        boolean showQr = q != null && now() < q.until() && (!inVoice || q.always());
        out.put("qu", showQr ? q.site() : "");
        out.put("qc", showQr && !q.code().isEmpty() ? "Code " + q.code() : "");
        out.put("q", showQr ? q.text() : "");
        List<String> g = groupOf.get(me);
        for (int i = 0; i < SLOTS; i++) {
            String name = g != null && i < g.size() ? g.get(i) : null;
            out.put("f" + (i + 1), name != null ? faces.getOrDefault(key(name), "") : "");
        }
        out.put("m", inVoice ? stateLetter(mine) : states.containsKey(me) ? "n" : "");
        for (int i = 0; i < SLOTS; i++) {
            String name = g != null && i < g.size() ? g.get(i) : null;
            out.put(String.valueOf(i + 1), name != null ? stateLetter(states.get(key(name))) : "");
        }
        if (!mode.equals("both") && !mode.equals("title")) out.replaceAll((k, v) -> "");
        return out;
    }

    private String abMessage(Player p) {
        if (!mode.equals("both") && !mode.equals("actionbar")) return AB_EMPTY;
        String me = key(plugin.voiceName(p));
        String mine = states.get(me);
        boolean inVoice = mine != null && !mine.equals("u");
        String mic = inVoice ? stateLetter(mine) : states.containsKey(me) ? "n" : "-";
        List<String> members = groupOf.getOrDefault(me, List.of());
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < SLOTS; i++)
            letters.append(i < members.size() ? stateLetter(states.get(key(members.get(i)))) : "-");
        Qr q = qrOf.get(p.getUniqueId());
        boolean showQr = q != null && now() < q.until() && (!inVoice || q.always());
        // the body is either the packed QR or the group's faces
        String kind = "-";
        String body = "";
        if (showQr) {
            kind = "q";
            body = q.packed();
        } else if (!members.isEmpty()) {
            kind = "f";
            List<String> fs = new ArrayList<>();
            for (String n : members) fs.add(faces.getOrDefault(key(n), NO_FACE));
            body = String.join("\n", fs);
        }
        String head = "nxv|" + mic + kind + letters;
        if (head.equals(AB_EMPTY)) return AB_EMPTY;
        // code and site padded to fixed widths, then the separator and the body
        return head + pad(showQr && !q.code().isEmpty() ? "Code " + q.code() : "", 11)
                + pad(showQr ? q.site() : "", 32)
                + "\uec00|" + body;
    }

    private static String pad(String s, int n) {
        return (s + " ".repeat(n)).substring(0, n);
    }

    void tick(List<Player> bedrock) {
        long now = now();
        if (dirty) plan(bedrock);

        for (Player p : bedrock) {
            LinkedHashMap<String, String> todo = queue.get(p.getUniqueId());
            Hud h = hud.get(p.getUniqueId());
            if (todo == null || h == null || now < h.next) continue;

            Iterator<Map.Entry<String, String>> it = todo.entrySet().iterator();
            Map.Entry<String, String> e = it.next();
            it.remove();
            if (todo.isEmpty()) queue.remove(p.getUniqueId());
            String slot = e.getKey();
            String text = e.getValue();
            sendTitle(p, MARK + slot + ":" + (text.isEmpty() ? "~" : text));
            h.sent.put(slot, text);
            h.since.remove(slot);
            if (!text.isEmpty()) h.used.put(slot, 0L);
            else if (h.used.getOrDefault(slot, -1L) == 0) h.used.put(slot, now);

            if (text.equals(h.again.get(slot))) h.again.remove(slot);
            else {
                h.again.put(slot, text);
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (text.equals(h.again.get(slot)) && text.equals(h.sent.get(slot))) {
                        h.sent.put(slot, UNKNOWN);
                        dirty = true;
                    } else if (text.equals(h.again.get(slot))) {
                        h.again.remove(slot);
                    }
                }, AGAIN_AFTER);
            }
            h.next = now + SEND_EVERY;
        }

        if (abDirty || now % 20 == 0) {
            abDirty = false;
            for (Player p : bedrock) {
                AbHud a = abHud.computeIfAbsent(p.getUniqueId(), k -> new AbHud());
                String msg = abMessage(p);
                boolean changed = !msg.equals(a.last);
                if (msg.equals(AB_EMPTY) ? !changed || a.last == null
                        : !changed && now - a.at < AB_RESEND) continue;
                sendActionbar(p, msg);
                a.last = msg;
                a.at = now;
            }
        }

        if (now % HEAL_EVERY == 0) heal(now);
    }

    /** QR first, then clears, then new or face slots, then other changes. */
    private static int sendOrder(Hud h, String slot, String text, String before) {
        if (QR_SLOTS.contains(slot)) return 0;
        if (text.isEmpty() && h.used.getOrDefault(slot, -1L) == 0) return 1;
        if (before.equals(UNKNOWN)) return 3;
        if (text.isEmpty()) return 1;
        return !before.isEmpty() && !slot.startsWith("f") ? 3 : 2;
    }

    private void plan(List<Player> bedrock) {
        dirty = false;
        abDirty = true;
        long now = now();
        for (Player p : bedrock) {
            Hud h = hud.computeIfAbsent(p.getUniqueId(),
                    id -> new Hud(joined.contains(id)));
            List<Signal> changes = new ArrayList<>();
            for (Map.Entry<String, String> e : wanted(p).entrySet()) {
                String slot = e.getKey();
                String text = e.getValue();
                String before = h.sent.getOrDefault(slot, "");
                if (text.equals(before)) continue;
                changes.add(new Signal(slot, text, sendOrder(h, slot, text, before),
                        h.since.computeIfAbsent(slot, k -> now)));
            }
            changes.sort(Comparator.comparingInt(Signal::rank)
                    .thenComparingLong(Signal::since));
            LinkedHashMap<String, String> todo = new LinkedHashMap<>();
            for (Signal s : changes) todo.put(s.slot(), s.text());
            if (todo.isEmpty()) queue.remove(p.getUniqueId());
            else queue.put(p.getUniqueId(), todo);
        }
    }

    private void heal(long now) {
        for (var e : hud.entrySet()) {
            Long goneAt = qrGone.get(e.getKey());
            boolean gone = goneAt != null && now - goneAt < 2400L;
            if (goneAt != null && !gone) qrGone.remove(e.getKey());
            for (var s : e.getValue().sent.entrySet()) {
                String text = s.getValue();
                if (!text.isEmpty() && !text.equals(UNKNOWN)) {
                    e.getValue().again.put(s.getKey(), text);
                    s.setValue(UNKNOWN);
                    continue;
                }
                if (text.isEmpty()) {
                    long cleared = e.getValue().used.getOrDefault(s.getKey(), 0L);
                    if (cleared > 0 && now - cleared < CLEAR_HEAL) {
                        e.getValue().again.put(s.getKey(), text);
                        s.setValue(UNKNOWN);
                    } else if (gone && QR_SLOTS.contains(s.getKey())) {
                        s.setValue(UNKNOWN);
                    }
                }
            }
        }
        dirty = true;
    }

    void joined(Player p) {
        UUID id = p.getUniqueId();
        joined.add(id);
        hud.remove(id);
        abHud.remove(id);
        queue.remove(id);
        dirty = true;
    }

    /** Marks the QR and used slots as unknown so they are sent again. */
    void fresh(Player p) {
        UUID id = p.getUniqueId();
        queue.remove(id);
        Hud h = hud.get(id);
        if (h != null) {
            for (String slot : QR_SLOTS) h.sent.put(slot, UNKNOWN);
            for (String slot : h.used.keySet()) h.sent.put(slot, UNKNOWN);
            h.again.clear();
        }
        staleActionbar(id);
        dirty = true;
    }

    /** Forces the next non-empty actionbar to be sent again. */
    private void staleActionbar(UUID id) {
        AbHud a = abHud.get(id);
        if (a == null || a.last == null || a.last.equals(AB_EMPTY)) return;
        a.last = UNKNOWN;
        a.at = -1000000000L;
    }

    void forget(Player p) {
        UUID id = p.getUniqueId();
        joined.remove(id);
        hud.remove(id);
        abHud.remove(id);
        queue.remove(id);
        qrOf.remove(id);
        qrGone.remove(id);
    }

    String describe(Player p) {
        String me = key(plugin.voiceName(p));
        List<String> g = groupOf.get(me);
        String ab = abMessage(p);
        return "sending §e" + (direct() ? "direct to Geyser" : "Java titles")
                + "§7, state §e" + states.getOrDefault(me, "none")
                + "§7, group §e" + (g == null ? "none" : String.join(", ", g))
                + "§7, faces §e" + faces.size()
                + "§7, QR §e" + (qrOf.containsKey(p.getUniqueId()) ? "showing" : "none")
                + "§7, actionbar §e" + ab.substring(0, Math.min(18, ab.length()))
                + "§7 (" + ab.length() + " chars)";
    }
}
