/*
 * Registers with Simple Voice Chat as a plugin and relays audio in both directions. onStarted
 * stores the server api, registers a volume category and signals the plugin; the stopped event
 * drops the api and every cached channel. Microphone packets from Java players go to the link as
 * Opus bytes keyed by player UUID. Audio from Nexus plays through a per-speaker entity channel on
 * the online player whose voice name setSpeaker recorded, and is copied through per-listener
 * static channels to SvcGroups mates who are out of range or in another world. Connection and
 * state events are reported to the plugin, and group events go to SvcGroups once setGroups has
 * been called.
 */
package stream.nexusv2.bridge;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Voice half of the Bedrock connection, riding Simple Voice Chat's server API: Java players' voice is
 * read off their microphone packets and relayed to Nexus, and voice arriving from Nexus is replayed
 * as entity audio from the speaker's player.
 */
final class VoiceBridge implements VoicechatPlugin {

    /**
     * Volume category id; every channel this class creates is tagged with it so listeners can set
     * the volume of relayed audio separately.
     */
    static final String CATEGORY = "nexus_bedrock";

    private final NexusBridge plugin;
    /**
     * Methods copy it into a local once, so a concurrent stop cannot null it between the check and
     * the use.
     */
    private volatile VoicechatServerApi api;
    /**
     * Range in blocks for entity channels and for the in-range test in toFarMates, until
     * setDistance changes it.
     */
    private volatile float distance = 32f;

    /** Voice name per speaker id. */
    private final Map<String, String> speakerNames = new ConcurrentHashMap<>();

    /** One lazily-created channel per speaker. */
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    /**
     * Records the player the channel follows, so the channel is rebuilt when the speaker's voice
     * name resolves to someone else.
     */
    private record Channel(UUID player, EntityAudioChannel audio) {}

    /** Java audio-mate forwarders: speaker id + "|" + listener -> static channel to that listener. */
    private final Map<String, Mate> mateChannels = new ConcurrentHashMap<>();

    /** Nexus groups applied onto SVC's group system (see {@link SvcGroups}). */
    private volatile SvcGroups groups;

    /**
     * Holds the listener's world UID at creation; a different world forces a new channel, because
     * the static channel is built for one level.
     */
    private record Mate(UUID world, StaticAudioChannel audio) {}

    /**
     * Group events that arrive before this is set are ignored.
     */
    void setGroups(SvcGroups groups) { this.groups = groups; }

    /** The SVC server api once it has started (null until then / after it stopped). */
    VoicechatServerApi api() { return api; }

    VoiceBridge(NexusBridge plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getPluginId() {
        return "nexus_bridge";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onStarted);
        // Cached channels belong to the stopped server and are dropped; speakerNames is kept, so
        // audio can resume after SVC starts again.
        registration.registerEvent(VoicechatServerStoppedEvent.class, e -> {
            api = null;
            channels.clear();
            mateChannels.clear();
        });
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
        registration.registerEvent(PlayerConnectedEvent.class, this::onConnected);
        registration.registerEvent(PlayerDisconnectedEvent.class, e -> plugin.svcLeft(e.getPlayerUuid()));
        registration.registerEvent(PlayerStateChangedEvent.class, this::onStateChanged);
        // The field is read into a local once, so it cannot change between the null check and the
        // call.
        registration.registerEvent(CreateGroupEvent.class, e -> { SvcGroups g = groups; if (g != null) g.onCreate(e); });
        registration.registerEvent(JoinGroupEvent.class, e -> { SvcGroups g = groups; if (g != null) g.onJoin(e); });
        registration.registerEvent(LeaveGroupEvent.class, e -> { SvcGroups g = groups; if (g != null) g.onLeave(e); });
    }

    boolean ready() {
        return api != null;
    }

    /** The server's voice chat distance, or -1 without SVC. */
    double svcDistance() {
        VoicechatServerApi a = api;
        // -1 lets callers tell the absence of SVC apart from any real distance.
        return a == null ? -1 : a.getVoiceChatDistance();
    }

    /** The SVC connection for a player, or null without SVC. */
    VoicechatConnection connectionOf(UUID player) {
        VoicechatServerApi a = api;
        return a == null ? null : a.getConnectionOf(player);
    }

    void setDistance(float blocks) {
        distance = blocks;
        // Existing entity channels are updated in place; mate channels have no distance and see
        // the new value only through the range test.
        for (Channel c : channels.values()) c.audio().setDistance(blocks);
    }

    void setSpeaker(String id, String voiceName) {
        speakerNames.put(id, voiceName);
        // Dropping the cached channel makes playFromNexus resolve the new name and build a fresh
        // channel on its next packet; mate channels keyed by this id are kept.
        channels.remove(id); // re-resolve the player next packet
    }

    void clear() {
        // Name mappings are cleared too, so audio for every speaker is dropped until setSpeaker is
        // called again.
        speakerNames.clear();
        channels.clear();
        mateChannels.clear();
    }

    private void onStarted(VoicechatServerStartedEvent event) {
        VoicechatServerApi a = event.getVoicechat();
        api = a;
        // Own volume slider for the relayed audio; failure is only logged.
        try {
            VolumeCategory category = a.volumeCategoryBuilder()
                    .setId(CATEGORY)
                    .setName("Nexus (Bedrock)")
                    .setDescription("Bedrock, phone and console players talking through Nexus")
                    .build();
            a.registerVolumeCategory(category);
        } catch (Throwable t) {
            plugin.getLogger().warning("Couldn't add the Nexus volume slider to Simple Voice Chat: "
                    + t.getMessage());
        }
        plugin.svcReady();
    }

    private void onMicrophone(MicrophonePacketEvent event) {
        VoicechatConnection conn = event.getSenderConnection();
        if (conn == null) return;
        // Empty or null payloads are dropped before they reach the link.
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) return;
        plugin.link().sendAudio(conn.getPlayer().getUuid(), opus);
    }

    private void onConnected(PlayerConnectedEvent event) {
        VoicechatConnection conn = event.getConnection();
        // The player's disabled flag at connection time is reported along with the join.
        plugin.svcJoined(conn.getPlayer().getUuid(), conn.isDisabled());
    }

    private void onStateChanged(PlayerStateChangedEvent event) {
        // Players without the mod get their state set by the bridge itself; ignore those changes.
        VoicechatConnection conn = event.getConnection();
        if (conn != null && !conn.isInstalled()) return;
        // A null connection passes the check above and is still reported.
        if (event.isDisconnected()) plugin.svcLeft(event.getPlayerUuid());
        else plugin.svcState(event.getPlayerUuid(), event.isDisabled());
    }

    /** Voice from Nexus arrived over the link: replay it from the speaker's player. */
    void playFromNexus(String speakerId, byte[] opus) {
        VoicechatServerApi a = api;
        if (a == null) return;
        String voiceName = speakerNames.get(speakerId);
        // Unknown speakers and speakers not online here are dropped packet by packet without any
        // error.
        if (voiceName == null) return;
        Player avatar = plugin.playerByVoiceName(voiceName);
        if (avatar == null) return; // speaker not online here
        Channel channel = channels.get(speakerId);
        // The channel is rebuilt when none is cached, when SVC has closed it, or when the voice
        // name now resolves to a different player; otherwise the cached one is reused.
        if (channel == null || channel.audio().isClosed()
                || !channel.player().equals(avatar.getUniqueId())) {
            EntityAudioChannel audio = a.createEntityAudioChannel(UUID.randomUUID(),
                    a.fromEntity(avatar));
            // A null channel drops only this packet; the next packet tries again.
            if (audio == null) return;
            audio.setCategory(CATEGORY);
            audio.setDistance(distance);
            channel = new Channel(avatar.getUniqueId(), audio);
            channels.put(speakerId, channel);
        }
        channel.audio().send(opus);
        SvcGroups g = groups;
        // toFarMates skips mates in range of the entity channel, so nobody hears the same packet
        // twice.
        if (g != null) toFarMates(a, speakerId, voiceName, avatar, opus, g.groupMates(voiceName));
    }

    /**
     * Group mates within {@code distance} in the same world already hear the entity channel above;
     * the others get a static channel instead, recreated when the mate changes world.
     */
    private void toFarMates(VoicechatServerApi a, String speakerId, String voiceName, Player avatar,
                            byte[] opus, List<UUID> mates) {
        if (mates.isEmpty()) return;
        // Squared distances avoid a square root: with distance 32 the limit is 1024, so a mate 30
        // blocks away (900) is skipped and one 40 blocks away (1600) gets a static channel.
        double range = (double) distance * distance;
        World sw = avatar.getWorld();
        for (UUID mateId : mates) {
            Player mate = Bukkit.getPlayer(mateId);
            if (mate == null) continue;
            World mw = mate.getWorld();
            if (mw.equals(sw) && mate.getLocation().distanceSquared(avatar.getLocation()) <= range)
                continue; // same world + in range: the entity channel already delivers this pair
            VoicechatConnection mc = a.getConnectionOf(mateId);
            // Mates with no SVC connection cannot receive static audio and are skipped.
            if (mc == null) continue;
            // One channel per speaker–listener pair; prune splits this key at the '|' to recover
            // both parts.
            String key = speakerId + "|" + mateId;
            Mate m = mateChannels.get(key);
            if (m == null || m.audio().isClosed() || !m.world().equals(mw.getUID())) {
                StaticAudioChannel sa = a.createStaticAudioChannel(UUID.randomUUID(),
                        a.fromServerLevel(mw), mc);
                // A failed creation skips only this mate for this packet.
                if (sa == null) continue;
                sa.setCategory(CATEGORY);
                m = new Mate(mw.getUID(), sa);
                mateChannels.put(key, m);
            }
            m.audio().send(opus);
        }
    }

    /** Cleanup for channels whose speaker or mate left. */
    void prune() {
        // Entries whose speaker id has no name or whose player is offline are removed from the map
        // without being closed here.
        channels.entrySet().removeIf(e -> {
            String voiceName = speakerNames.get(e.getKey());
            return voiceName == null || plugin.playerByVoiceName(voiceName) == null;
        });
        mateChannels.entrySet().removeIf(e -> {
            // Splitting at the first '|' gives the speaker id and the listener UUID as toFarMates
            // built them; entries whose speaker or listener is offline are removed.
            String[] p = e.getKey().split("[|]", 2);
            String voiceName = speakerNames.get(p[0]);
            return voiceName == null || plugin.playerByVoiceName(voiceName) == null
                    || Bukkit.getPlayer(UUID.fromString(p[1])) == null;
        });
    }
}
