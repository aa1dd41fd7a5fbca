/* Stand-in for Simple Voice Chat's Entity: a game entity as the voice chat sees it. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();
}
