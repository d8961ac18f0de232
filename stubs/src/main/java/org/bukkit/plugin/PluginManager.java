// Stand-in for the Bukkit/Spigot API (org.bukkit.plugin.PluginManager) for the HorseRacing project:
// the loaded plug-ins, the permission defaults from plugin.yml, and event dispatch to @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
            EventPriority priority, boolean ignoreCancelled, long order) {
    }

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private long registrations;

    public PluginManager(Server server) {
        this.server = server;
    }

    /** The plug-in with this name (ignoring case), or null. */
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Adds a loaded (not yet enabled) plug-in (used by the stand-in server). */
    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    /** Declares a permission with its plugin.yml default: "true", "false", "op" or "not op". */
    public void addPermission(String name, String defaultValue) {
        permissionDefaults.put(name, defaultValue.toLowerCase(Locale.ROOT));
    }

    /** The declared default of a permission, or null if nobody declared it. */
    public String getPermissionDefault(String name) {
        return permissionDefaults.get(name);
    }

    /** Enables a JavaPlugin: marks it enabled and calls onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && !jp.isEnabled()) {
            jp.setEnabled(true);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks, listeners and services. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp && jp.isEnabled()) {
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Registers every method of the listener marked @EventHandler whose one parameter is an Event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        Collections.addAll(methods, listener.getClass().getMethods());
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(methods, c.getDeclaredMethods());
        }
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            synchronized (this) {
                handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(),
                        eh.ignoreCancelled(), registrations++));
            }
        }
    }

    /**
     * Calls every handler whose parameter type accepts the event, from LOWEST to MONITOR priority
     * (in registration order within a priority). Handlers with ignoreCancelled skip cancelled events.
     * A handler's exception is logged and the next handler still runs.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.eventType().isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
        for (Handler h : matching) {
            if (!h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
