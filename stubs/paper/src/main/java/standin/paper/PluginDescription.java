/* Stand-in for Paper's plugin description and loader state: what plugin.yml declares plus where the plugin lives. */
package standin.paper;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescription implements PluginMeta {
    private static final ThreadLocal<PluginDescription> LOADING = new ThreadLocal<>();

    private final StandInServer server;
    private final URL yml;
    private final ClassLoader loader;
    private final String name;
    private final String version;
    private final String main;
    final List<String> depend;
    final List<String> softdepend;
    final Map<String, Command> commands = new LinkedHashMap<>();
    final Map<String, String> permissions = new LinkedHashMap<>();
    private final Logger logger;
    private volatile boolean enabled;
    Plugin plugin;

    PluginDescription(StandInServer server, URL yml, ClassLoader loader) throws IOException {
        this.server = server;
        this.yml = yml;
        this.loader = loader;
        Map<String, Object> m;
        try (InputStream in = open(yml)) {
            m = new Yaml().load(in);
        }
        // A missing name or main becomes the text "null" and a missing version an empty string,
        // where Paper's loader rejects a plugin.yml that lacks any of them.
        name = String.valueOf(m.get("name"));
        version = String.valueOf(m.getOrDefault("version", ""));
        main = String.valueOf(m.get("main"));
        // A single depend or softdepend value becomes a one-element list here, where Bukkit's
        // loader rejects a value that isn't a list.
        depend = strings(m.get("depend"));
        softdepend = strings(m.get("softdepend"));
        if (m.get("commands") instanceof Map<?, ?> cmds)
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Object aliases = e.getValue() instanceof Map<?, ?> c ? c.get("aliases") : null;
                commands.put(String.valueOf(e.getKey()).toLowerCase(), new Command(String.valueOf(e.getKey()), strings(aliases)));
            }
        if (m.get("permissions") instanceof Map<?, ?> perms)
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> p ? p.get("default") : null;
                permissions.put(String.valueOf(e.getKey()), def == null ? "op" : String.valueOf(def).toLowerCase());
            }
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new PrintHandler(server, name));
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    private static InputStream open(URL url) throws IOException {
        URLConnection c = url.openConnection();
        c.setUseCaches(false);
        return c.getInputStream();
    }

    /** The description JavaPlugin's constructor takes, set while the server makes the main class. */
    public static PluginDescription loading() {
        return LOADING.get();
    }

    Plugin instantiate() throws ReflectiveOperationException {
        LOADING.set(this);
        try {
            plugin = (Plugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
            return plugin;
        } finally {
            LOADING.remove();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    ClassLoader loader() {
        return loader;
    }

    public StandInServer server() {
        return server;
    }

    public File dataFolder() {
        return new File(new File(server.folder(), "plugins"), name);
    }

    public Logger logger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A file bundled beside this plugin's plugin.yml, or null. */
    public InputStream resource(String filename) {
        try {
            return open(new URL(yml, filename));
        } catch (IOException e) {
            return null;
        }
    }

    /** Prints a logger's records as `[<name>] <LEVEL>: <msg>`. */
    static final class PrintHandler extends Handler {
        private final StandInServer server;
        private final String name;

        PrintHandler(StandInServer server, String name) {
            this.server = server;
            this.name = name;
        }

        @Override
        public void publish(LogRecord r) {
            String msg = new java.util.logging.SimpleFormatter().formatMessage(r);
            server.print("[" + name + "] " + r.getLevel() + ": " + msg);
            // Only the throwable's own string is printed, with no stack trace, unlike the server's
            // console log.
            if (r.getThrown() != null) server.print("[" + name + "] " + r.getLevel() + ": " + r.getThrown());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
