/* Stand-in for Paper's org.bukkit.World: a named world of one environment holding entities. */
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    List<Entity> getEntities();

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
