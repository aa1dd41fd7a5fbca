/* Stand-in for Geyser's org.geysermc.geyser.api.GeyserApi: the running Geyser and the Bedrock connections it holds. */
package org.geysermc.geyser.api;

import java.util.UUID;
import org.geysermc.geyser.api.connection.GeyserConnection;
import standin.geyser.GeyserStandIn;

public interface GeyserApi {
    /** The running Geyser, or null while the Geyser-Spigot plugin is not loaded. */
    static GeyserApi api() {
        return GeyserStandIn.instance();
    }

    /** The connection of an online Bedrock player, or null. */
    GeyserConnection connectionByUuid(UUID uuid);
}
