/* Stand-in for Simple Voice Chat's VoicechatConnection: one player's voice chat state. */
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    boolean isInstalled();

    boolean isConnected();

    void setConnected(boolean connected);

    boolean isDisabled();

    void setDisabled(boolean disabled);

    Group getGroup();

    void setGroup(Group group);
}
