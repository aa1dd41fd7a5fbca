/* Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: the server console as a sender. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
