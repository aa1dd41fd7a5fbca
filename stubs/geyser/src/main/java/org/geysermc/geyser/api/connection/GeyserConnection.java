/* Stand-in for Geyser's org.geysermc.geyser.api.connection.GeyserConnection: one Bedrock player's connection. */
package org.geysermc.geyser.api.connection;

public interface GeyserConnection {
}
