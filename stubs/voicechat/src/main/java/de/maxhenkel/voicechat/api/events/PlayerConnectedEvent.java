/* Stand-in for Simple Voice Chat's PlayerConnectedEvent: a player's voice chat connected. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface PlayerConnectedEvent extends Event {
    VoicechatConnection getConnection();
}
