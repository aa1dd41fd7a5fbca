/*
 * Stand-in for Simple Voice Chat's server audio channels (entity and static): instead of playing audio they
 * record every Opus frame sent to them, for `voice channels` and for tests.
 */
package standin.voicechat;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import java.util.ArrayList;
import java.util.List;

public abstract class VoiceChannel implements AudioChannel {
    private final List<byte[]> frames = new ArrayList<>();
    private String category;
    private boolean closed;

    @Override
    public void send(byte[] opusData) {
        if (!closed) frames.add(opusData);
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /** Closes the channel: it takes no more frames. */
    public void close() {
        closed = true;
    }

    /** Every frame received so far, in order. */
    public List<byte[]> frames() {
        return frames;
    }

    public String category() {
        return category;
    }

    /** One line for `voice channels`. */
    public String describe() {
        return what() + " (category " + category + "): " + frames.size() + " frame(s)" + (closed ? ", closed" : "");
    }

    abstract String what();

    /** Plays from an entity, heard within its distance. */
    public static final class FromEntity extends VoiceChannel implements EntityAudioChannel {
        private final Entity entity;
        private float distance;

        FromEntity(Entity entity, float distance) {
            this.entity = entity;
            this.distance = distance;
        }

        public Entity from() {
            return entity;
        }

        public float distance() {
            return distance;
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }

        @Override
        String what() {
            return "entity channel from " + entity.getName() + ", distance " + distance;
        }
    }

    /** Plays to one player, without direction. */
    public static final class ToPlayer extends VoiceChannel implements StaticAudioChannel {
        private final World world;
        private final Player player;

        ToPlayer(World world, Player player) {
            this.world = world;
            this.player = player;
        }

        public Player to() {
            return player;
        }

        public World world() {
            return world;
        }

        @Override
        String what() {
            return "static channel to " + player.getName() + " in " + world.getName();
        }
    }
}
