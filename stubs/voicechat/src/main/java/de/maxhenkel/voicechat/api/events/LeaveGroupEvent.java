/* Stand-in for Simple Voice Chat's LeaveGroupEvent: a player leaves a group (cancellable). */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface LeaveGroupEvent extends Event {
    Group getGroup();

    VoicechatConnection getConnection();
}
