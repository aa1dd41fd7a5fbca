/* Stand-in for Paper's org.bukkit.command.Command: a command a plugin declares. */
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;

    public Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
