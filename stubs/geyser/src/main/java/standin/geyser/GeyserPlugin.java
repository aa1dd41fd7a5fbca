/* Stand-in for the Geyser-Spigot plugin: publishes the GeyserApi and adds the console verb geyser (packets, print). */
package standin.geyser;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.geyser.session.GeyserSession;
import standin.paper.StandInServer;

/**
 * Unlike Geyser-Spigot, this starts no Bedrock listener: onLoad publishes a GeyserStandIn as the
 * API, adds a console verb that prints a player's last sent packets (20 by default), and onDisable
 * clears it.
 */
public final class GeyserPlugin extends JavaPlugin {
    private GeyserStandIn geyser;

    @Override
    public void onLoad() {
        StandInServer server = (StandInServer) getServer();
        geyser = new GeyserStandIn(server);
        GeyserStandIn.set(geyser);
        server.verb("geyser", "packets <name> [count] | print <on|off>", a -> {
            if (a[0].equalsIgnoreCase("print")) {
                geyser.print(a[1].equalsIgnoreCase("on"));
                return;
            }
            if (!a[0].equalsIgnoreCase("packets")) throw new IllegalArgumentException("packets or print");
            Player p = server.getPlayerExact(a[1]);
            if (p == null) p = server.getPlayerExact("." + a[1]);
            if (p == null) throw new IllegalArgumentException("no player " + a[1] + " online");
            GeyserSession s = geyser.connectionByUuid(p.getUniqueId());
            if (s == null) {
                server.print("[geyser] " + p.getName() + " has no Geyser session (not a Bedrock player)");
                return;
            }
            List<BedrockPacket> all = s.packets();
            int count = a.length > 2 ? Integer.parseInt(a[2]) : 20;
            server.print("[geyser] " + p.getName() + " received " + all.size() + " packets" + (all.size() > count ? ", the last " + count + ":" : ":"));
            for (BedrockPacket packet : all.subList(Math.max(0, all.size() - count), all.size()))
                server.print(GeyserStandIn.line(p, packet));
        });
    }

    @Override
    public void onDisable() {
        if (GeyserStandIn.instance() == geyser) GeyserStandIn.set(null);
    }
}
