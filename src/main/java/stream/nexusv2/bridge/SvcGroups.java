/*
 * Keeps Simple Voice Chat groups in step with group snapshots from Nexus, and sends SVC group
 * actions back to Nexus. update parses a JSON array of [name, [members…]] entries into NGroup
 * records and calls apply. apply walks the online players and puts each mod user into one hidden,
 * persistent mirror group per Nexus group name. It moves mod-less players into a mirror only when
 * a mod user already needs it, deletes mirrors nobody needs, and rebuilds the mates map that
 * groupMates serves for audio fan-out. The applying flag is set around apply's own group changes
 * so the onCreate, onJoin and onLeave handlers ignore them, while user-initiated group events are
 * cancelled or turned into Nexus requests on the main thread.
 */
package stream.nexusv2.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Mirrors Nexus groups onto Simple Voice Chat's group system. Each Nexus group gets a hidden SVC group,
 * and online players are moved into the mirror of their Nexus group (matched by voice name). Group
 * actions taken through SVC itself are cancelled or forwarded to Nexus instead.
 */
final class SvcGroups {

    /**
     * One Nexus group: its name as sent, and its member voice names, which update lower-cases so
     * lookups ignore case.
     */
    private record NGroup(String name, Set<String> members) {}

    private final NexusBridge plugin;
    private final VoiceBridge voice;
    private final BedrockHud hud;
    /** Latest Nexus groups from the server. */
    private volatile List<NGroup> nexus = List.of();
    /** SVC group the bridge keeps per Nexus group name (lower-case), so everyone lands in the same one. */
    private final Map<String, Group> mirrored = new ConcurrentHashMap<>();
    /** Lower-case voice name of each group member -> Java players in the same Nexus group, excluding that member. */
    private volatile Map<String, List<UUID>> mates = Map.of();
    /** Re-entrancy guard: while true, our own setGroup calls must NOT be cancelled by our own handlers. */
    private volatile boolean applying;

    SvcGroups(NexusBridge plugin, VoiceBridge voice, BedrockHud hud) {
        this.plugin = plugin;
        this.voice = voice;
        this.hud = hud;
    }

    private boolean enabled() {
        // Read on every call and treated as enabled when the key is absent, so the setting applies
        // on the next apply pass.
        return plugin.getConfig().getBoolean("svc-groups", true);
    }

    private static String lower(String s) {
        // Null becomes the empty string so map keys are never null; Locale.ROOT keeps case folding
        // independent of the server's default locale.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** A Nexus snapshot arrived -- rebuild the membership map and (re)apply the mirrored SVC groups. */
    void update(JsonArray data) {
        List<NGroup> list = new ArrayList<>();
        if (data != null) {
            for (JsonElement group : data) {
                // Entries that are not arrays or have fewer than two elements are skipped; a
                // non-array second element gives a group with no members.
                if (!group.isJsonArray() || group.getAsJsonArray().size() < 2) continue;
                JsonArray arr = group.getAsJsonArray();
                Set<String> members = new HashSet<>();
                if (arr.get(1).isJsonArray()) {
                    for (JsonElement member : arr.get(1).getAsJsonArray()) members.add(lower(member.getAsString()));
                }
                list.add(new NGroup(arr.get(0).getAsString(), members));
            }
        }
        // The whole list is swapped in through the volatile field, so a reader sees either the old
        // snapshot or the new one, never a half-built list.
        nexus = list;
        apply();
    }

    /** Drop every Nexus group -- puts players back to no group. */
    void clear() {
        nexus = List.of();
        // With an empty list, apply takes every mod user out of the mirrors and deletes every
        // mirror, since none is needed any more.
        apply();
    }

    /**
     * Reconciles every online player against the current Nexus groups: join the mirrored SVC group
     * for their Nexus group, leave SVC groups that no longer correspond, delete unneeded mirrors.
     * Players without the mod also get their voice state set from Nexus.
     */
    void apply() {
        VoicechatServerApi api = voice.api();
        // Before SVC has started nothing is applied; the snapshot stays in nexus and the next call
        // uses it.
        if (api == null) return;
        // When disabled, the data is treated as empty, so this same pass tears down every mirror
        // without separate cleanup code.
        List<NGroup> groups = enabled() ? nexus : List.of();

        Map<String, NGroup> byMember = new HashMap<>();
        for (NGroup g : groups) {
            // A member listed in several groups maps to the last one in snapshot order, because
            // put overwrites.
            for (String m : g.members()) byMember.put(m, g);
        }

        Set<String> needed = new HashSet<>();
        Map<String, List<UUID>> javaInGroup = new HashMap<>();
        List<Player> withoutSvc = new ArrayList<>();

        // Set before any setGroup call and cleared in finally, so an exception midway cannot leave
        // the event handlers ignoring events for good.
        applying = true;
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                VoicechatConnection conn = api.getConnectionOf(p.getUniqueId());
                // Players with no SVC connection are skipped entirely and keep whatever group they
                // are in.
                if (conn == null) continue;
                if (!conn.isInstalled()) {
                    // No Simple Voice Chat mod: handled below, once the needed mirrors are known.
                    withoutSvc.add(p);
                    continue;
                }

                NGroup g = byMember.get(lower(plugin.voiceName(p)));
                Group cur = conn.getGroup();
                if (g == null) {
                    // Only a mirror is left; SVC groups the bridge did not create are left alone.
                    if (cur != null && isOurs(cur)) conn.setGroup(null);
                    continue;
                }
                String key = lower(g.name());
                // needed holds only groups with at least one mod user online, so a group whose
                // online members all lack the mod gets no mirror, and any old mirror for it is
                // deleted below.
                needed.add(key);
                javaInGroup.computeIfAbsent(key, k -> new ArrayList<>()).add(p.getUniqueId());
                Group want = mirrored.get(key);
                if (want == null) {
                    // Built once per lower-case name and then reused, so all members land in the
                    // same group; the display name keeps the case from the snapshot that created
                    // it.
                    want = api.groupBuilder().setName(g.name()).setType(Group.Type.OPEN).setPersistent(true).setHidden(true).build();
                    mirrored.put(key, want);
                }
                // Comparing ids skips a redundant setGroup when the player is already in the right
                // mirror.
                if (cur == null || !cur.getId().equals(want.getId())) conn.setGroup(want);
            }

            // Players without the mod: their voice state comes from Nexus, and they join the mirror of
            // their Nexus group only if a Java player with the mod needs it.
            for (Player p : withoutSvc) {
                VoicechatConnection conn = api.getConnectionOf(p.getUniqueId());
                if (conn == null) continue;
                String voiceName = plugin.voiceName(p);
                // A disabled config or no HUD state leaves state null, which disconnects the
                // player below.
                String state = enabled() ? hud.stateOf(voiceName) : null;
                // For example, state "ad" has length 2 and 'd' as its second character, so the
                // player is connected and disabled; a one-character state counts as not in voice.
                boolean inVoice = state != null && state.length() >= 2;
                conn.setConnected(inVoice);
                conn.setDisabled(inVoice && state.charAt(1) == 'd');

                NGroup g = byMember.get(lower(voiceName));
                Group want = g == null ? null : mirrored.get(lower(g.name()));
                // A mirror still in the map from an earlier pass but not needed now is about to be
                // deleted, so mod-less players are not moved into it.
                if (want != null && !needed.contains(lower(g.name()))) want = null;
                Group cur = conn.getGroup();
                if (want == null) {
                    if (cur != null && isOurs(cur)) conn.setGroup(null);
                } else if (cur == null || !cur.getId().equals(want.getId())) {
                    conn.setGroup(want);
                }
            }

            // Delete mirrors that are no longer needed -- a failed remove keeps the mirror so it is
            // retried next pass.
            for (Iterator<Map.Entry<String, Group>> it = mirrored.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Group> e = it.next();
                if (needed.contains(e.getKey())) continue;
                UUID id = e.getValue().getId();
                // The getGroup check also drops entries whose group SVC no longer knows, even if
                // removeGroup reports false.
                if (api.removeGroup(id) || api.getGroup(id) == null) it.remove();
            }
        } finally {
            applying = false;
        }

        // For each member of a group: the Java players in that group, minus the member themselves.
        Map<String, List<UUID>> next = new HashMap<>();
        for (NGroup g : groups) {
            // Groups with no mod users online add no entries, and a member whose only mod user is
            // themselves is left out, so groupMates gives them an empty list.
            List<UUID> in = javaInGroup.get(lower(g.name()));
            if (in == null) continue;
            for (String member : g.members()) {
                Player self = plugin.playerByVoiceName(member);
                List<UUID> others = new ArrayList<>(in);
                // Members who are not online keep the full list of the group's mod users.
                if (self != null) others.remove(self.getUniqueId());
                if (!others.isEmpty()) next.put(member, others);
            }
        }
        // Built outside the applying window, then published in one assignment so groupMates never
        // sees a partly filled map.
        mates = next;
    }

    private boolean isOurs(Group g) {
        // A linear scan comparing ids, so its cost grows with the number of mirrored groups.
        for (Group m : mirrored.values()) {
            if (m.getId().equals(g.getId())) return true;
        }
        return false;
    }

    /** Java players who share a Nexus group with this voice name (audio-mate fan-out). */
    List<UUID> groupMates(String voiceName) {
        // Unknown names get an immutable empty list, so callers must not modify the result.
        return mates.getOrDefault(lower(voiceName), List.of());
    }

    /** Deletes every mirrored group. */
    void removeAll() {
        VoicechatServerApi api = voice.api();
        if (api != null) {
            // Return values are ignored here and the map is cleared regardless of whether each
            // removal succeeded.
            for (Group g : mirrored.values()) api.removeGroup(g.getId());
        }
        mirrored.clear();
    }

    private Player playerOf(VoicechatConnection conn) {
        // Null when the connection is null or the player is not online on this server.
        return conn == null ? null : Bukkit.getPlayer(conn.getPlayer().getUuid());
    }

    /** Someone tried to create a group in SVC: make the same group in Nexus instead. */
    void onCreate(CreateGroupEvent event) {
        // applying short-circuits events raised while apply is changing groups.
        if (applying || !enabled()) return;
        if (event.getConnection() == null) return;
        // Cancelling blocks the SVC group; its details are copied for the main-thread task.
        Group source = event.getGroup();
        // Cancelled even if the player goes offline before the task runs, so while enabled no SVC
        // group is created this way.
        event.cancel();
        String name = source == null ? null : source.getName();
        boolean hadPassword = source != null && source.hasPassword();
        UUID id = event.getConnection().getPlayer().getUuid();
        // The Nexus request runs on the main server thread; the player is looked up again by UUID
        // because they may have left in the meantime.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(id);
            if (p == null || name == null) return;
            Map<String, Object> req = new HashMap<>();
            req.put("action", "create");
            req.put("name", name);
            plugin.groups().run(p, req).thenAccept(resp -> {
                // The hint is shown only when Nexus answers ok and the SVC group had a password,
                // since that password is not sent along.
                if (resp != null && Groups.bool(resp, "ok") && hadPassword && p.isOnline()) {
                    NexusBridge.say(p, NexusBridge.PREFIX + "§7Voice groups here are shared with Bedrock "
                            + "players through Nexus, and the voice menu doesn't share its password. "
                            + "Set one with §e/group password <password>§7.");
                }
            });
        });
    }

    /** Someone tried to join an SVC group directly: block it, and point them at Nexus groups. */
    void onJoin(JoinGroupEvent event) {
        if (applying || !enabled()) return;
        if (event.getConnection() == null) return;
        // Joining one of the mirrored groups is let through.
        if (event.getGroup() != null && isOurs(event.getGroup())) return;
        event.cancel();
        Player p = playerOf(event.getConnection());
        if (p != null) {
            // The message is sent from a scheduled main-thread task rather than inside the voice
            // chat event.
            Bukkit.getScheduler().runTask(plugin, () -> NexusBridge.say(p,
                    NexusBridge.PREFIX + "§7Voice groups on this server are Nexus groups, shared with "
                            + "Bedrock players. Use §e/group§7 to join one."));
        }
    }

    /** Someone left a mirrored SVC group: leave the Nexus group too. */
    void onLeave(LeaveGroupEvent event) {
        if (applying || !enabled()) return;
        if (event.getConnection() == null) return;
        // Only leaving a mirror is forwarded; leaving any other SVC group is ignored here.
        if (event.getGroup() == null || !isOurs(event.getGroup())) return;
        UUID id = event.getConnection().getPlayer().getUuid();
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(id);
            // The leave request names no group, and its response is not used.
            if (p != null) plugin.groups().run(p, Map.of("action", "leave"));
        });
    }
}
