// Stand-in for the Paper API (org.bukkit.event.HandlerList): the listeners of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    /**
     * Adds the listener even when it is already registered; Paper's HandlerList throws
     * IllegalStateException for a listener registered twice.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin().equals(plugin))) baked = null;
    }

    /** The listeners in call order: LOWEST first, MONITOR last, registration order within a priority. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            List<RegisteredListener> sorted = new ArrayList<>(listeners);
            sorted.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
            baked = sorted.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) list.unregister(plugin);
        }
    }

    public static void unregisterAll() {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                synchronized (list) {
                    list.listeners.clear();
                    list.baked = null;
                }
            }
        }
    }
}
