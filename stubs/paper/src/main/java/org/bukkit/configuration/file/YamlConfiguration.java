/* Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: a FileConfiguration in YAML (SnakeYAML). */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        return new Yaml(o);
    }

    @Override
    public String saveToString() {
        Map<String, Object> m = toMap();
        return m.isEmpty() ? "" : yaml().dump(m);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        map.clear();
        if (data instanceof Map<?, ?> m)
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        else if (data != null) throw new InvalidConfigurationException("Top level is not a map", null);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        // Any exception, unchecked ones included, is logged and the configuration returned, while
        // Bukkit catches only IOException and InvalidConfigurationException.
        try {
            c.load(file);
        } catch (java.io.FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (Exception e) {
            warn("Cannot load " + file + ": " + e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception e) {
            warn("Cannot load configuration from stream: " + e);
        }
        return c;
    }

    private static void warn(String msg) {
        // With no Server set the warning is dropped here, while Bukkit logs through
        // Bukkit.getLogger(), which needs a server.
        if (Bukkit.getServer() != null) Bukkit.getServer().getLogger().severe(msg);
    }
}
