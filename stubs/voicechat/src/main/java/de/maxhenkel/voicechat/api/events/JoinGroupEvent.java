/* Stand-in for Simple Voice Chat's JoinGroupEvent: a player joins a group (cancellable). */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface JoinGroupEvent extends Event {
    Group getGroup();

    VoicechatConnection getConnection();
}
