/* Part of the Paper stand-in: the console verbs for what players do. */
package standin.paper;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.Arrays;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;

final class Verbs {
    private final StandInServer server;

    private Verbs(StandInServer server) {
        this.server = server;
    }

    static void addAll(StandInServer s) {
        Verbs v = new Verbs(s);
        s.verb("help", "", a -> v.help());
        s.verb("join", "<name> [op]", a -> s.join(a[0], StandInServer.offlineId(a[0]), a.length > 1 && a[1].equalsIgnoreCase("op")));
        s.verb("quit", "<name>", a -> s.quit(v.player(a[0])));
        s.verb("list", "", a -> v.list());
        s.verb("as", "<name> <command line>", a -> s.dispatchCommand(v.player(a[0]), v.rest(a, 1)));
        s.verb("tab", "<name|console> <partial command line>", v::tab);
        s.verb("chat", "<name> <text>", a -> v.chat(v.player(a[0]), v.rest(a, 1)));
        s.verb("move", "<name> <x> <y> <z> [yaw]", a -> v.move(v.player(a[0]), num(a[1]), num(a[2]), num(a[3]), a.length > 4 ? (float) num(a[4]) : null));
        s.verb("look", "<name> <yaw>", a -> {
            Location l = v.player(a[0]).getLocation();
            v.move(v.player(a[0]), l.getX(), l.getY(), l.getZ(), (float) num(a[1]));
        });
        s.verb("teleport", "<name> <world> <x> <y> <z> [cause]", v::teleport);
        s.verb("portal", "<name> <world>", a -> v.portal(v.player(a[0]), v.world(a[1])));
        s.verb("respawn", "<name>", a -> v.respawn(v.player(a[0])));
        s.verb("break", "<name>", a -> v.fire("break", v.player(a[0]), new BlockBreakEvent(v.player(a[0]))));
        s.verb("place", "<name>", a -> v.fire("place", v.player(a[0]), new BlockPlaceEvent(v.player(a[0]))));
        s.verb("interact", "<name>", a -> v.fire("interact", v.player(a[0]), new PlayerInteractEvent(v.player(a[0]))));
        s.verb("drop", "<name> [slot]", a -> v.drop(v.player(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 0));
        s.verb("hit", "<name> <target>", a -> v.hit(v.player(a[0]), a[1]));
        s.verb("give", "<name> <material> [amount] [slot]", v::give);
        s.verb("summon", "<type> [name] [world]", v::summon);
        s.verb("inv", "<name> [ender]", a -> v.inv(v.player(a[0]), a.length > 1));
        s.verb("entities", "[world]", a -> v.entities(a.length > 0 ? v.world(a[0]) : null));
        s.verb("titles", "<on|off>", a -> s.titles(a[0].equalsIgnoreCase("on")));
        s.verb("stop", "", a -> s.stop());
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private StandInPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return (StandInPlayer) p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private String rest(String[] a, int from) {
        if (a.length <= from) throw new IllegalArgumentException("missing text");
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    private static String at(Location l) {
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " yaw " + l.getYaw();
    }

    private void help() {
        server.print("Console verbs (any other line is a command run by the console):");
        for (String u : server.verbUsages()) server.print("  " + u);
    }

    private void list() {
        server.print("Online (" + server.getOnlinePlayers().size() + "):");
        for (Player p : server.getOnlinePlayers())
            server.print("  " + p.getName() + " " + p.getUniqueId() + (p.isOp() ? " op" : "") + " in " + at(p.getLocation()));
    }

    private void tab(String[] a) {
        CommandSender sender = a[0].equalsIgnoreCase("console") ? server.getConsoleSender() : player(a[0]);
        server.print("[tab] " + String.join(" ", server.tabComplete(sender, a.length > 1 ? rest(a, 1) : "")));
    }

    private void chat(StandInPlayer p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(true, p, Component.text(text));
        server.plugins().callEvent(e);
        // Prints a vanilla-style line itself and never uses the event's renderer or viewers, which
        // Paper uses to build and send each viewer's message.
        if (!e.isCancelled()) server.announce("<" + p.getName() + "> " + Text.plain(e.message()));
    }

    private void move(StandInPlayer p, double x, double y, double z, Float yaw) {
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, yaw != null ? yaw : from.getYaw(), from.getPitch());
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        server.plugins().callEvent(e);
        if (e.isCancelled()) {
            server.print("[move " + p.getName() + "] cancelled");
            return;
        }
        server.moveTo(p, e.getTo());
        server.print("[move " + p.getName() + "] at " + at(p.getLocation()));
    }

    private void teleport(String[] a) {
        StandInPlayer p = player(a[0]);
        Location to = new Location(world(a[1]), num(a[2]), num(a[3]), num(a[4]), p.getLocation().getYaw(), p.getLocation().getPitch());
        TeleportCause cause = a.length > 5 ? TeleportCause.valueOf(a[5].toUpperCase()) : TeleportCause.COMMAND;
        boolean done = server.teleport(p, to, cause);
        server.print("[teleport " + p.getName() + "] " + (done ? "at " + at(p.getLocation()) : "cancelled"));
    }

    private void portal(StandInPlayer p, World to) {
        TeleportCause cause = to.getEnvironment() == World.Environment.THE_END
                || p.getWorld().getEnvironment() == World.Environment.THE_END ? TeleportCause.END_PORTAL : TeleportCause.NETHER_PORTAL;
        // Arrives at the target world's spawn with no coordinate scaling or portal search, unlike
        // Paper.
        boolean done = server.teleport(p, ((StandInWorld) to).spawn(), cause);
        server.print("[portal " + p.getName() + "] " + (done ? "at " + at(p.getLocation()) : "cancelled"));
    }

    private void respawn(StandInPlayer p) {
        // Respawn always starts at the first world's spawn; Paper uses the player's bed or respawn
        // anchor when one is set.
        PlayerRespawnEvent e = new PlayerRespawnEvent(p, ((StandInWorld) server.getWorlds().get(0)).spawn());
        server.plugins().callEvent(e);
        server.moveTo(p, e.getRespawnLocation());
        server.print("[respawn " + p.getName() + "] at " + at(p.getLocation()));
    }

    private boolean fire(String what, Player p, Event e) {
        server.plugins().callEvent(e);
        boolean cancelled = ((Cancellable) e).isCancelled();
        server.print("[" + what + " " + p.getName() + "] " + (cancelled ? "cancelled" : "done"));
        return !cancelled;
    }

    private void drop(StandInPlayer p, int slot) {
        ItemStack held = p.getInventory().getItem(slot);
        if (held == null) {
            server.print("[drop " + p.getName() + "] nothing in slot " + slot);
            return;
        }
        StandInItem item = new StandInItem(held, p.getLocation());
        if (fire("drop", p, new PlayerDropItemEvent(p, item))) {
            p.getInventory().setItem(slot, null);
            item.spawn();
        }
    }

    private void hit(StandInPlayer p, String target) {
        Entity victim = server.getPlayerExact(target);
        for (World w : server.getWorlds())
            for (Entity e : w.getEntities())
                if (victim == null && (e.getUniqueId().toString().equals(target) || e.getName().equalsIgnoreCase(target))) victim = e;
        if (victim == null) throw new IllegalArgumentException("no entity " + target);
        // Damage is fixed at 1.0 and only the event fires here; no health change follows.
        fire("hit", p, new EntityDamageByEntityEvent(p, victim, 1.0));
    }

    private void give(String[] a) {
        StandInPlayer p = player(a[0]);
        Material m = Material.matchMaterial(a[1]);
        if (m == null || !m.isItem()) throw new IllegalArgumentException("no item " + a[1]);
        ItemStack stack = new ItemStack(m, a.length > 2 ? Integer.parseInt(a[2]) : 1);
        if (a.length > 3) {
            p.getInventory().setItem(Integer.parseInt(a[3]), stack);
            server.print("[give " + p.getName() + "] " + stack + " in slot " + a[3]);
        } else {
            boolean fit = p.getInventory().addItem(stack).isEmpty();
            server.print("[give " + p.getName() + "] " + stack + (fit ? "" : " (not all fit)"));
        }
    }

    private void summon(String[] a) {
        EntityType type = EntityType.fromName(a[0]);
        if (type == null || type == EntityType.PLAYER) throw new IllegalArgumentException("no entity type " + a[0]);
        World w = a.length > 2 ? world(a[2]) : server.getWorlds().get(0);
        // Summoned entities always appear at the world's spawn, never at a chosen position.
        Entity e = new StandInEntity(type, UUID.randomUUID(), ((StandInWorld) w).spawn());
        if (a.length > 1 && !a[1].equals("-")) e.customName(Component.text(a[1]));
        server.print("[summon] " + e.getType() + " " + e.getUniqueId() + " in " + w.getName());
    }

    private void inv(StandInPlayer p, boolean ender) {
        StandInInventory inv = (StandInInventory) (ender ? p.getEnderChest() : p.getInventory());
        for (String line : inv.describe().split("\n")) server.print(line);
    }

    private void entities(World only) {
        for (World w : server.getWorlds()) {
            if (only != null && w != only) continue;
            server.print(w.getName() + " (" + w.getEntities().size() + "):");
            for (Entity e : w.getEntities()) server.print("  " + e.getType() + " " + e.getName() + " " + e.getUniqueId());
        }
    }
}
