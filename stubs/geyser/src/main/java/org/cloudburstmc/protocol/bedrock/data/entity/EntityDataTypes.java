/* Stand-in for Cloudburst Protocol's EntityDataTypes: the entity data keys (only the name tag is used). */
package org.cloudburstmc.protocol.bedrock.data.entity;

public final class EntityDataTypes {
    public static final EntityDataType<String> NAME = new EntityDataType<>("NAME");

    private EntityDataTypes() {
    }
}
