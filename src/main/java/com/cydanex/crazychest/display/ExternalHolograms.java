/*
 * Adapts an installed hologram plugin to HologramProvider by reaching its API through reflection,
 * so this class loads even when that plugin is absent. Each factory checks that the plugin is
 * loaded, resolves the methods it needs up front, and returns null on any failure so
 * HologramBridge can fall back; otherwise it wraps a Backend that makes the actual calls later.
 * The public methods keep a map from id to the handle returned by create, and exists, update and
 * removeAll consult only that map, never the plugin. Failures during calls are caught and logged,
 * not thrown.
 */
package com.cydanex.crazychest.display;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Holograms of an installed hologram plugin (DecentHolograms or
 * HolographicDisplays), reached through their API by reflection, so nothing
 * fails to load when the plugin is missing or its API differs.
 */
public final class ExternalHolograms implements HologramProvider {

    /** The API calls that differ between the plugins. */
    private interface Backend {
        /**
         * Returns the handle the caller stores; update and remove receive both handle and id, so
         * each backend can use whichever one its API works with.
         */
        Object create(String id, Location location, List<String> lines) throws Exception;
        void update(Object handle, String id, List<String> lines) throws Exception;
        void remove(Object handle, String id) throws Exception;
    }

    private final Plugin plugin;
    private final String label;
    private final Backend backend;
    /** Handle by id. */
    private final Map<String, Object> handles = new ConcurrentHashMap<>();

    private ExternalHolograms(Plugin plugin, String label, Backend backend) {
        this.plugin = plugin;
        this.label = label;
        this.backend = backend;
    }

    /** DecentHolograms, if it is installed and its API matches; otherwise null. */
    public static ExternalHolograms decentHolograms(Plugin plugin) {
        // Every class and method lookup happens here, once, so an API mismatch shows up at
        // detection and the factory returns null, not at the first hologram.
        try {
            if (plugin.getServer().getPluginManager().getPlugin("DecentHolograms") == null) return null;

            Class<?> api = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            Method create = api.getMethod("createHologram", String.class, Location.class, List.class);
            Method setLines = api.getMethod("setHologramLines",
                    Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram"), List.class);
            Method removeByName = api.getMethod("removeHologram", String.class);

            return new ExternalHolograms(plugin, "DecentHolograms", new Backend() {
                @Override public Object create(String id, Location location, List<String> lines) throws Exception {
                    // A leftover hologram with the same id is removed first.
                    try { removeByName.invoke(null, id); } catch (Throwable ignored) { /* none existed */ }
                    // Passes a new ArrayList, so the plugin gets a list of its own rather than the
                    // caller's.
                    return create.invoke(null, id, location, new ArrayList<>(lines));
                }
                @Override public void update(Object handle, String id, List<String> lines) throws Exception {
                    setLines.invoke(null, handle, new ArrayList<>(lines));
                }
                @Override public void remove(Object handle, String id) throws Exception {
                    // Because removal goes by name, it does not depend on the stored handle still
                    // being valid.
                    removeByName.invoke(null, id); // by name; the handle is not needed
                }
            });
        } catch (Throwable t) {
            // Throwable is caught so that linkage errors from a missing or changed API also end in
            // null instead of propagating.
            return null; // not installed or the API differs
        }
    }

    /** HolographicDisplays, if it is installed and its API matches; otherwise null. */
    public static ExternalHolograms holographicDisplays(Plugin plugin) {
        try {
            if (plugin.getServer().getPluginManager().getPlugin("HolographicDisplays") == null) return null;

            Class<?> api = Class.forName("me.filoghost.holographicdisplays.api.HolographicDisplaysAPI");
            // The API instance is fetched once for this plugin and captured, and createHologram is
            // looked up on that instance's runtime class.
            Object instance = api.getMethod("get", Plugin.class).invoke(null, plugin);
            Method createHologram = instance.getClass().getMethod("createHologram", Location.class);

            return new ExternalHolograms(plugin, "HolographicDisplays", new Backend() {
                @Override public Object create(String id, Location location, List<String> lines) throws Exception {
                    Object hologram = createHologram.invoke(instance, location);
                    write(hologram, lines);
                    return hologram;
                }
                @Override public void update(Object handle, String id, List<String> lines) throws Exception {
                    write(handle, lines);
                }
                @Override public void remove(Object handle, String id) throws Exception {
                    // The delete method is looked up on each call, from the handle's own class.
                    handle.getClass().getMethod("delete").invoke(handle);
                }
                // Clearing first makes an update replace every line instead of adding to the old
                // text; lines are appended in list order.
                private void write(Object hologram, List<String> lines) throws Exception {
                    // Clears the hologram's lines and appends the new text.
                    Object holder = hologram.getClass().getMethod("getLines").invoke(hologram);
                    holder.getClass().getMethod("clear").invoke(holder);
                    Method append = holder.getClass().getMethod("appendText", String.class);
                    for (String line : lines) append.invoke(holder, line);
                }
            });
        } catch (Throwable t) {
            return null;
        }
    }

    @Override public String name() { return label; }

    @Override public void create(String id, Location location, List<String> lines) {
        // The old hologram goes even if nothing new is made: create(id, loc, empty list) removes
        // the previous one and then returns, leaving none.
        remove(id); // one at a time: a previous one is not left behind
        if (lines == null || lines.isEmpty() || location.getWorld() == null) return;
        try {
            Object handle = backend.create(id, location, lines);
            // A null handle is not recorded, so exists stays false and later updates are no-ops.
            if (handle != null) handles.put(id, handle);
        } catch (Throwable t) {
            fail("create", t);
        }
    }

    @Override public void update(String id, List<String> lines) {
        Object handle = handles.get(id);
        // An unknown id does nothing, and empty lines leave the current text in place rather than
        // clearing it.
        if (handle == null || lines == null || lines.isEmpty()) return;
        try {
            backend.update(handle, id, lines);
        } catch (Throwable t) {
            fail("update", t);
        }
    }

    @Override public void remove(String id) {
        // The id leaves the map before the backend call, so even when removal fails, exists
        // reports false afterwards.
        Object handle = handles.remove(id);
        if (handle == null) return;
        try {
            backend.remove(handle, id);
        } catch (Throwable t) {
            fail("remove", t);
        }
    }

    @Override public boolean exists(String id) { return handles.containsKey(id); }

    @Override public void removeAll() {
        // Iterates over a copied array because remove modifies the map during the loop.
        for (String id : handles.keySet().toArray(new String[0])) {
            remove(id);
        }
    }

    /**
     * Logs only the exception's simple class name, not its message or stack trace.
     */
    private void fail(String action, Throwable t) {
        plugin.getLogger().warning("Could not " + action + " a hologram with " + label
                + " (" + t.getClass().getSimpleName() + "). Consider hologram.provider: INTERNAL.");
    }

}
