/* Stand-in for Paper's org.bukkit.event.Cancellable: an event listeners may cancel. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
