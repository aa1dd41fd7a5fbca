/* Stand-in for Simple Voice Chat's VoicechatServerApi: connections, groups, audio channels. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.Collection;
import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    VoicechatConnection getConnectionOf(UUID playerUuid);

    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    @Deprecated
    StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection);

    Group.Builder groupBuilder();

    Group getGroup(UUID groupId);

    Collection<Group> getGroups();

    boolean removeGroup(UUID groupId);

    void registerVolumeCategory(VolumeCategory category);
}
