/* Stand-in for Simple Voice Chat's VoicechatPlugin: what a plugin hands to the voice chat. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void registerEvents(EventRegistration registration) {
    }
}
