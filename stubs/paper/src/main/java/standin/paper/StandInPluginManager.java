/* Stand-in for Paper's plugin manager: the loaded plugins, their listeners and their services. */
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandInPluginManager implements PluginManager, ServicesManager {
    private final StandInServer server;
    final List<PluginDescription> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Service>> services = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    PluginDescription description(String name) {
        for (PluginDescription d : plugins) if (d.getName().equalsIgnoreCase(name)) return d;
        return null;
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginDescription d = description(name);
        return d == null ? null : d.plugin;
    }

    void enablePlugin(PluginDescription d) {
        if (d.isEnabled()) return;
        d.logger().info("Enabling " + d.getName() + " v" + d.getVersion());
        d.setEnabled(true);
        try {
            d.plugin.onEnable();
        } catch (Throwable e) {
            d.logger().severe("Error occurred while enabling " + d.getName() + ": " + e);
            disablePlugin(d.plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginDescription d = (PluginDescription) plugin.getPluginMeta();
        if (!d.isEnabled()) return;
        d.logger().info("Disabling " + d.getName() + " v" + d.getVersion());
        d.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            d.logger().severe("Error occurred while disabling " + d.getName() + ": " + e);
        }
        server.scheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
        services.values().forEach(l -> l.removeIf(s -> s.plugin == plugin));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, h));
        }
        handlers.sort(Comparator.comparingInt(x -> x.annotation.priority().ordinal()));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().severe("Could not pass event " + event.getEventName() + " to " + h.plugin.getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<Service> l = services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        l.add(new Service(provider, plugin, priority));
        l.sort(Comparator.comparingInt((Service s) -> s.priority.ordinal()).reversed());
    }

    @Override
    public <T> T load(Class<T> service) {
        List<Service> l = services.get(service);
        return l == null || l.isEmpty() ? null : service.cast(l.get(0).provider);
    }

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private record Service(Object provider, Plugin plugin, ServicePriority priority) {
    }

    /** The loaded plugins, in load order. */
    List<PluginDescription> descriptions() {
        return new ArrayList<>(plugins);
    }
}
