/*
 * Chooses the UDP port in Simple Voice Chat's voicechat-server.properties. It sets port=-1 (the
 * server's own port) when nothing known uses the game port, and warns or leaves the file alone
 * otherwise. apply reads the file, asks takenBy whether the server query or Geyser already holds
 * the game port, and then switches over, switches back, warns, or does nothing. The only state
 * kept between runs is the voice-port.set marker in this plugin's data folder: it exists only
 * after this class made the switch. Failures are logged and never thrown.
 */
package stream.nexusv2.bridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Moves the voice chat onto the server's own port when nothing else uses the game port over UDP,
 * so no extra port has to be opened. When something (the server query or Geyser) already uses it,
 * the voice chat keeps its default port 24454. The switch is recorded in a marker file and only
 * undone when the game port later becomes taken.
 */
final class VoicePort {

    private static final int SVC_DEFAULT = 24454;
    private static final int SERVER_PORT = -1;

    private VoicePort() {
    }

    static void apply(NexusBridge plugin) {
        // On by default; setting voice-chat-server-port to false skips all checks and writes.
        if (!plugin.getConfig().getBoolean("voice-chat-server-port", true)) {
            return;
        }
        Logger log = plugin.getLogger();
        try {
            // the voice chat's config folder lives beside ours in the plugins folder
            Path pluginsDir = plugin.getDataFolder().getAbsoluteFile().toPath().getParent();
            Path file = pluginsDir.resolve("voicechat").resolve("voicechat-server.properties");
            Path done = plugin.getDataFolder().toPath().resolve("voice-port.set");

            Properties svc = read(file);
            // A missing or unparsable port counts as the default 24454, so a fresh install is
            // treated as untouched.
            int port = number(svc.getProperty("port"), SVC_DEFAULT);
            int game = Bukkit.getPort();
            String taken = takenBy(pluginsDir, game);

            // already switched: only switch back when the game port has become taken
            if (Files.exists(done)) {
                // It only reverts while the file still holds a negative port. If the operator
                // changed the port since, nothing is written and the marker stays.
                if (port < 0 && taken != null) {
                    write(file, SVC_DEFAULT);
                    Files.delete(done);
                    log.warning("Voice chat is back on port " + SVC_DEFAULT + ": " + taken
                            + " now uses UDP port " + game + ". Open UDP port " + SVC_DEFAULT
                            + " for Java players' voice.");
                }
                return;
            }

            if (port != SVC_DEFAULT) {
                // a port set by the operator is left alone; only a clash on the game port is reported
                if (port >= 0 && port != game || taken == null) {
                    return;
                }
                log.warning("Voice chat and " + taken + " both use UDP port " + game
                        + ", so one of them won't work. Give one of them another port.");
                return;
            }

            if (taken != null) {
                log.warning("Voice chat stays on port " + SVC_DEFAULT + ": " + taken
                        + " already uses UDP port " + game
                        + ". Open UDP port " + SVC_DEFAULT + " for Java players' voice.");
                return;
            }
            // A voice_host ending in a colon and digits carries its own port, so switching port
            // would not help.
            if (svc.getProperty("voice_host", "").matches(".*:\\d+$")) {
                return; // voice_host names its own port: leave it
            }

            // The properties are written before the marker. If the write fails, no marker exists
            // and the next run tries again.
            write(file, SERVER_PORT);
            Files.createDirectories(done.getParent());
            Files.writeString(done, "Voice chat was switched to the server's port"
                    + " (port=-1 in voicechat-server.properties).\n");
            log.info("Voice chat now uses the server's port (" + game
                    + "): no extra port to open.");
        } catch (IOException | RuntimeException e) {
            log.warning("Couldn't set the voice chat port: " + e);
        }
    }

    /** What already uses the game port over UDP, or null when nothing known does. */
    private static String takenBy(Path pluginsDir, int game) {
        // the query port is set in server.properties
        Properties server = new Properties();
        try {
            // Relative to the working directory. A missing file gives empty properties, so query
            // counts as disabled.
            server = read(new File("server.properties").toPath());
        } catch (IOException | RuntimeException ignored) {
            // an unreadable file means we go with the defaults
        }
        // Query enabled with no valid query.port falls back to the game port, so it counts as a
        // clash.
        if (Boolean.parseBoolean(server.getProperty("enable-query", "false").trim())
                && number(server.getProperty("query.port"), game) == game) {
            return "the server query (enable-query)";
        }
        // Geyser only counts while its config file or the plugin is present
        var geyserCfg = pluginsDir.resolve("Geyser-Spigot").resolve("config.yml").toFile();
        // A leftover config file alone makes Geyser count as installed.
        boolean installed = geyserCfg.isFile()
                || Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null;
        if (!installed) {
            return null;
        }
        YamlConfiguration geyser = geyserCfg.isFile()
                ? YamlConfiguration.loadConfiguration(geyserCfg) : new YamlConfiguration();

        // clone-remote-port: Geyser takes the Java game port itself
        String clone = option("GEYSER_BEDROCK_CLONE_REMOTE_PORT",
                "geyser.bedrock.clone-remote-port",
                geyser.getString("bedrock.clone-remote-port", "false"));
        if (Boolean.parseBoolean(clone)) {
            return "Geyser (clone-remote-port)";
        }
        // geyserUdpPort wins over pluginUdpPort. "server" means the game port. The -2 fallback
        // keeps an unparsable value from ever matching the game port.
        String legacy = System.getProperty("geyserUdpPort", System.getProperty("pluginUdpPort", ""));
        if (legacy.equals("server") || (!legacy.isEmpty() && number(legacy, -2) == game)) {
            return "Geyser"; // port given by system property, whatever the config says
        }
        // its configured ports, with the same overrides
        int bedrock = number(option("GEYSER_BEDROCK_PORT", "geyser.bedrock.port",
                geyser.getString("bedrock.port", "19132")), 19132);
        int webrtc = number(option("GEYSER_BEDROCK_WEBRTC_PORT", "geyser.bedrock.webrtc-port",
                geyser.getString("bedrock.webrtc-port", "0")), 0);
        return bedrock == game || webrtc == game ? "Geyser" : null;
    }

    /** The environment variable, else the system property, else the config file's value. */
    private static String option(String env, String property, String fromFile) {
        // A blank environment variable is ignored rather than overriding the property or file
        // value.
        String e = System.getenv(env);
        if (e != null && !e.isBlank()) {
            return e.trim();
        }
        return System.getProperty(property, fromFile).trim();
    }

    private static int number(String text, int fallback) {
        try {
            // Surrounding whitespace is trimmed. Null or non-integer text gives the fallback.
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Properties read(Path file) throws IOException {
        Properties p = new Properties();
        if (!Files.isRegularFile(file)) {
            return p; // no file yet: empty properties
        }
        // ISO-8859-1 is the encoding Properties traditionally uses for these files, and write uses
        // it too, so the bytes round-trip unchanged.
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            p.load(in);
        }
        return p;
    }

    /** Replaces just the port= line (comments and the rest of the file stay untouched). */
    private static void write(Path file, int port) throws IOException {
        List<String> out = new ArrayList<>();
        boolean replaced = false;
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
                // This matches lines like "port=24454" or "  port : 24454" but not keys such as
                // "portal=". Every matching line is rewritten.
                boolean portLine = line.matches("\\s*port\\s*[=:].*");
                out.add(portLine ? "port=" + port : line);
                replaced |= portLine;
            }
        }
        // With no port line, or no file at all, the new line is appended, so the file may end up
        // holding only "port=-1".
        if (!replaced) {
            out.add("port=" + port);
        }
        Files.createDirectories(file.getParent());
        Files.write(file, out, StandardCharsets.ISO_8859_1);
    }
}
