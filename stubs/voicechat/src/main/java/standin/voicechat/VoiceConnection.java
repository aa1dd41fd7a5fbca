/*
 * Stand-in for Simple Voice Chat's VoicechatConnection: a live view of one player's voice chat state
 * (mod installed, connected, disabled, group). Changes go through VoiceServer, which fires the events.
 */
package standin.voicechat;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import org.bukkit.entity.Player;

public final class VoiceConnection implements VoicechatConnection {
    private final VoiceServer server;
    private final Player player;
    private final boolean installed;
    boolean connected;
    boolean disabled;
    VoiceGroup group;

    VoiceConnection(VoiceServer server, Player player, boolean installed) {
        this.server = server;
        this.player = player;
        this.installed = installed;
    }

    /** The Bukkit player behind this connection. */
    public Player player() {
        return player;
    }

    @Override
    public ServerPlayer getPlayer() {
        return new VoiceEntity(player);
    }

    @Override
    public boolean isInstalled() {
        return installed;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConnected(boolean connected) {
        if (this.connected == connected) return;
        this.connected = connected;
        server.stateChanged(this);
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        if (this.disabled == disabled) return;
        this.disabled = disabled;
        server.stateChanged(this);
    }

    @Override
    public Group getGroup() {
        return group;
    }

    @Override
    public void setGroup(Group group) {
        server.moveTo(this, (VoiceGroup) group);
    }
}
