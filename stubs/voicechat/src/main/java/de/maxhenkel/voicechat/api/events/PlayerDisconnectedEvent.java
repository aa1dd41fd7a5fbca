/* Stand-in for Simple Voice Chat's PlayerDisconnectedEvent: a player's voice chat disconnected. */
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface PlayerDisconnectedEvent extends Event {
    UUID getPlayerUuid();
}
