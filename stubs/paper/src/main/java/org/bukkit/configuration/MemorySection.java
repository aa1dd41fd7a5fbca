/* Stand-in for Paper's org.bukkit.configuration.MemorySection: a section kept in a map. As in Bukkit, an empty part
   of a path ("a..b") stands for the same section. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    /** The root section: only a Configuration may call this. */
    protected MemorySection() {
        // A subclass that is not a Configuration fails here with ClassCastException, while Bukkit
        // throws IllegalStateException.
        this.root = (Configuration) this;
        this.path = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = ((MemorySection) parent).root;
        this.path = ((MemorySection) parent).full(path);
    }

    private String full(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s)
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Configuration defaults = root.getDefaults();
        return get(path, defaults == null || defaults == this ? null : defaults.get(full(path)));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object sub = dot == 0 ? this : map.get(path.substring(0, dot));
        return sub instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object sub = head.isEmpty() ? this : map.get(head);
            if (!(sub instanceof ConfigurationSection)) {
                if (value == null) return;
                sub = createSection(head);
            }
            ((ConfigurationSection) sub).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            // A Map value becomes a nested section here, while Bukkit's set stores the Map itself,
            // so getConfigurationSection on that path finds a section here but null in Bukkit.
            ConfigurationSection s = createSection(path);
            for (Map.Entry<?, ?> e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object sub = head.isEmpty() ? this : map.get(head);
            if (!(sub instanceof ConfigurationSection)) sub = createSection(head);
            return ((ConfigurationSection) sub).createSection(path.substring(dot + 1));
        }
        MemorySection s = new MemorySection(this, path);
        map.put(path, s);
        return s;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Keeps any non-null element except a Map or List, by its toString, while Bukkit keeps
        // only strings and primitive wrappers.
        if (get(path) instanceof List<?> list)
            for (Object o : list) if (o != null && !(o instanceof Map || o instanceof List)) out.add(o.toString());
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // Gives null when only the defaults hold a section at this path, while Bukkit then creates
        // an empty section here and returns it.
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    /** This section as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toMap() : e.getValue());
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
