/* Stand-in for Paper's org.bukkit.event.EventPriority: the order handlers run in. */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
