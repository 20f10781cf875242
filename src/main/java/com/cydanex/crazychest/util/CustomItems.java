/*
 * Maps item specs written as "prefix:id" to ItemStacks and back, using providers built once by
 * detect() and stored in a shared static map. detect() registers one provider per installed item
 * plugin; each provider holds two functions made from reflected methods, so no compile-time link
 * to those plugins is needed. resolve() picks a provider from the prefix (after aliases), or falls
 * back to vanilla materials and textured heads. idOf() asks each provider in turn to recognise a
 * stack. detect() must run before resolve() or idOf() can use any provider, and it is also what
 * sets the logger owner used by warnings.
 */
package com.cydanex.crazychest.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.cydanex.crazychest.license.Licensing;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

/**
 * Resolves third-party item ids into ItemStacks through soft-depend APIs read by reflection, so the
 * plugin keeps loading when those plugins aren't installed. Such an id is written "plugin:id".
 *
 * Supported prefixes: oraxen, nexo, itemsadder (ia), mmoitems (mmo), slimefun (sf), executableitems
 * (ei), ecoitems (eco), mythicmobs (mm), hdb. Besides these, "minecraft:"/"vanilla:" name a material
 * and "head:"/"skull:" build a textured player head.
 */
public final class CustomItems {

    /**
     * create turns the part after the prefix into a stack, or null; identify turns a stack back
     * into that id, or null when the provider doesn't recognise it.
     */
    private record Provider(String id, String pluginName, Function<String, ItemStack> create,
                            Function<ItemStack, String> identify) {
    }

    /**
     * Lets a registration lambda throw the checked reflection exceptions; register() catches them,
     * so one failed provider doesn't stop the others.
     */
    @FunctionalInterface
    private interface ProviderFactory { Provider build() throws Exception; }

    /**
     * Checked-exception supplier used by call(), which turns any failure into null.
     */
    @FunctionalInterface
    private interface Call<T> { T get() throws Exception; }

    /**
     * Insertion order decides the provider order in the detect() log line, in providers(), and in
     * the order idOf() probes stacks. Written only by detect(), so detect() is not meant to run
     * while lookups are in progress.
     */
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();
    /**
     * Short prefixes are rewritten to full provider ids before lookup, e.g. "ia:ruby" is looked up
     * under "itemsadder" with id "ruby".
     */
    private static final Map<String, String> ALIASES = Map.of(
            "ia", "itemsadder", "mmo", "mmoitems", "sf", "slimefun",
            "ei", "executableitems", "eco", "ecoitems", "mm", "mythicmobs");
    /**
     * Set by detect(). warn() checks it for null, and register() reads it, which is why it is
     * assigned before any registration.
     */
    private static Plugin plugin;

    private CustomItems() {
    }

    /** Probes for installed item plugins and binds reflection handles. */
    public static void detect(Plugin owner) {
        plugin = owner;
        // Clearing first means a second detect() call rebuilds the map from scratch, so a plugin
        // removed since the last call no longer keeps its provider.
        PROVIDERS.clear();

        register("oraxen", "Oraxen", () -> {
            Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            Method create = api.getMethod("getItemById", String.class);
            Method identify = api.getMethod("getIdByItem", ItemStack.class);
            // The builder class is taken from the declared return type of the lookup method, so
            // its build() is bound once here rather than on each resolve.
            Method build = create.getReturnType().getMethod("build");
            return new Provider("oraxen", "Oraxen",
                    id -> call(() -> {
                        Object builder = create.invoke(null, id);
                        // A null builder means the id is unknown; resolve() then logs "unknown
                        // id".
                        return builder == null ? null : (ItemStack) build.invoke(builder);
                    }),
                    item -> call(() -> (String) identify.invoke(null, item)));
        });

        register("nexo", "Nexo", () -> {
            Class<?> api = Class.forName("com.nexomc.nexo.api.NexoItems");
            Method create = api.getMethod("itemFromId", String.class);
            Method identify = api.getMethod("idFromItem", ItemStack.class);
            Method build = create.getReturnType().getMethod("build");
            return new Provider("nexo", "Nexo",
                    id -> call(() -> {
                        Object builder = create.invoke(null, id);
                        return builder == null ? null : (ItemStack) build.invoke(builder);
                    }),
                    item -> call(() -> (String) identify.invoke(null, item)));
        });

        register("itemsadder", "ItemsAdder", () -> {
            Class<?> api = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method create = api.getMethod("getInstance", String.class);
            Method identify = api.getMethod("byItemStack", ItemStack.class);
            Method stack = api.getMethod("getItemStack");
            Method namespaced = api.getMethod("getNamespacedID");
            return new Provider("itemsadder", "ItemsAdder",
                    id -> call(() -> {
                        Object custom = create.invoke(null, id);
                        return custom == null ? null : (ItemStack) stack.invoke(custom);
                    }),
                    item -> call(() -> {
                        Object custom = identify.invoke(null, item);
                        return custom == null ? null : (String) namespaced.invoke(custom);
                    }));
        });

        register("mmoitems", "MMOItems", () -> {
            Class<?> api = Class.forName("net.Indyuce.mmoitems.MMOItems");
            // The plugin instance is read from a public static field once, at detect time, and
            // reused by every create call.
            Object instance = api.getField("plugin").get(null);
            Method create = api.getMethod("getItem", String.class, String.class);
            Method getId = api.getMethod("getID", ItemStack.class);
            Method getType = api.getMethod("getTypeName", ItemStack.class);
            return new Provider("mmoitems", "MMOItems",
                    id -> call(() -> {
                        // Ids here need a type part, e.g. "sword:cutlass" gives type "SWORD" and
                        // id "cutlass"; without a colon the id can't be resolved and null is
                        // returned.
                        int split = id.indexOf(':');
                        if (split < 0) {
                            return null;
                        }
                        return (ItemStack) create.invoke(instance,
                                id.substring(0, split).toUpperCase(Locale.ROOT), id.substring(split + 1));
                    }),
                    item -> call(() -> {
                        String itemId = (String) getId.invoke(null, item);
                        if (itemId == null) {
                            return null;
                        }
                        String type = (String) getType.invoke(null, item);
                        // Builds the same "type:id" shape that create expects, so idOf() output
                        // can be fed back into resolve(); without a type only the bare id is
                        // returned.
                        return type == null ? itemId : type + ":" + itemId;
                    }));
        });

        register("slimefun", "Slimefun", () -> {
            Class<?> api = Class.forName("io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem");
            Method byId = api.getMethod("getById", String.class);
            Method byItem = api.getMethod("getByItem", ItemStack.class);
            Method getItem = api.getMethod("getItem");
            Method getId = api.getMethod("getId");
            return new Provider("slimefun", "Slimefun",
                    id -> call(() -> {
                        // Ids are upper-cased first, so "copper_dust" and "COPPER_DUST" resolve
                        // alike.
                        Object found = byId.invoke(null, id.toUpperCase(Locale.ROOT));
                        // The stack returned by getItem() is cloned before resolve() sees it.
                        return found == null ? null : ((ItemStack) getItem.invoke(found)).clone();
                    }),
                    item -> call(() -> {
                        Object found = byItem.invoke(null, item);
                        return found == null ? null : (String) getId.invoke(found);
                    }));
        });

        register("executableitems", "ExecutableItems", () -> {
            Class<?> api = Class.forName("com.ssomar.score.api.executableitems.ExecutableItemsAPI");
            Method managerGetter = api.getMethod("getExecutableItemsManager");
            // The manager object is fetched once at detect time; its runtime class supplies both
            // getExecutableItem overloads, told apart by parameter type.
            Object manager = managerGetter.invoke(null);
            Method get = manager.getClass().getMethod("getExecutableItem", String.class);
            Method byItem = manager.getClass().getMethod("getExecutableItem", ItemStack.class);
            return new Provider("executableitems", "ExecutableItems",
                    id -> call(() -> {
                        Object optional = get.invoke(manager, id);
                        // The lookup may return an Optional or a plain object; unwrap() turns both
                        // into the item or null.
                        Object item = unwrap(optional);
                        if (item == null) {
                            return null;
                        }
                        // buildItem is found by name and parameter count on the runtime class each
                        // call, since its parameter types aren't bound here; a miss gives null
                        // instead of an exception.
                        Method build = findMethod(item.getClass(), "buildItem", 2);
                        // Builds one item, passing an empty Optional as the second argument.
                        return build == null ? null : (ItemStack) build.invoke(item, 1, Optional.empty());
                    }),
                    item -> call(() -> {
                        Object found = unwrap(byItem.invoke(manager, item));
                        if (found == null) {
                            return null;
                        }
                        Method getId = findMethod(found.getClass(), "getId", 0);
                        return getId == null ? null : (String) getId.invoke(found);
                    }));
        });

        register("ecoitems", "EcoItems", () -> {
            Class<?> api = Class.forName("com.willfp.ecoitems.items.EcoItems");
            Object instance = api.getField("INSTANCE").get(null);
            Method byId = api.getMethod("getByID", String.class);
            return new Provider("ecoitems", "EcoItems",
                    id -> call(() -> {
                        Object found = byId.invoke(instance, id);
                        if (found == null) {
                            return null;
                        }
                        Method stack = findMethod(found.getClass(), "getItemStack", 0);
                        return stack == null ? null : ((ItemStack) stack.invoke(found)).clone();
                    }),
                    item -> null);
        });

        register("mythicmobs", "MythicMobs", () -> {
            Class<?> api = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Method inst = api.getMethod("inst");
            // The API singleton and its item manager are fetched during registration; if either
            // call throws, register() logs the warning and the provider is skipped.
            Object mythic = inst.invoke(null);
            Method itemManager = mythic.getClass().getMethod("getItemManager");
            Object manager = itemManager.invoke(mythic);
            Method getItemStack = manager.getClass().getMethod("getItemStack", String.class);
            return new Provider("mythicmobs", "MythicMobs",
                    id -> call(() -> (ItemStack) getItemStack.invoke(manager, id)),
                    item -> null);
        });

        register("hdb", "HeadDatabase", () -> {
            Class<?> api = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
            // The head API is built through its no-argument constructor, and that one instance
            // serves every lookup.
            Object instance = api.getDeclaredConstructor().newInstance();
            Method getHead = api.getMethod("getItemHead", String.class);
            return new Provider("hdb", "HeadDatabase",
                    id -> call(() -> (ItemStack) getHead.invoke(instance, id)),
                    item -> null);
        });

        // The log line lists the provider ids that registered, which can be fewer than the
        // installed plugins when some failed to bind.
        if (PROVIDERS.isEmpty()) {
            owner.getLogger().info("Custom items: no plugin found. Vanilla materials, item-model, "
                    + "custom-model-data and textured heads stay available.");
        } else {
            owner.getLogger().info("Custom items hooked: " + String.join(", ", PROVIDERS.keySet())
                    + ". Use them anywhere by writing <plugin>:<id>.");
        }
    }

    private static void register(String id, String pluginName, ProviderFactory factory) {
        // A provider is only built when the plugin of that name is installed, so the reflection in
        // each factory never runs for absent plugins.
        if (Bukkit.getPluginManager().getPlugin(pluginName) == null) {
            return;
        }
        try {
            PROVIDERS.put(id, factory.build());
        } catch (Throwable t) {
            plugin.getLogger().warning(pluginName + " is installed but its API has a different shape "
                    + "than expected (" + t.getClass().getSimpleName() + "): the '" + id + ":' ids will not work.");
        }
    }

    /**
     * Every provider function runs through here, so a failure inside a plugin's API surfaces as
     * null, never as an exception to the caller.
     */
    private static <T> T call(Call<T> work) {
        try {
            return work.get();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Non-Optional values, null included, pass through unchanged.
     */
    private static Object unwrap(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        return value;
    }

    /**
     * Returns the first public method (inherited ones included) with that name and parameter
     * count; when overloads share both, which one comes first depends on getMethods() order, which
     * the JDK doesn't fix.
     */
    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        return null;
    }

    /** Detected provider ids ("oraxen", "mmoitems", ...). */
    public static List<String> providers() {
        // A new list each call, so callers can't change the registry through it.
        return new ArrayList<>(PROVIDERS.keySet());
    }

    public static boolean hasProviders() {
        return !PROVIDERS.isEmpty();
    }

    /** Resolves a spec into a stack: vanilla material, head or a "plugin:" id with a provider. Null when unresolved. */
    public static ItemStack resolve(String spec) {
        if (spec == null || spec.isBlank()) {
            return null;
        }
        String value = spec.trim();
        // With no colon the whole spec is a material name, e.g. "DIAMOND" gives a diamond stack.
        int separator = value.indexOf(':');
        if (separator < 0) {
            return vanilla(value);
        }
        // Only the first colon splits, so "mmoitems:sword:cutlass" keeps "sword:cutlass" as the
        // rest. The prefix is lower-cased, so "Oraxen:ruby" and "oraxen:ruby" match.
        String prefix = value.substring(0, separator).toLowerCase(Locale.ROOT);
        String rest = value.substring(separator + 1);
        prefix = ALIASES.getOrDefault(prefix, prefix);

        // Vanilla and head prefixes are checked before providers, so no provider can take over
        // these names.
        if (prefix.equals("minecraft") || prefix.equals("vanilla")) {
            return vanilla(rest);
        }
        if (prefix.equals("head") || prefix.equals("skull")) {
            return head(rest);
        }

        Provider provider = PROVIDERS.get(prefix);
        // When the limits check returns false, known provider ids are refused, with one warning
        // per distinct spec rather than one per lookup.
        if (provider != null && !Licensing.limits().customItems()) {
            warnOnce(spec, "the items of " + provider.pluginName() + " come with the full version");
            return null;
        }
        // An unknown prefix still gets a vanilla try on the full value, since
        // Material.matchMaterial accepts namespaced keys; the warning is only logged when that
        // also fails.
        if (provider == null) {
            ItemStack fallback = vanilla(value);
            if (fallback == null) {
                warn(spec, "no plugin handles the '" + prefix + "' prefix");
            }
            return fallback;
        }
        ItemStack result = provider.create().apply(rest);
        if (result == null) {
            warn(spec, "unknown id for " + provider.pluginName());
        }
        // The result is cloned, so callers can edit their copy without touching a stack the
        // provider handed out.
        return result == null ? null : result.clone();
    }

    /** Reverse lookup: a stack back to its "plugin:" id. Null for a plain item. */
    public static String idOf(ItemStack item) {
        // Air, null and an empty registry return early, before any reflective call is made.
        if (item == null || item.getType().isAir() || PROVIDERS.isEmpty()) {
            return null;
        }
        // Under the same limits check as resolve(), no stack is reported as custom.
        if (!Licensing.limits().customItems()) {
            return null;
        }
        for (Provider provider : PROVIDERS.values()) {
            String id = provider.identify().apply(item);
            // The first provider that gives a non-blank id wins; the result is prefixed with that
            // provider's id, e.g. "slimefun:" plus the id.
            if (id != null && !id.isBlank()) {
                return provider.id() + ":" + id;
            }
        }
        return null;
    }

    /** True if the stack is an item handled by a third-party plugin. */
    public static boolean isCustom(ItemStack item) {
        return idOf(item) != null;
    }

    /**
     * Unknown names give null instead of an exception, which resolve() uses to decide whether to
     * warn.
     */
    private static ItemStack vanilla(String name) {
        Material material = Material.matchMaterial(name);
        return material == null ? null : new ItemStack(material);
    }

    /**
     * Builds a textured player head. The value can be:
     *  - a player name (up to 16 chars, no '/' or '='): used as the profile name;
     *  - a URL starting with "http": wrapped into a base64 textures value;
     *  - anything else: taken as a base64 textures value.
     */
    public static ItemStack head(String value) {
        // A blank value still gives a plain, untextured head.
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        if (value == null || value.isBlank()) {
            return item;
        }
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        String raw = value.trim();
        try {
            // Short values with no '/' or '=' are treated as player names, e.g. "Player1" becomes
            // a named profile.
            if (raw.length() <= 16 && !raw.contains("/") && !raw.contains("=")) {
                meta.setPlayerProfile(Bukkit.createProfile(raw));
            } else {
                // A URL is placed inside a JSON textures object and base64-encoded, the same form
                // a raw textures value already has, so both branches set one property.
                String base64 = raw.startsWith("http")
                        ? Base64.getEncoder().encodeToString(
                        ("{\"textures\":{\"SKIN\":{\"url\":\"" + raw + "\"}}}").getBytes(StandardCharsets.UTF_8))
                        : raw;
                // A random UUID with no name gives a fresh profile to carry only the textures
                // property.
                PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), null);
                profile.setProperty(new ProfileProperty("textures", base64));
                meta.setPlayerProfile(profile);
            }
        } catch (Throwable t) {
            warn("head:" + raw, t.getClass().getSimpleName());
        }
        // setItemMeta is required; getItemMeta returns a copy, so changes made to it are lost
        // without this call.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Holds each spec already warned about, so warnOnce logs it once per server run. Entries are
     * never removed.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Set.add returns false for a spec already present, which suppresses the repeat warning.
     */
    private static void warnOnce(String spec, String reason) {
        if (WARNED.add(spec)) {
            warn(spec, reason);
        }
    }

    private static void warn(String spec, String reason) {
        // Before detect() has run there is no logger, and the warning is dropped.
        if (plugin != null) {
            plugin.getLogger().warning("Custom item '" + spec + "' not resolved (" + reason + ").");
        }
    }

}
