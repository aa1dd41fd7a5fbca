/*
 * Covers first-time setup and license handling against a local Nexus service that each test opens
 * fresh and stops afterwards. Each server gets its bridge and server links pointed at the
 * service's /bridge and /server paths plus a license, empty for every test but the retry one. The
 * tests act through player and console commands and check the chat and console lines that come
 * back, along with the license saved in config. Without a license the server shows a setup pair
 * code; pairing goes through that code or through a Java connect request confirmed with a
 * six-digit number. The retry test stops the service first so every link attempt fails.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.nexus.NexusService;
import standin.paper.StandInPlayer;

/** J4 setup without a key and J5 connecting with one, against the stand-in Nexus service. */
class SetupTest {

    @TempDir
    Path dir;
    private NexusService nexus;
    private int port;

    @BeforeEach
    void service() throws Exception {
        // The service's log lines are passed to System.out::println.
        nexus = new NexusService(System.out::println);
        port = nexus.open();
    }

    @AfterEach
    void stop() throws Exception {
        nexus.stop(1000, "");
    }

    private Harness server(String license) throws Exception {
        return new Harness(dir, Harness.links("ws://127.0.0.1:" + port + "/bridge", "ws://127.0.0.1:" + port + "/server", license));
    }

    /**
     * Scans the messages oldest first and returns the first code, or null when none was shown; \w+
     * takes letters, digits and underscores, so the code ends at the first other character.
     */
    private static String code(StandInPlayer p) {
        for (String m : p.messages()) {
            Matcher c = Pattern.compile("/setup pair code:(\\w+)").matcher(m);
            if (c.find()) return c.group(1);
        }
        return null;
    }

    @Test
    void javaConnectPairsAfterTheRightNumber() throws Exception {
        try (Harness h = server("")) {
            StandInPlayer admin = h.join("Alex", true);
            h.await("the setup code", () -> code(admin) != null);
            assertTrue(h.printed("/setup pair code:" + code(admin)));
            // The returned number is what the admin must type to confirm the request; it is held
            // back until after a bad try.
            String number = nexus.javaConnect();
            h.await("the request", () -> Harness.saw(admin, "wants to connect this server"));
            // 12 is not six digits, so it only brings the prompt and leaves the request open, and
            // the right number still works after it.
            h.as(admin, "nexus accept 12");
            assertTrue(Harness.saw(admin, "Type the 6-digit number"));
            h.as(admin, "nexus accept " + number);
            h.await("the saved license", () -> !h.config().getString("license", "").isEmpty());
            assertTrue(Harness.saw(admin, "License saved"));
            // The stand-in service refuses every license, and a refusal is final.
            h.await("the refusal", () -> Harness.saw(admin, "Couldn't connect"));
            assertTrue(Harness.saw(admin, "Nexus refused the license"));
        }
    }

    @Test
    void wrongNumberEndsTheRequest() throws Exception {
        try (Harness h = server("")) {
            StandInPlayer admin = h.join("Alex", true);
            h.await("the setup code", () -> code(admin) != null);
            String number = nexus.javaConnect();
            h.await("the request", () -> Harness.saw(admin, "wants to connect this server"));
            // Picks a six-digit number sure to differ from the real one: 000000, or 111111 when
            // the real number is 000000.
            h.as(admin, "nexus accept " + (number.equals("000000") ? "111111" : "000000"));
            h.await("the wrong number", () -> Harness.saw(admin, "Wrong number"));
            h.as(admin, "nexus accept " + number);
            // A wrong six-digit number ends the request, so even the right number then finds no
            // request and no license is saved.
            assertTrue(Harness.saw(admin, "Nobody is waiting"));
            assertEquals("", h.config().getString("license", ""));
        }
    }

    @Test
    void setupCodeTypedInDiscordPairs() throws Exception {
        try (Harness h = server("")) {
            StandInPlayer admin = h.join("Alex", true);
            StandInPlayer player = h.join("Steve", false);
            h.await("the setup code", () -> code(admin) != null);
            h.as(admin, "nexus setup");
            // The newest line after /nexus setup repeats the same code the admin got on join.
            assertTrue(admin.messages().get(admin.messages().size() - 1).contains(code(admin)));
            // A player who isn't an admin never gets the code.
            assertEquals(null, code(player));
            // Pairing through the service saves a license with no confirmation typed in game.
            nexus.setupPair(code(admin));
            h.await("the saved license", () -> !h.config().getString("license", "").isEmpty());
        }
    }

    @Test
    void tokenIsCheckedForShapeAndARefusalIsNotRetried() throws Exception {
        try (Harness h = server("")) {
            StandInPlayer admin = h.join("Alex", true);
            // ab fails the shape check and is not saved, while good-key_123 passes and is saved at
            // once.
            h.as(admin, "nexus token ab");
            assertTrue(Harness.saw(admin, "doesn't look like a Nexus license key"));
            h.as(admin, "nexus token good-key_123");
            assertEquals("good-key_123", h.config().getString("license"));
            h.await("the refusal", () -> Harness.saw(admin, "Nexus refused the license"));
            // Attempts are counted at the refusal and again six real seconds later; equal counts
            // mean the refused license was not tried again.
            long tries = admin.messages().stream().filter(m -> m.contains("trying to connect")).count();
            long until = System.currentTimeMillis() + 6_000;
            h.await("six seconds", () -> System.currentTimeMillis() > until);
            assertEquals(tries, admin.messages().stream().filter(m -> m.contains("trying to connect")).count());
            h.as(admin, "nexus status");
            // The key shows only its first four characters: good-key_123 becomes good****.
            assertTrue(Harness.saw(admin, "License: good****"));
            assertTrue(Harness.saw(admin, "Nexus server (console, bot, moderation): not connected"));
            // reset forgets the key and goes back to setup.
            h.as(admin, "nexus reset");
            assertEquals("", h.config().getString("license"));
            int before = admin.messages().size();
            // Only lines after the reset count, so the code shown before it can't end the wait.
            h.await("a new setup code", () -> admin.messages().subList(before, admin.messages().size())
                .stream().anyMatch(m -> m.contains("/setup pair code:")));
        }
    }

    @Test
    void failedLinkRetriesFiveTimesThenWaits() throws Exception {
        // Stopped before the server starts, so each link attempt fails.
        nexus.stop(1000, "");
        try (Harness h = server("some-key")) {
            StandInPlayer admin = h.join("Alex", true);
            // For attempts 1 to 4 the condition waits for the n-th "Retrying in" line, then /nexus
            // retry starts the next attempt without sitting out the delay; the fifth failure
            // follows the loop.
            for (int attempt = 1; attempt < 5; attempt++) {
                int n = attempt;
                h.await("failure " + n, () -> admin.messages().stream().filter(m -> m.contains("Retrying in")).count() == n);
                h.as(admin, "nexus retry");
            }
            assertTrue(Harness.saw(admin, "Retrying in 20 seconds"));
            // After the fifth failure the link gives up on the short delays and announces a 15
            // minute wait instead.
            h.await("the long wait", () -> Harness.saw(admin, "after 5 attempts"));
            assertTrue(Harness.saw(admin, "Trying again in 15 minutes"));
            assertTrue(Harness.saw(admin, "attempt 5/5"));
        }
    }

    @Test
    void disconnectConnectAndReload() throws Exception {
        try (Harness h = server("")) {
            // With no license, the setup code on the console shows the link is running.
            h.await("the setup code", () -> h.printed("/setup pair code:"));
            h.console("nexus disconnect");
            h.console("nexus status");
            assertTrue(h.printed("Nexus voice: disconnected (/nexus connect)"));
            // Codes shown so far are counted, so the reconnect must print a new one to end the
            // wait.
            long codes = h.server.printed().stream().filter(l -> l.contains("/setup pair code:")).count();
            h.console("nexus connect");
            assertTrue(h.printed("Connecting to Nexus"));
            h.await("a new setup code", () -> h.server.printed().stream().filter(l -> l.contains("/setup pair code:")).count() > codes);
            h.console("nexus reload");
            assertTrue(h.printed("Config reloaded"));
        }
    }
}
