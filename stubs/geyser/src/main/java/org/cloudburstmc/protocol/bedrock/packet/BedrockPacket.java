/* Stand-in for Cloudburst Protocol's org.cloudburstmc.protocol.bedrock.packet.BedrockPacket: a packet sent to a Bedrock client. */
package org.cloudburstmc.protocol.bedrock.packet;

public interface BedrockPacket {
}
