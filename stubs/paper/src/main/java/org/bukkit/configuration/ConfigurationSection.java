/* Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: a section of a config, dotted paths. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Only some of Paper's methods; getInt and getDouble are absent here.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    ConfigurationSection createSection(String path);
}
