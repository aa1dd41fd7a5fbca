/* Stand-in for Simple Voice Chat's event objects: what VoiceServer hands to the plugins' handlers. */
package standin.voicechat;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LeaveGroupEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.UUID;

final class VoiceEvents {
    private VoiceEvents() {
    }

    /** Cancellation: only events made cancellable take it. */
    abstract static class Base implements Event {
        private final boolean cancellable;
        /**
         * Cancel state is kept here, but no isCancelled, isCancellable or getVoicechat is exposed,
         * which Simple Voice Chat's events offer.
         */
        boolean cancelled;

        Base(boolean cancellable) {
            this.cancellable = cancellable;
        }

        @Override
        public boolean cancel() {
            if (cancellable) cancelled = true;
            return cancelled;
        }
    }

    static final class Started extends Base implements VoicechatServerStartedEvent {
        private final VoicechatServerApi api;

        Started(VoicechatServerApi api) {
            super(false);
            this.api = api;
        }

        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }
    }

    static final class Stopped extends Base implements VoicechatServerStoppedEvent {
        Stopped() {
            super(false);
        }
    }

    static final class Connected extends Base implements PlayerConnectedEvent {
        private final VoicechatConnection connection;

        Connected(VoicechatConnection connection) {
            super(false);
            this.connection = connection;
        }

        @Override
        public VoicechatConnection getConnection() {
            return connection;
        }
    }

    static final class Disconnected extends Base implements PlayerDisconnectedEvent {
        private final UUID player;

        Disconnected(UUID player) {
            super(false);
            this.player = player;
        }

        @Override
        public UUID getPlayerUuid() {
            return player;
        }
    }

    /** The state as it was when the event fired. */
    static final class StateChanged extends Base implements PlayerStateChangedEvent {
        private final VoiceConnection connection;
        private final boolean disabled;
        private final boolean disconnected;

        StateChanged(VoiceConnection connection) {
            super(false);
            this.connection = connection;
            this.disabled = connection.isDisabled();
            this.disconnected = !connection.isConnected();
        }

        @Override
        public boolean isDisabled() {
            return disabled;
        }

        @Override
        public boolean isDisconnected() {
            return disconnected;
        }

        @Override
        public UUID getPlayerUuid() {
            return connection.player().getUniqueId();
        }

        @Override
        public VoicechatConnection getConnection() {
            return connection;
        }
    }

    static final class Microphone extends Base implements MicrophonePacketEvent {
        private final VoicechatConnection sender;
        private final MicrophonePacket packet;

        Microphone(VoicechatConnection sender, byte[] opus) {
            super(true);
            this.sender = sender;
            // The packet carries only the Opus bytes; Simple Voice Chat's packet also gives
            // whisper state and conversions to sound packets.
            this.packet = () -> opus;
        }

        @Override
        public MicrophonePacket getPacket() {
            return packet;
        }

        @Override
        public VoicechatConnection getSenderConnection() {
            return sender;
        }
    }

    /** Create, join and leave share their shape: a connection and a group, cancellable. */
    abstract static class GroupChange extends Base {
        private final VoicechatConnection connection;
        private final Group group;

        GroupChange(VoicechatConnection connection, Group group) {
            super(true);
            this.connection = connection;
            this.group = group;
        }

        public Group getGroup() {
            return group;
        }

        public VoicechatConnection getConnection() {
            return connection;
        }
    }

    static final class Create extends GroupChange implements CreateGroupEvent {
        Create(VoicechatConnection connection, Group group) {
            super(connection, group);
        }
    }

    static final class Join extends GroupChange implements JoinGroupEvent {
        Join(VoicechatConnection connection, Group group) {
            super(connection, group);
        }
    }

    static final class Leave extends GroupChange implements LeaveGroupEvent {
        Leave(VoicechatConnection connection, Group group) {
            super(connection, group);
        }
    }
}
