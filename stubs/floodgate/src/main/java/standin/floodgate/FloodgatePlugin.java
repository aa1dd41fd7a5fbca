/* Stand-in for the Floodgate plugin on Paper: publishes the FloodgateApi, forgets players who quit, and adds the console verbs bedrock and form. */
package standin.floodgate;

import java.util.Arrays;
import java.util.Locale;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.util.DeviceOs;
import standin.paper.StandInServer;

public final class FloodgatePlugin extends JavaPlugin implements Listener {
    private FloodgateStandIn api;

    @Override
    public void onLoad() {
        StandInServer server = (StandInServer) getServer();
        api = new FloodgateStandIn(server);
        FloodgateStandIn.set(api);
        // Floodgate has no such verb, since its Bedrock players come through Geyser; here a
        // console line joins one directly, as GOOGLE unless a device is named, e.g. "bedrock Steve
        // op ios".
        server.verb("bedrock", "<gamertag> [op] [device]", a -> {
            boolean op = false;
            DeviceOs device = DeviceOs.GOOGLE;
            for (String x : Arrays.copyOfRange(a, 1, a.length)) {
                if (x.equalsIgnoreCase("op")) op = true;
                else device = DeviceOs.valueOf(x.toUpperCase(Locale.ROOT));
            }
            Player p = api.bedrockJoin(a[0], op, device);
            if (p != null) getLogger().info("Bedrock player " + a[0] + " (" + device + ") joined as " + p.getName() + " " + p.getUniqueId());
        });
        server.verb("form", "<name> [button index|true|false|v1,v2,...|close]", a -> {
            Player p = api.named(a[0]);
            StandInForm<?> form = FloodgateStandIn.form(p.getUniqueId());
            if (form != null && a.length == 1) api.print(p, form);
            else if (form == null || !api.reply(p.getUniqueId(), String.join(" ", Arrays.copyOfRange(a, 1, a.length))))
                server.print("[form " + p.getName() + "] (no form open)");
        });
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        if (FloodgateStandIn.api() == api) FloodgateStandIn.set(null);
    }

    // MONITOR, so other plugins' quit handlers still see a Bedrock player
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        api.quit(event.getPlayer().getUniqueId());
    }
}
