/* Stand-in for Cloudburst Protocol's EntityDataType: the key of one kind of entity data, typed by its value. */
package org.cloudburstmc.protocol.bedrock.data.entity;

public final class EntityDataType<T> {
    private final String name;

    EntityDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
