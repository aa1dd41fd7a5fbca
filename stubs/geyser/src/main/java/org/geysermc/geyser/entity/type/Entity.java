/* Stand-in for Geyser's org.geysermc.geyser.entity.type.Entity: an entity as one Bedrock client knows it (runtime id, name tag). */
package org.geysermc.geyser.entity.type;

public class Entity {
    private final long geyserId;
    private final String nametag;

    public Entity(long geyserId, String nametag) {
        this.geyserId = geyserId;
        this.nametag = nametag;
    }

    /** The runtime id the Bedrock client addresses this entity by. */
    public long geyserId() {
        return geyserId;
    }

    public String getNametag() {
        return nametag;
    }

    public boolean isValid() {
        return true;
    }
}
