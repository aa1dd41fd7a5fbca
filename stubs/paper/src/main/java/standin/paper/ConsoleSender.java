/* Stand-in for Paper's console command sender: may do everything; what it is sent is printed plain. */
package standin.paper;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

final class ConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) server.print(line);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(Text.plain(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
