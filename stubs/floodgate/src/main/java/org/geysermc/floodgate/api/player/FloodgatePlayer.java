/* Stand-in for Floodgate's org.geysermc.floodgate.api.player.FloodgatePlayer: a Bedrock player's gamertag and device. */
package org.geysermc.floodgate.api.player;

import org.geysermc.floodgate.util.DeviceOs;

public interface FloodgatePlayer {
    String getUsername();

    DeviceOs getDeviceOs();
}
