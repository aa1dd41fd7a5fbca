package stream.nexusv2.bridge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.paper.StandInPlayer;
import standin.paper.StandInServer;

/** The stand-in server with the plugin loaded from the class path, in a folder of its own. */
final class Harness implements AutoCloseable {

    final StandInServer server;
    final File folder;

    /** config holds config.yml lines, e.g. "backend: ws://127.0.0.1:1234/bridge". */
    Harness(Path dir, List<String> config, String... without) throws IOException {
        folder = dir.toFile();
        Path data = dir.resolve("plugins").resolve("NexusBridge");
        Files.createDirectories(data);
        Files.write(data.resolve("config.yml"), config, StandardCharsets.UTF_8);
        server = new StandInServer(folder, Set.of(without));
        server.start();
    }

    /** Config lines pointing both links at a peer, with a license or in setup. */
    static List<String> links(String bridge, String server, String license) {
        return List.of("backend: \"" + bridge + "\"", "server-backend: \"" + server + "\"", "license: \"" + license + "\"");
    }

    NexusBridge plugin() {
        return (NexusBridge) Bukkit.getPluginManager().getPlugin("NexusBridge");
    }

    StandInPlayer join(String name, boolean op) {
        return server.join(name, StandInServer.offlineId(name), op);
    }

    /** A console line: a command or a verb. */
    void console(String line) {
        server.console(line);
    }

    /** Runs a command as this player. */
    void as(StandInPlayer p, String command) {
        server.dispatchCommand(p, command);
    }

    /** Ticks the server until the condition holds, for at most 15 seconds. */
    void await(String what, BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for " + what);
            server.tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ticks the server for n ticks as fast as it can. */
    void tick(int n) {
        server.tick(n);
    }

    boolean printed(String part) {
        return server.printed().stream().anyMatch(l -> l.contains(part));
    }

    static boolean saw(StandInPlayer p, String part) {
        return p.messages().stream().anyMatch(l -> l.contains(part));
    }

    YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/NexusBridge/config.yml"));
    }

    @Override
    public void close() {
        server.stop();
    }
}
