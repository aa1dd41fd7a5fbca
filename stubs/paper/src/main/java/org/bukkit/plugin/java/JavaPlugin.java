/* Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: base class of a plugin's main class. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.paper.PluginDescription;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescription description;
    private FileConfiguration config;

    /** Takes what the server's loader prepared for the class being made (see PluginDescription.loading). */
    protected JavaPlugin() {
        this.description = PluginDescription.loading();
        if (description == null) throw new IllegalStateException("JavaPlugin made outside the server's loader");
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return description.dataFolder();
    }

    @Override
    public final Server getServer() {
        return description.server();
    }

    @Override
    public final boolean isEnabled() {
        return description.isEnabled();
    }

    @Override
    public final Logger getLogger() {
        return description.logger();
    }

    @Override
    public InputStream getResource(String filename) {
        return description.resource(filename);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException ignored) {
                // defaults stay unset
            }
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // A missing bundled config.yml is skipped quietly here, unlike Paper, where
            // saveDefaultConfig throws IllegalArgumentException because the embedded resource
            // can't be found.
            if (in == null) return;
            getDataFolder().mkdirs();
            java.nio.file.Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return null;
    }

    @Override
    public String toString() {
        return description.getName() + " v" + description.getVersion();
    }
}
