/* Stand-in for Paper's org.bukkit.command.TabExecutor: both executor and completer. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
