/* Stand-in for Simple Voice Chat's StaticAudioChannel: audio played to one player without direction. */
package de.maxhenkel.voicechat.api.audiochannel;

public interface StaticAudioChannel extends AudioChannel {
}
