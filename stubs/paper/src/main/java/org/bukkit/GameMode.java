/* Stand-in for Paper's org.bukkit.GameMode: how a player plays. */
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
