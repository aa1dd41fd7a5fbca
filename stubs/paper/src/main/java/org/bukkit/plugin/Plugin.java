/* Stand-in for Paper's org.bukkit.plugin.Plugin: a loaded plugin as the server and other plugins see it. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin extends TabExecutor {
    String getName();

    File getDataFolder();

    PluginMeta getPluginMeta();

    FileConfiguration getConfig();

    InputStream getResource(String filename);

    void saveConfig();

    void saveDefaultConfig();

    void reloadConfig();

    Server getServer();

    boolean isEnabled();

    Logger getLogger();

    void onLoad();

    void onEnable();

    void onDisable();
}
