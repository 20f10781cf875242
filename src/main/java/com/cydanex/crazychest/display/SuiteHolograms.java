package com.cydanex.crazychest.display;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Dispatches holograms to <b>ShadowEssentials</b>, the suite's own hologram
 * module. The contract crosses the plugins by reflection, without compiling
 * against the hub, so ShadowCrazyChest keeps running standalone if the module
 * is missing or does not match: {@link #find} then returns <b>null</b>.
 *
 * <p>{@link #removeAll()} asks the module to remove every hologram whose id
 * starts with {@link #PREFIX}.</p>
 */
public final class SuiteHolograms implements HologramProvider {

    /** Prefix of this plugin's hologram ids, used by the bulk cleanup. */
    private static final String PREFIX = "scc_";

    /**
     * Referenced by name only, so this class loads without ShadowEssentials present.
     */
    private static final String SERVICE =
            "net.shadowmc.essentials.api.hologram.HologramService";

    private final Plugin plugin;
    private final Object service;
    private final Method mIsAvailable;
    private final Method mCreate;
    private final Method mUpdate;
    private final Method mRemove;
    private final Method mExists;
    private final Method mRemoveAll;

    /** The ids successfully created through the module. */
    private final List<String> created = Collections.synchronizedList(new ArrayList<>());

    /**
     * The array order must match the one built in find: isAvailable, create, update, remove,
     * exists, removeAll.
     */
    private SuiteHolograms(Plugin plugin, Object service, Method[] methods) {
        this.plugin = plugin;
        this.service = service;
        this.mIsAvailable = methods[0];
        this.mCreate = methods[1];
        this.mUpdate = methods[2];
        this.mRemove = methods[3];
        this.mExists = methods[4];
        this.mRemoveAll = methods[5];
    }

    /**
     * Probes the module: returns the adapter if the service is registered,
     * or <b>null</b> (quietly) if the module is missing, not registered or
     * does not match the expected contract.
     */
    public static SuiteHolograms find(Plugin plugin) {
        try {
            // Checked first, so no class lookup is attempted when the plugin is not installed.
            if (Bukkit.getPluginManager().getPlugin("ShadowEssentials") == null) {
                return null;
            }
            Class<?> api = Class.forName(SERVICE);
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager()
                    .getRegistration(api);
            if (reg == null) {
                return null;
            }
            // Every method is resolved up front: a single missing signature throws here and find
            // returns null, instead of an adapter that fails on first use.
            Method[] methods = {
                    api.getMethod("isAvailable"),
                    api.getMethod("create", String.class, Location.class, List.class),
                    api.getMethod("update", String.class, List.class),
                    api.getMethod("remove", String.class),
                    api.getMethod("exists", String.class),
                    api.getMethod("removeAll", String.class),
            };
            return new SuiteHolograms(plugin, reg.getProvider(), methods);
        } catch (Throwable t) {
            return null; // module absent / incompatible: running standalone
        }
    }

    /** Does the registered module confirm it is operative right now? */
    public boolean isUsable() {
        try {
            return Boolean.TRUE.equals(mIsAvailable.invoke(service));
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String name() {
        return "ShadowEssentials (hologram module of the suite)";
    }

    @Override
    public void create(String key, Location location, List<String> lines) {
        // Empty lines create nothing and leave any existing hologram with this id in place.
        if (lines == null || lines.isEmpty() || location.getWorld() == null) {
            return;
        }
        try {
            // The module receives a fresh ArrayList holding the caller's lines.
            Object ok = mCreate.invoke(service, key, location, new ArrayList<>(lines));
            // Only a TRUE reply records the id; false, null or any other result counts as not
            // created.
            if (Boolean.TRUE.equals(ok)) {
                created.add(key);
            }
        } catch (Throwable t) {
            fail("create", t);
        }
    }

    @Override
    public void update(String key, List<String> lines) {
        // Empty lines do nothing: the previous text stays.
        if (lines == null || lines.isEmpty()) {
            return;
        }
        try {
            mUpdate.invoke(service, key, new ArrayList<>(lines));
        } catch (Throwable t) {
            fail("update", t);
        }
    }

    @Override
    public void remove(String key) {
        // The id is forgotten before the call, so it leaves the list even if the module call
        // fails.
        created.remove(key);
        try {
            mRemove.invoke(service, key);
        } catch (Throwable t) {
            fail("remove", t);
        }
    }

    @Override
    public boolean exists(String key) {
        try {
            return Boolean.TRUE.equals(mExists.invoke(service, key));
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void removeAll() {
        // removes every id carrying our prefix from the module
        created.clear();
        try {
            mRemoveAll.invoke(service, PREFIX);
        } catch (Throwable t) {
            fail("remove", t);
        }
    }

    private void fail(String op, Throwable t) {
        plugin.getLogger().warning("Could not " + op + " a hologram with ShadowEssentials ("
                + t.getClass().getSimpleName() + "). Consider hologram.provider: INTERNAL.");
    }
}
