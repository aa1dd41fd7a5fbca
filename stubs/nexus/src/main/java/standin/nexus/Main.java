/* Starts the stand-ins: the stand-in Nexus service on 127.0.0.1 and the stand-in Paper server (with the other
   stand-in plugins on the class path and the given plugin jars in its plugins folder), then runs the console.
   Like a real server, its folder is the working directory.
   java -jar nexus-standin.jar [--without name[,name]] <plugin jar>... */
package standin.nexus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
        pointAt(plugins.resolve("NexusBridge").resolve("config.yml"), port, jars);
        server.verb("discord", "/setup pair code:<code> | /java connect",
                words -> nexus.discord(String.join(" ", words)));
        server.start();
        server.runConsole(new BufferedReader(new InputStreamReader(System.in)));
        nexus.stop(1000);
    }

    /**
     * Writes or replaces only the backend and server-backend lines of the plugin's config.yml; a new one starts from
     * the config.yml bundled in the plugin jar, as the plugin's first start would write it.
     */
    private static void pointAt(Path config, int port, List<File> jars) throws IOException {
        Map<String, String> wanted = new LinkedHashMap<>();
        wanted.put("backend", "backend: ws://127.0.0.1:" + port + "/bridge");
        wanted.put("server-backend", "server-backend: ws://127.0.0.1:" + port + "/server");
        List<String> lines = new ArrayList<>();
        if (Files.exists(config)) lines.addAll(Files.readAllLines(config));
        else for (File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                ZipEntry bundled = zip.getEntry("config.yml");
                if (bundled == null) continue;
                lines.addAll(new String(zip.getInputStream(bundled).readAllBytes(), StandardCharsets.UTF_8).lines().toList());
                break;
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = wanted.remove(lines.get(i).split(":", 2)[0]);
            if (line != null) lines.set(i, line);
        }
        lines.addAll(wanted.values());
        Files.createDirectories(config.getParent());
        Files.write(config, lines);
    }
}
