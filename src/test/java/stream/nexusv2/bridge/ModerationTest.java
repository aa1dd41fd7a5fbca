/*
 * Exercises the moderation commands on a server whose links point at an address with no peer and
 * whose license is empty, so nothing depends on Nexus. Commands run from the console or as a
 * player through the harness. Results are read from console output, player messages, the saved
 * moderation.yml and config.yml, and entity counts. Console lines such as move, portal, break or
 * hit make a player act, and whether the act was cancelled shows in the newest printed line.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.floodgate.FloodgateStandIn;
import standin.paper.StandInPlayer;
import standin.paper.StandInServer;

/** J17 to J24, the moderation commands; they need no Nexus connection. */
class ModerationTest {

    @TempDir
    Path dir;
    private Harness h;

    @BeforeEach
    void start() throws Exception {
        // The empty license puts the link in setup, and no peer is started at either address.
        h = new Harness(dir, Harness.links("ws://127.0.0.1:9/", "ws://127.0.0.1:9/", ""));
    }

    @AfterEach
    void stop() {
        h.close();
    }

    private boolean last(String part) {
        var p = h.server.printed();
        // Only the newest console line is checked, so each action's result must be read right
        // after it runs.
        return p.get(p.size() - 1).contains(part);
    }

    @Test
    void banKicksRefusesAndUnbans() {
        StandInPlayer steve = h.join("Steve", false);
        // The trailing 2h is taken as the duration, so the reason saved and listed is griefing
        // spawn alone.
        h.console("nexus ban Steve griefing spawn 2h");
        // Banning an online player kicks him at once.
        assertFalse(steve.isOnline());
        assertTrue(h.printed("[kick Steve]"));
        // join returns null when the login is refused.
        assertNull(h.join("Steve", false));
        h.console("nexus banlist");
        assertTrue(h.printed("Steve - griefing spawn"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/NexusBridge/moderation.yml"));
        // A ban on a known player is stored under his UUID.
        assertEquals("griefing spawn", saved.getString("bans.id." + steve.getUniqueId() + ".reason"));
        h.console("nexus unban Steve");
        assertNotNull(h.join("Steve", false));
    }

    @Test
    void timedBanRunsOutAndOfflineNamesAreBanned() throws Exception {
        // Alex has never joined, so he is banned by name; the bare 1 has run out after the 1.1
        // second sleep below.
        h.console("nexus ban Alex spam 1");
        assertNull(h.join("Alex", false));
        Thread.sleep(1100);
        assertNotNull(h.join("Alex", false));
        // Logins, checked off the main thread, sweep run-out bans while new bans are written.
        for (int i = 0; i < 300; i++) h.console("nexus ban Gone" + i + " spam 0");
        // Started once the 300 zero-duration Gone bans exist, these logins overlap the 300 Keep
        // bans written below.
        Thread logins = new Thread(() -> {
            for (int i = 0; i < 300; i++) Bukkit.getPluginManager().callEvent(new AsyncPlayerPreLoginEvent(
                    "Gone" + i, InetAddress.getLoopbackAddress(), StandInServer.offlineId("Gone" + i)));
        });
        logins.start();
        for (int i = 0; i < 300; i++) h.console("nexus ban Keep" + i + " spam");
        logins.join();
        assertFalse(h.printed("Couldn't save moderation.yml"));
        // 300 name entries are left, the Keep bans, so Alex's and every Gone ban have been
        // removed.
        assertEquals(300, YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/NexusBridge/moderation.yml"))
                .getConfigurationSection("bans.name").getKeys(false).size());
        // A Bedrock player banned offline by gamertag is refused under the Floodgate name ".Kim".
        h.console("nexus ban Kim alt account");
        // Banned by the gamertag Kim, the Bedrock login is refused under .Kim.
        assertNull(FloodgateStandIn.join("Kim", false));
        // The kick text carries the reason after >> Reason:.
        assertTrue(h.printed("[kick .Kim] >> Reason: alt account"));
        h.console("nexus unban Kim");
        assertNotNull(FloodgateStandIn.join("Kim", false));
        // An admin can't be banned by another player.
        StandInPlayer op = h.join("Op", true);
        h.join("Mod", true);
        h.as(op, "nexus ban Mod");
        // Op and Mod are both admins, and a player can't ban an admin.
        assertTrue(Harness.saw(op, "You can't ban a Nexus admin"));
    }

    @Test
    void frozenPlayersOnlyLookAround() {
        StandInPlayer steve = h.join("Steve", false);
        h.join("Alex", false);
        h.console("give Steve dirt 1 0");
        h.console("nexus freeze Steve afk");
        h.console("move Steve 20 64 20 45");
        // The move is held in place, with X staying 0.5, but the yaw of 45 goes through.
        assertEquals(0.5, steve.getLocation().getX());
        assertEquals(45f, steve.getLocation().getYaw());
        // Each act must end with a cancelled line; the act's text labels the failing assertion.
        for (String act : new String[] {"break Steve", "place Steve", "interact Steve", "drop Steve", "hit Steve Alex",
                "teleport Steve world 9 64 9 ender_pearl", "portal Steve world_nether"}) {
            h.console(act);
            assertTrue(last("cancelled"), act);
        }
        h.console("nexus freezelist");
        // Steve is the only frozen player.
        assertTrue(h.printed("Frozen players: 1"));
        h.console("nexus unfreeze Steve");
        h.console("move Steve 20 64 20");
        // After unfreeze the same move goes through.
        assertEquals(20.0, steve.getLocation().getX());
    }

    @Test
    void opsAreNexusAdmins() {
        StandInPlayer steve = h.join("Steve", false);
        h.as(steve, "nexus banlist");
        // A non-admin is refused until nexus op.
        assertTrue(Harness.saw(steve, "You need to be a Nexus admin"));
        h.console("nexus op Steve");
        h.as(steve, "nexus banlist");
        // Once made an admin, Steve can list bans, and there are none.
        assertTrue(Harness.saw(steve, "Banned players: 0"));
        h.console("nexus oplist");
        assertTrue(h.printed("Nexus admins: 1"));
        h.console("nexus deop Steve");
        // The second deop finds nothing to remove and says so.
        h.console("nexus deop Steve");
        assertTrue(h.printed("Steve isn't a nexus admin"));
    }

    @Test
    void kick() {
        StandInPlayer steve = h.join("Steve", false);
        h.console("nexus kick Steve calm down");
        assertFalse(steve.isOnline());
        // The words after the name become the kick message.
        assertTrue(h.printed("[kick Steve] calm down"));
        h.console("nexus kick Nobody");
        // Kicking a name that isn't online only prints a notice.
        assertTrue(h.printed("Player Nobody isn't online"));
    }

    @Test
    void inventoriesAreSeenCopiedAndWiped() {
        StandInPlayer admin = h.join("Alex", true);
        StandInPlayer steve = h.join("Steve", false);
        steve.getInventory().setItem(4, new org.bukkit.inventory.ItemStack(Material.DIAMOND, 3));
        steve.getEnderChest().setItem(0, new org.bukkit.inventory.ItemStack(Material.EMERALD, 2));
        h.as(admin, "nexus invsee Steve");
        // invsee opens Steve's inventory for Alex, logged as [open Alex].
        assertTrue(h.printed("[open Alex]"));
        h.as(admin, "nexus invcopy Steve");
        // invcopy keeps slots, so the diamonds land in slot 4.
        assertEquals(Material.DIAMOND, admin.getInventory().getItem(4).getType());
        h.as(admin, "nexus echestcopy Steve");
        // The ender chest item can land in any slot, so the whole inventory is searched.
        assertTrue(Arrays.stream(admin.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.EMERALD));
        h.as(admin, "nexus echestwipe Steve");
        // echestwipe empties Steve's ender chest.
        assertNull(steve.getEnderChest().getItem(0));
    }

    private int count(EntityType type) {
        int n = 0;
        // Counts across every loaded world, so the cow in the nether is included.
        for (World w : Bukkit.getWorlds()) for (Entity e : w.getEntities()) if (e.getType() == type) n++;
        return n;
    }

    @Test
    void despawnRemovesByTypeButNeverPlayers() {
        h.join("Steve", false);
        h.console("summon zombie");
        h.console("summon zombie Bob");
        h.console("summon cow - world_nether");
        // Of the two zombies, one remains after this form.
        h.console("nexus despawn zombie on");
        assertEquals(1, count(EntityType.ZOMBIE));
        // The ! form removes other types, here the nether cow, and spares zombies.
        h.console("nexus despawn !zombie");
        assertEquals(0, count(EntityType.COW));
        assertEquals(1, count(EntityType.ZOMBIE));
        h.console("nexus despawn");
        assertEquals(0, count(EntityType.ZOMBIE));
        // With no arguments every entity goes except players.
        assertEquals(1, count(EntityType.PLAYER));
        // An unknown type name is reported instead of removing anything.
        h.console("nexus despawn dragonfly");
        assertTrue(h.printed("Unknown entity: dragonfly"));
    }

    @Test
    void lockedDimensionsRefuseNonAdmins() throws Exception {
        StandInPlayer steve = h.join("Steve", false);
        h.join("Alex", true);
        h.console("nexus dimlock nether on");
        // A lock with no duration is stored as -1.
        assertEquals(-1L, h.config().getLong("dimlock.nether", 0));
        h.console("portal Steve world_nether");
        assertTrue(last("cancelled"));
        // Steve is also told why the portal failed.
        assertTrue(Harness.saw(steve, "The Nether is locked right now"));
        h.console("teleport Steve world_nether 0 64 0 ender_pearl");
        // Ender pearl teleports into the Nether are blocked as well.
        assertTrue(last("cancelled"));
        h.console("portal Alex world_nether");
        // Alex, an admin, passes the lock.
        assertTrue(last("at world_nether"));
        h.console("nexus dimlock end on 1");
        h.console("portal Steve world_the_end");
        assertTrue(last("cancelled"));
        // The End lock with 1 has run out after 1.1 seconds.
        Thread.sleep(1100);
        h.console("portal Steve world_the_end");
        assertTrue(last("at world_the_end"));
        h.console("nexus dimlock");
        assertTrue(h.printed("Nether: locked"));
        assertTrue(h.printed("End: open"));
    }

    @Test
    void fakeLeaveAndAdventureMode() {
        StandInPlayer admin = h.join("Alex", true);
        h.as(admin, "nexus fakeleave");
        // fakeleave broadcasts a leave while the admin stays online.
        assertTrue(h.printed("[broadcast]"));
        assertTrue(admin.isOnline());
        h.as(admin, "nexus gma");
        // gma switches the sender to adventure mode.
        assertEquals(GameMode.ADVENTURE, admin.getGameMode());
    }
}
