/* Stand-in for Simple Voice Chat's VoicechatServerStartedEvent: the voice server is up, here is its api. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent extends Event {
    VoicechatServerApi getVoicechat();
}
