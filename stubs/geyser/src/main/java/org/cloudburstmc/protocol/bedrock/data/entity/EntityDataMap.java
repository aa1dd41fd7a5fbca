/* Stand-in for Cloudburst Protocol's EntityDataMap: the entity data a packet carries, by key. */
package org.cloudburstmc.protocol.bedrock.data.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EntityDataMap {
    private final Map<EntityDataType<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T put(EntityDataType<T> type, T value) {
        return (T) values.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataType<T> type) {
        return (T) values.get(type);
    }
}
