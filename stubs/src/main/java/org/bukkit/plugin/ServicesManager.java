// Stand-in for the Paper API (org.bukkit.plugin.ServicesManager).
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
