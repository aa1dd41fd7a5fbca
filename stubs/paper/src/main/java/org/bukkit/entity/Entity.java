/* Stand-in for Paper's org.bukkit.entity.Entity: something in a world. */
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Lacks most Paper Entity methods, such as teleport.
 */
public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    Component customName();

    void customName(Component customName);

    void remove();
}
