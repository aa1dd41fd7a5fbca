/* Starts the stand-ins: the stand-in Nexus service on 127.0.0.1 and the stand-in Paper server (with the other
   stand-in plugins on the class path and the given plugin jars in its plugins folder), then runs the console.
   Like a real server, its folder is the working directory.
   java -jar nexus-standin.jar [--without name[,name]] <plugin jar>... */
package standin.nexus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.paper.StandInServer;

public final class Main {

    public static void main(String[] args) throws Exception {
        Set<String> without = new HashSet<>();
        File folder = new File(".");
        List<File> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without")) without.addAll(Arrays.asList(args[++i].split(",")));
            else jars.add(new File(args[i]));
        }
        Path plugins = folder.toPath().resolve("plugins");
        Files.createDirectories(plugins);
        for (File jar : jars) {
            Files.copy(jar.toPath(), plugins.resolve(jar.getName()), StandardCopyOption.REPLACE_EXISTING);
        }

        StandInServer server = new StandInServer(folder, without);
        NexusService nexus = new NexusService(server::print);
        int port = nexus.open();
        pointAt(plugins.resolve("NexusBridge").resolve("config.yml"), port);
        server.verb("discord", "/setup pair code:<code> | /java connect",
                words -> nexus.discord(String.join(" ", words)));
        server.start();
        server.runConsole(new BufferedReader(new InputStreamReader(System.in)));
        nexus.stop(1000);
    }

    /** Writes or replaces only the backend and server-backend lines of the plugin's config.yml. */
    private static void pointAt(Path config, int port) throws IOException {
        Map<String, String> wanted = new LinkedHashMap<>();
        wanted.put("backend", "backend: ws://127.0.0.1:" + port + "/bridge");
        wanted.put("server-backend", "server-backend: ws://127.0.0.1:" + port + "/server");
        List<String> lines = Files.exists(config) ? new ArrayList<>(Files.readAllLines(config)) : new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = wanted.remove(lines.get(i).split(":", 2)[0]);
            if (line != null) lines.set(i, line);
        }
        lines.addAll(wanted.values());
        Files.createDirectories(config.getParent());
        Files.write(config, lines);
    }
}
