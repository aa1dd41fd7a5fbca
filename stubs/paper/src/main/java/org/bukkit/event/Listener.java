/* Stand-in for Paper's org.bukkit.event.Listener: marks a class holding @EventHandler methods. */
package org.bukkit.event;

public interface Listener {
}
