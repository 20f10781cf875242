// Stand-in server (the host's part): services by interface, highest priority first, with their events.
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        synchronized (list) {
            list.add(registered);
            Collections.sort(list);
        }
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent(registered));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        removeIf(registered -> registered.getPlugin() == plugin);
    }

    private void removeIf(java.util.function.Predicate<RegisteredServiceProvider<?>> test) {
        List<RegisteredServiceProvider<?>> removed = new ArrayList<>();
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            synchronized (list) {
                list.removeIf(registered -> test.test(registered) && removed.add(registered));
            }
        }
        for (RegisteredServiceProvider<?> registered : removed) {
            Bukkit.getPluginManager().callEvent(new ServiceUnregisterEvent(registered));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list == null) return null;
        synchronized (list) {
            return list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
        }
    }

}
