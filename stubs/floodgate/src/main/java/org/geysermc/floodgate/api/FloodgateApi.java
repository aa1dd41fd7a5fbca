/* Stand-in for Floodgate's org.geysermc.floodgate.api.FloodgateApi: which players are Bedrock players, and sending them forms. */
package org.geysermc.floodgate.api;

import java.util.UUID;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import standin.floodgate.FloodgateStandIn;

public interface FloodgateApi {
    /** The API of the loaded floodgate plugin, or null while it is not loaded. */
    static FloodgateApi getInstance() {
        return FloodgateStandIn.api();
    }

    boolean isFloodgatePlayer(UUID uuid);

    FloodgatePlayer getPlayer(UUID uuid);

    boolean sendForm(UUID uuid, FormBuilder<?, ?, ?> formBuilder);
}
