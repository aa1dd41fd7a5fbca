/* Stand-in for Cloudburst Protocol's SetEntityDataPacket: new entity data (here: the name tag) for one entity, sent to a Bedrock client. */
package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;

public class SetEntityDataPacket implements BedrockPacket {
    private long runtimeEntityId;
    private final EntityDataMap metadata = new EntityDataMap();

    public long getRuntimeEntityId() {
        return runtimeEntityId;
    }

    public void setRuntimeEntityId(long runtimeEntityId) {
        this.runtimeEntityId = runtimeEntityId;
    }

    public EntityDataMap getMetadata() {
        return metadata;
    }

    /** As the stand-in records it: "nametag: id text". */
    @Override
    public String toString() {
        return "nametag: " + runtimeEntityId + " " + metadata.get(EntityDataTypes.NAME);
    }
}
