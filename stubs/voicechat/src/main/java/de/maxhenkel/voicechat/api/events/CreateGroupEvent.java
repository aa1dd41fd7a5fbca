/* Stand-in for Simple Voice Chat's CreateGroupEvent: a player creates a group (cancellable). */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface CreateGroupEvent extends Event {
    Group getGroup();

    VoicechatConnection getConnection();
}
