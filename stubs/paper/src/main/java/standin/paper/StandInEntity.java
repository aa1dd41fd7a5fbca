/* Stand-in for a Paper entity: a type, a place and an optional custom name. */
package standin.paper;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInEntity implements Entity {
    private final UUID id;
    private final EntityType type;
    private Location location;
    private Component customName;
    private boolean valid;

    /** A new entity, already in its location's world. */
    public StandInEntity(EntityType type, UUID id, Location location) {
        this(type, id, location, true);
    }

    StandInEntity(EntityType type, UUID id, Location location, boolean spawn) {
        this.type = type;
        this.id = id;
        this.location = location.clone();
        this.valid = spawn;
        if (spawn) ((StandInWorld) location.getWorld()).entities.add(this);
    }

    void spawn() {
        valid = true;
        ((StandInWorld) location.getWorld()).entities.add(this);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public String getName() {
        // Without a custom name this gives the lower-case type constant, such as "zombie", where
        // Paper gives the entity's display name.
        return customName != null ? Text.plain(customName) : type.name().toLowerCase();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity, across worlds too; no events (the server fires those). */
    void place(Location to) {
        if (to.getWorld() != location.getWorld()) {
            ((StandInWorld) location.getWorld()).entities.remove(this);
            if (valid) ((StandInWorld) to.getWorld()).entities.add(this);
        }
        location = to.clone();
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component customName) {
        this.customName = customName;
    }

    @Override
    public void remove() {
        valid = false;
        ((StandInWorld) location.getWorld()).entities.remove(this);
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public boolean hasPermission(String name) {
        // Always false here, while on Paper an entity that isn't op still holds permissions whose
        // default is true.
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public String toString() {
        return type + "{" + getName() + "," + id + "}";
    }
}
