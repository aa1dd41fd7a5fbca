/*
 * Checks the voice link and the commands against two test peers with a license set: the hello and
 * handshake headers, player and position messages, the resent player list, release back to setup,
 * help and tab completion, status output and renaming the server. It also covers how BackendLink
 * joins split text frames, keeps many sends in order and lays out audio frames. Each test starts a
 * fresh server and waits until its voice link has sent the hello.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.paper.StandInPlayer;

/** Behind the license, with a test peer: J5's release, J6 live data, J7 help and status, J8 the name. */
class LiveTest extends Licensed {

    @BeforeEach
    void connect() throws Exception {
        // Waits for the hello, so every test begins with the voice link open.
        start(List.of());
    }

    @Test
    void helloPlayersPositionsAndWelcome() {
        JsonObject hello = bridge.last("hello");
        assertEquals("Java server", hello.get("server").getAsString());
        assertEquals(h.plugin().getPluginMeta().getVersion(), hello.get("plugin").getAsString());
        assertTrue(hello.get("svcDistance").getAsDouble() > 0);
        // The first handshake carries the license as a bearer token; serverName reads the
        // percent-encoded server header back.
        assertEquals("Bearer test-license", bridge.handshakes.get(0).get("Authorization"));
        assertEquals("Java server", bridge.serverName());

        StandInPlayer steve = h.join("Steve", false);
        h.await("the player list", () -> bridge.got("players").stream()
            .anyMatch(m -> m.toString().contains("\"name\":\"Steve\"")));
        h.console("move Steve 10.04 64 -3.56 90");
        // Coordinates come back rounded to one decimal: 10.04 becomes 10.0 and -3.56 becomes -3.6,
        // and the 90 from the move reappears among the three numbers after them.
        h.await("a position", () -> bridge.got("pos").stream().anyMatch(m -> m.toString().contains("[\"Steve\",10.0,64.0,-3.6,0,90,0]")));

        bridge.send("{\"t\":\"welcome\",\"range\":48}");
        h.await("the new range", () -> {
            // The welcome is handled on another thread, so status is printed again on each try
            // until the new range shows up.
            h.console("nexus status");
            return h.printed("Hearing distance on Nexus: 48 blocks");
        });
    }

    @Test
    void playerListIsResentEveryTenSeconds() {
        int before = bridge.got("players").size();
        long until = System.currentTimeMillis() + 10_500;
        // Ticks for just over ten seconds before looking for a later player list.
        h.await("ten seconds", () -> System.currentTimeMillis() > until);
        h.await("the list again", () -> bridge.got("players").size() > before);
    }

    @Test
    void releaseForgetsTheLicenseAndStartsSetup() {
        StandInPlayer admin = h.join("Alex", true);
        bridge.send("{\"t\":\"release\",\"by\":\"Bob\"}");
        h.await("the release", () -> Harness.saw(admin, "Disconnected from Discord by Bob"));
        // Release saves an empty license, which starts a setup connection.
        assertEquals("", h.config().getString("license"));
        h.await("a setup connection", () -> bridge.handshakes.size() == 2);
        // The second handshake, made in setup, has no Authorization header.
        assertFalse(bridge.handshakes.get(1).containsKey("Authorization"));
    }

    @Test
    void helpShowsOnlyWhatTheSenderMayUse() {
        StandInPlayer steve = h.join("Steve", false);
        h.as(steve, "nexus help");
        String help = String.join("\n", steve.messages());
        assertTrue(help.contains("/nexus link"));
        assertFalse(help.contains("/nexus ban"));
        h.console("nexus help");
        assertTrue(h.printed("/nexus ban"));
        h.as(steve, "nexus ban Alex");
        assertTrue(Harness.saw(steve, "You need to be a Nexus admin"));
        h.as(steve, "nexus nothing");
        assertTrue(Harness.saw(steve, "Unknown command \"nothing\""));
        // Console completion of s lists skin first and status second; a non-admin doesn't get
        // status.
        assertEquals(List.of("skin", "status"), h.server.tabComplete(Bukkit.getConsoleSender(), "nexus s").subList(0, 2));
        assertFalse(h.server.tabComplete(steve, "nexus s").contains("status"));
        assertEquals(List.of("nether", "end"), h.server.tabComplete(Bukkit.getConsoleSender(), "nexus dimlock "));
    }

    @Test
    void infoAndStatusShowTheLinks() {
        // The server link goes to the panel peer and can open after the voice link, so its own
        // readiness is awaited.
        h.await("the server link", () -> panel.open());
        h.await("the server link ready", () -> h.plugin().serverOnline());
        h.console("nexus info");
        assertTrue(h.printed("Nexus connected"));
        h.console("nexus status");
        assertTrue(h.printed("Nexus voice: connected"));
        assertTrue(h.printed("Nexus server (console, bot, moderation): connected"));
        // The license is shown as its first four characters followed by stars.
        assertTrue(h.printed("License: test****"));
    }

    @Test
    void nameIsShownAndSet() {
        h.console("nexus name");
        assertTrue(h.printed("This server's name on Nexus: Java server"));
        // Header values must be Latin-1: both links still open with this name and carry it intact.
        h.console("nexus name Сервер Север");
        // The name is saved to config and both links reconnect with it; the Cyrillic text can
        // travel in a header only because it is percent-encoded.
        assertEquals("Сервер Север", h.config().getString("server-name"));
        h.await("both links with the new name", () -> bridge.open() && bridge.serverName().equals("Сервер Север")
            && panel.open() && panel.serverName().equals("Сервер Север") && h.plugin().serverOnline());
        h.await("a hello with the new name", () -> bridge.last("hello").get("server").getAsString().equals("Сервер Север"));
        // A 33-character name is refused.
        h.console("nexus name " + "x".repeat(33));
        assertTrue(h.printed("Keep the name under 32 characters"));
    }

    @Test
    void textInPartsAndAudioFrames() throws Exception {
        // A text frame split in two still arrives as one message.
        bridge.sendInParts("{\"t\":\"welcome\",", "\"range\":40}");
        // The two parts are joined into one message before the handler parses it.
        h.await("the range", () -> {
            h.console("nexus status");
            return h.printed("Hearing distance on Nexus: 40 blocks");
        });
        // Many sends at once never overlap: every one arrives whole.
        for (int i = 0; i < 200; i++) h.plugin().link().sendText("{\"t\":\"n\",\"i\":" + i + "}");
        // Exactly 200 n messages means no send was dropped or merged with another.
        h.await("every text", () -> bridge.got("n").size() == 200);
        // Audio out: 16 bytes of UUID then the Opus data.
        UUID id = UUID.randomUUID();
        h.plugin().link().sendAudio(id, new byte[] {1, 2, 3});
        h.await("the frame", () -> !bridge.frames.isEmpty());
        ByteBuffer f = ByteBuffer.wrap(bridge.frames.get(0));
        // The first 16 bytes read back as the UUID from two big-endian longs, leaving the 3 Opus
        // bytes.
        assertEquals(id, new UUID(f.getLong(), f.getLong()));
        assertEquals(3, f.remaining());
    }
}
