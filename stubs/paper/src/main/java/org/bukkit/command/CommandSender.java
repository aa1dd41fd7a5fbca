/* Stand-in for Paper's org.bukkit.command.CommandSender: who runs a command; an Adventure audience. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();
}
