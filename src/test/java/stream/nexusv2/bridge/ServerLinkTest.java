/*
 * Drives the bridge's server link against a local WebSocket peer that plays the panel: each test
 * acts on the Minecraft side or sends a panel message, then reads back the JSON messages the peer
 * recorded, picked by their "t" field. Setup holds every test until both a hello and a moderation
 * message have arrived, so later reads of the newest message of a type, or counts of a type, start
 * from a known state.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

/** J25: the Nexus server link, behind the license with a test peer as the panel. */
class ServerLinkTest extends Licensed {

    @BeforeEach
    void connect() throws Exception {
        start(List.of());
        // Both types are needed: the hello test reads the hello, and the ban test counts
        // moderation messages from a baseline that must already include the first one.
        h.await("the panel hello", () -> panel.last("hello") != null && panel.last("moderation") != null);
    }

    @Test
    void helloCarriesTheMirroredConfig() {
        JsonObject hello = panel.last("hello");
        assertEquals("Java server", hello.get("server").getAsString());
        assertEquals("both", hello.getAsJsonObject("config").getAsJsonObject("general").get("hud").getAsString());
        // Header names are matched case-insensitively, so any casing of Authorization is found;
        // index 0 is this test's first connection.
        assertEquals("Bearer test-license", panel.handshakes.get(0).get("Authorization"));
    }

    @Test
    void joinChatAndLeaveArrive() {
        StandInPlayer steve = h.join("Steve", false);
        h.console("chat Steve hello all");
        h.console("quit Steve");
        // Only the leave is waited for; the join and chat were caused first, and the asserts below
        // expect them to be recorded by then.
        h.await("join, chat and leave", () -> panel.last("leave") != null);
        assertEquals(steve.getUniqueId().toString(), panel.last("join").get("uuid").getAsString());
        assertEquals("hello all", panel.last("chat").get("text").getAsString());
        assertEquals("Steve", panel.last("leave").get("name").getAsString());
    }

    @Test
    void aBanSendsTheModerationTables() {
        // A moderation message already came during setup, so only a count above this baseline
        // proves a new one carries the ban.
        int before = panel.got("moderation").size();
        h.console("nexus ban Griefer griefing 1h");
        h.await("the tables", () -> panel.got("moderation").size() > before);
        // The table is keyed by the lower-cased name: the command said Griefer, the key is
        // griefer.
        JsonObject ban = panel.last("moderation").getAsJsonObject("bansByName").getAsJsonObject("griefer");
        assertEquals("griefing", ban.get("reason").getAsString());
    }

    @Test
    void panelConfigChangesApply() {
        // Each update names a config section and key as a path; general.hud is read locally as hud
        // and general.appealMessage as appeal-message, as the asserts below show.
        panel.send("{\"t\":\"config\",\"updates\":[{\"path\":[\"general\",\"hud\"],\"value\":\"title\"},"
            + "{\"path\":[\"general\",\"appealMessage\"],\"value\":\"Ask on the forum.\"}]}");
        h.await("the config echo", () -> panel.last("config") != null);
        assertEquals("title", panel.last("config").getAsJsonObject("config").getAsJsonObject("general").get("hud").getAsString());
        assertEquals("title", h.config().getString("hud"));
        assertEquals("Ask on the forum.", h.config().getString("appeal-message"));
        h.console("nexus hud");
        assertTrue(h.printed("Voice HUD for Bedrock players: title"));
    }

    @Test
    void inventoryIsReadAndEdited() {
        StandInPlayer steve = h.join("Steve", false);
        h.console("give Steve diamond 5 0");
        // req is echoed in the reply, and 7 is checked there.
        panel.send("{\"t\":\"inventory\",\"req\":7,\"name\":\"Steve\"}");
        h.await("the inventory", () -> panel.last("inventory") != null);
        JsonObject read = panel.last("inventory");
        assertEquals(7, read.get("req").getAsInt());
        JsonObject first = read.getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("minecraft:diamond", first.get("typeId").getAsString());
        assertEquals(5, first.get("amount").getAsInt());

        // Of the three changes only the slot 3 stone is expected to apply, so applied comes back
        // as 1 and slot 3 holds stone.
        panel.send("{\"t\":\"inventory.edit\",\"req\":8,\"name\":\"Steve\",\"changes\":["
            + "{\"section\":\"items\",\"slot\":1,\"item\":{\"typeId\":\"minecraft:stone\",\"enchantments\":[{\"level\":2}]}},"
            + "{\"section\":\"items\",\"slot\":3,\"item\":{\"typeId\":\"minecraft:stone\",\"amount\":2}},"
            + "{\"section\":\"items\",\"slot\":99,\"item\":{\"typeId\":\"minecraft:stone\"}}]}");
        h.await("the edit", () -> panel.last("inventory.edit") != null);
        assertEquals(1, panel.last("inventory.edit").get("applied").getAsInt());
        assertEquals(Material.STONE, steve.getInventory().getItem(3).getType());

        panel.send("{\"t\":\"inventory\",\"req\":9,\"name\":\"Nobody\"}");
        // The condition names req 9, since the newest inventory message stays the req 7 reply
        // until the error arrives.
        h.await("the error", () -> panel.last("inventory").get("req").getAsInt() == 9);
        assertTrue(panel.last("inventory").has("error"));
    }
}
