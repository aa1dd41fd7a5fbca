/*
 * Stand-in for Simple Voice Chat's voice server: the BukkitVoicechatService plugins register with and the
 * VoicechatServerApi they get. Keeps connections, groups, audio channels and volume categories, and fires the
 * events to the handlers the plugins registered. No audio is processed.
 */
package standin.voicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import org.bukkit.World;
import org.bukkit.entity.Player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class VoiceServer implements VoicechatServerApi, BukkitVoicechatService {
    private record Handler(VoicechatPlugin plugin, Class<?> type, Consumer<Object> action) {}

    private record Category(String id, String name) implements VolumeCategory {
        @Override
        public String getId() {
            return id;
        }
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<UUID, VoiceConnection> connections = new LinkedHashMap<>();
    private final Map<UUID, VoiceGroup> groups = new LinkedHashMap<>();
    private final List<VoiceChannel> channels = new ArrayList<>();
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private double distance;
    private boolean running;

    // --- the service and the server's life ---

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> action) {
                handlers.add(new Handler(plugin, type, e -> action.accept(type.cast(e))));
            }
        });
        // A plugin registering after the start gets the start event on its own.
        if (running) fire(plugin, new VoiceEvents.Started(this));
    }

    void start(double distance) {
        this.distance = distance;
        running = true;
        fire(null, new VoiceEvents.Started(this));
    }

    void stop() {
        running = false;
        for (VoiceChannel c : channels) c.close();
        fire(null, new VoiceEvents.Stopped());
    }

    /** Runs the handlers registered for this event (only plugin's, unless plugin is null); true if not cancelled. */
    private boolean fire(VoicechatPlugin plugin, VoiceEvents.Base event) {
        for (Handler h : List.copyOf(handlers)) {
            if ((plugin == null || h.plugin() == plugin) && h.type().isInstance(event)) h.action().accept(event);
        }
        return !event.cancelled;
    }

    private boolean fire(VoiceEvents.Base event) {
        return fire(null, event);
    }

    // --- what players do ---

    /** A player's voice chat connects (mod) or they get a connection without the mod (not connected). */
    VoiceConnection connect(Player player, boolean mod) {
        VoiceConnection c = connections.get(player.getUniqueId());
        if (c == null || c.isInstalled() != mod) {
            if (c != null) drop(c);
            c = new VoiceConnection(this, player, mod);
            connections.put(player.getUniqueId(), c);
        }
        if (mod && !c.connected) {
            c.connected = true;
            fire(new VoiceEvents.Connected(c));
            stateChanged(c);
        }
        return c;
    }

    /** The voice chat disconnects; the connection stays (not connected) while the player is online. */
    boolean disconnect(Player player) {
        VoiceConnection c = connections.get(player.getUniqueId());
        if (c == null || !c.connected) return false;
        c.connected = false;
        fire(new VoiceEvents.Disconnected(player.getUniqueId()));
        stateChanged(c);
        return true;
    }

    /** The player left the server. */
    void quit(Player player) {
        VoiceConnection c = connections.get(player.getUniqueId());
        if (c == null) return;
        if (c.connected) {
            c.connected = false;
            fire(new VoiceEvents.Disconnected(player.getUniqueId()));
            stateChanged(c);
        }
        drop(c);
    }

    private void drop(VoiceConnection c) {
        VoiceGroup g = c.group;
        c.group = null;
        connections.remove(c.player().getUniqueId(), c);
        removeIfEmpty(g);
    }

    /** One microphone packet from a connected player; true if no handler cancelled it. */
    boolean talk(VoiceConnection c, byte[] opus) {
        return fire(new VoiceEvents.Microphone(c, opus));
    }

    /** The player makes a group in the voice chat menu and is put in it, unless CreateGroupEvent is cancelled. */
    VoiceGroup createGroup(VoiceConnection c, String name, String password) {
        VoiceGroup g = new VoiceGroup.Builder(this).setName(name).setPassword(password).build();
        if (!fire(new VoiceEvents.Create(c, g))) return null;
        place(c, g);
        return g;
    }

    VoiceGroup groupNamed(String name) {
        for (VoiceGroup g : groups.values()) {
            if (g.getName().equalsIgnoreCase(name)) return g;
        }
        return null;
    }

    // --- state changes, from players or from the api ---

    void stateChanged(VoiceConnection c) {
        fire(new VoiceEvents.StateChanged(c));
    }

    /** Join (group) or leave (null) after the cancellable JoinGroupEvent / LeaveGroupEvent; false if cancelled. */
    boolean moveTo(VoiceConnection c, VoiceGroup group) {
        if (c.group == group) return true;
        VoiceEvents.Base event = group == null ? new VoiceEvents.Leave(c, c.group) : new VoiceEvents.Join(c, group);
        if (!fire(event)) return false;
        place(c, group);
        return true;
    }

    private void place(VoiceConnection c, VoiceGroup group) {
        VoiceGroup from = c.group;
        c.group = group;
        if (group != null) add(group);
        removeIfEmpty(from);
        stateChanged(c);
    }

    void add(VoiceGroup group) {
        groups.putIfAbsent(group.getId(), group);
    }

    private void removeIfEmpty(VoiceGroup g) {
        if (g == null || g.isPersistent()) return;
        for (VoiceConnection c : connections.values()) {
            if (c.group == g) return;
        }
        groups.remove(g.getId());
    }

    // --- VoicechatServerApi ---

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return connections.get(playerUuid);
    }

    @Override
    public Entity fromEntity(Object entity) {
        return new VoiceEntity((org.bukkit.entity.Entity) entity);
    }

    @Override
    public ServerLevel fromServerLevel(Object serverLevel) {
        return new VoiceLevel((World) serverLevel);
    }

    @Override
    public double getVoiceChatDistance() {
        return distance;
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        VoiceChannel.FromEntity c = new VoiceChannel.FromEntity(((VoiceEntity) entity).entity(), (float) distance);
        channels.add(c);
        return c;
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection) {
        VoiceChannel.ToPlayer c = new VoiceChannel.ToPlayer(((VoiceLevel) level).world(), ((VoiceConnection) connection).player());
        channels.add(c);
        return c;
    }

    @Override
    public Group.Builder groupBuilder() {
        return new VoiceGroup.Builder(this);
    }

    @Override
    public Group getGroup(UUID groupId) {
        return groups.get(groupId);
    }

    @Override
    public Collection<Group> getGroups() {
        return List.copyOf(groups.values());
    }

    /** Removes the group; its members end up in no group. */
    @Override
    public boolean removeGroup(UUID groupId) {
        VoiceGroup g = groups.remove(groupId);
        if (g == null) return false;
        for (VoiceConnection c : List.copyOf(connections.values())) {
            if (c.group != g) continue;
            c.group = null;
            stateChanged(c);
        }
        return true;
    }

    @Override
    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VolumeCategory.Builder() {
            private String id;
            private String name;

            @Override
            public VolumeCategory.Builder setId(String id) {
                this.id = id;
                return this;
            }

            @Override
            public VolumeCategory.Builder setName(String name) {
                this.name = name;
                return this;
            }

            @Override
            public VolumeCategory.Builder setDescription(String description) {
                return this; // the tooltip is shown nowhere here

            }

            @Override
            public VolumeCategory build() {
                return new Category(id, name);
            }
        };
    }

    @Override
    public void registerVolumeCategory(VolumeCategory category) {
        categories.put(category.getId(), (Category) category);
    }

    // --- for the verbs and tests ---

    /** Every audio channel made so far, oldest first. */
    public List<VoiceChannel> channels() {
        return channels;
    }

    /** The registered volume categories: id -> name. */
    public Map<String, String> categories() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Category c : categories.values()) out.put(c.id(), c.name());
        return out;
    }
}
