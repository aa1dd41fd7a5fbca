/* Stand-in for Simple Voice Chat's MicrophonePacket: Opus audio from a player's microphone. */
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket extends Packet {
    byte[] getOpusEncodedData();
}
