// Stand-in for the Bukkit/Spigot API (org.bukkit.plugin.ServicesManager) for the HorseRacing project:
// service class -> provider (the stand-in server registers Vault's Economy here).
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        registrations.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    /** The registration for the service, or null if nothing provides it. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.values().removeIf(r -> r.getPlugin() == plugin);
    }
}
