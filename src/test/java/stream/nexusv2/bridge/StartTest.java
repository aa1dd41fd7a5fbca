/*
 * Starts the plugin in a fresh temporary server folder whose links point where nothing answers,
 * and checks what enabling leaves on disk and in the console. The checks cover the plugin enabling
 * itself, its rewrite of the Simple Voice Chat port in voicechat-server.properties, and its
 * install of a resource pack into Geyser's packs folder. An extra "voicechat" or "floodgate"
 * argument gives the result of that plugin being absent. Tests that start twice reuse one folder,
 * so the second start sees what the first one wrote.
 */
package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 enable, J2 the voice port, J3 the Geyser pack. */
class StartTest {

    @TempDir
    Path dir;

    /** Nothing listens here, so the links just keep retrying in the background. */
    private static final List<String> NOWHERE = Harness.links("ws://127.0.0.1:9/", "ws://127.0.0.1:9/", "");

    @Test
    void enablesWithVoiceChatAndAnswersCommands() throws Exception {
        try (Harness h = new Harness(dir, NOWHERE)) {
            assertTrue(h.plugin().isEnabled());
            assertTrue(h.printed("Nexus Bridge enabled"));
            // onLoad wrote nothing over the existing config, and the bundled defaults fill the rest.
            assertEquals("both", h.plugin().getConfig().getString("hud"));
            h.console("nexus status");
            assertTrue(h.printed("Bridge status"));
        }
    }

    @Test
    void disablesItselfWithoutVoiceChat() throws Exception {
        try (Harness h = new Harness(dir, NOWHERE, "voicechat")) {
            assertFalse(h.plugin().isEnabled());
            assertTrue(h.printed("Simple Voice Chat isn't installed"));
        }
    }

    private Path svcProperties() {
        return dir.resolve("plugins/voicechat/voicechat-server.properties");
    }

    @Test
    void voicePortSharesTheGamePortThenSwitchesBack() throws Exception {
        try (Harness h = new Harness(dir, NOWHERE)) {
            // With no Geyser config, the first start sets port=-1 in the voice chat properties.
            assertTrue(Files.readString(svcProperties()).contains("port=-1"));
        }
        // Geyser now listens on the game port: the switch is undone on the next start.
        Files.createDirectories(dir.resolve("plugins/Geyser-Spigot"));
        // Geyser's bedrock port is set to 25565 here, which makes the next start restore port
        // 24454.
        Files.writeString(dir.resolve("plugins/Geyser-Spigot/config.yml"), "bedrock:\n  port: 25565\n");
        try (Harness h = new Harness(dir, NOWHERE)) {
            assertTrue(Files.readString(svcProperties()).contains("port=24454"));
            assertTrue(h.printed("Voice chat is back on port 24454"));
        }
    }

    @Test
    void voicePortStaysWhenGeyserHasTheGamePort() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Geyser-Spigot"));
        // With this Geyser setting the voice port stays at 24454 and no voice-port.set file is
        // written.
        Files.writeString(dir.resolve("plugins/Geyser-Spigot/config.yml"), "bedrock:\n  clone-remote-port: true\n");
        try (Harness h = new Harness(dir, NOWHERE)) {
            assertTrue(h.printed("Voice chat stays on port 24454"));
            assertFalse(Files.exists(dir.resolve("plugins/NexusBridge/voice-port.set")));
        }
    }

    @Test
    void voicePortLeavesAnOperatorsPortAlone() throws Exception {
        Files.createDirectories(svcProperties().getParent());
        // An operator's own port line must survive byte for byte, comment included.
        Files.writeString(svcProperties(), "# mine\nport=30000\n");
        try (Harness h = new Harness(dir, NOWHERE)) {
            assertEquals("# mine\nport=30000\n", Files.readString(svcProperties()));
        }
    }

    @Test
    void installsTheGeyserPackOnce() throws Exception {
        Path pack = dir.resolve("plugins/Geyser-Spigot/packs/NexusV2Resources.mcpack");
        try (Harness h = new Harness(dir, NOWHERE)) {
            assertTrue(h.printed("Installed the Nexus resource pack"));
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("nexus-resources.mcpack")) {
                // The installed pack must equal the bundled nexus-resources.mcpack byte for byte.
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(pack));
            }
            var admin = h.join("Alex", true);
            h.tick(100);
            // The admin also gets an in-game notice of the install, checked after ticks have run.
            assertTrue(Harness.saw(admin, "resource pack for Bedrock players was installed"));
        }
        // Second start on the same folder: the pack is already there, so no install line is
        // printed.
        try (Harness h = new Harness(dir, NOWHERE)) {
            assertFalse(h.printed("Installed the Nexus resource pack"));
        }
    }

    @Test
    void noGeyserPackWithoutFloodgate() throws Exception {
        try (Harness h = new Harness(dir, NOWHERE, "floodgate")) {
            // Without floodgate not even the packs folder is created.
            assertFalse(Files.exists(dir.resolve("plugins/Geyser-Spigot/packs")));
        }
    }
}
