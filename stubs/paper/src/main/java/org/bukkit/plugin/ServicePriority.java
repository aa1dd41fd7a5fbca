/* Stand-in for Paper's org.bukkit.plugin.ServicePriority: ranks providers of one service. */
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
