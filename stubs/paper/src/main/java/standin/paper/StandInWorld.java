/* Stand-in for a Paper world: a name, an environment and the entities in it. */
package standin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class StandInWorld implements World {
    private final String name;
    private final Environment environment;
    private final UUID id;
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        // The UID follows from the name alone, so it repeats across runs, unlike Paper, which
        // stores it with the world's save.
        this.id = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Where players join, respawn and arrive through portals. */
    public Location spawn() {
        // Spawn is fixed at the same point in every world.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
