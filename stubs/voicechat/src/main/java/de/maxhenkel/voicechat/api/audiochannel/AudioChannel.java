/* Stand-in for Simple Voice Chat's AudioChannel: server-side audio sent to players. */
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
    void send(byte[] opusData);

    void setCategory(String category);

    boolean isClosed();
}
