// Stand-in for the Paper API (org.bukkit.plugin.PluginManager).
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    Plugin[] loadPlugins(File directory);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void disablePlugins();
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
