/* Stand-in for Simple Voice Chat's PlayerStateChangedEvent: connected, disabled or group changed. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

import java.util.UUID;

public interface PlayerStateChangedEvent extends Event {
    boolean isDisabled();

    boolean isDisconnected();

    UUID getPlayerUuid();

    VoicechatConnection getConnection();
}
