// Stand-in server (the host's part): loads plugin jars, enables and disables plugins, registers
// listeners and calls events.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {
    private static final String BUNDLED = "stand-in/plugins/";
    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    // ---- loading ----

    /** A plugin found but not loaded yet: its plugin.yml, its jar (or classpath root) and the loader reaching its classes. */
    public record Candidate(PluginDescriptionFile description, File file, ClassLoader loader) {
    }

    /** A jar's plugin.yml and a class loader over the jar (the server's classes as its parent, then the other plugins' jars). */
    public Candidate candidate(File file) throws InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (Reader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
            return new Candidate(description, file, new PluginClassLoader(file.toURI().toURL(), getClass().getClassLoader(), plugins.values()));
        } catch (IOException e) {
            throw new InvalidDescriptionException(e, "Cannot read " + file);
        }
    }

    /**
     * A plugin's class loader over its jar (or classpath root): classes as the parent finds them
     * first, resources from the plugin's own root only, as Paper's plugin class loader answers.
     */
    public static ClassLoader loader(URL root, ClassLoader parent) {
        return new PluginClassLoader(root, parent, List.of());
    }

    /**
     * The loader above; a class that neither the parent nor its own root holds is looked up among
     * the other plugins' jars (their own classes only, so the lookup cannot loop), as Paper lets a
     * plugin use the classes of the plugins it depends on.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final Collection<JavaPlugin> others;

        PluginClassLoader(URL root, ClassLoader parent, Collection<JavaPlugin> others) {
            super(new URL[]{root}, parent);
            this.others = others;
        }

        @Override
        public URL getResource(String name) {
            return findResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return findResources(name);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (JavaPlugin plugin : others) {
                    if (plugin.getClass().getClassLoader() instanceof PluginClassLoader other && other != this) {
                        Class<?> found = other.own(name);
                        if (found != null) return found;
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) {
            synchronized (getClassLoadingLock(name)) {
                Class<?> found = findLoadedClass(name);
                try {
                    return found != null ? found : super.findClass(name);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
    }

    /**
     * The stand-in plugins shipped inside the server (Vault, PlaceholderAPI): one descriptor
     * stand-in/plugins/&lt;Name&gt;.yml (plugin.yml's format) in the server's own classes, whose main
     * class is a server class too (its resources: the server's root only).
     */
    public List<Candidate> bundled() {
        List<Candidate> out = new ArrayList<>();
        ClassLoader own = getClass().getClassLoader();
        try {
            File root = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> names = new ArrayList<>();
            if (root.isDirectory()) {
                String[] files = new File(root, BUNDLED).list((dir, name) -> name.endsWith(".yml"));
                if (files != null) for (String name : files) names.add(BUNDLED + name);
            } else {
                try (JarFile jar = new JarFile(root)) {
                    jar.stream().map(ZipEntry::getName)
                            .filter(name -> name.startsWith(BUNDLED) && name.endsWith(".yml") && name.indexOf('/', BUNDLED.length()) < 0)
                            .forEach(names::add);
                }
            }
            names.sort(null);
            for (String name : names) {
                try (Reader reader = new InputStreamReader(own.getResourceAsStream(name), StandardCharsets.UTF_8)) {
                    out.add(new Candidate(new PluginDescriptionFile(reader), root, loader(root.toURI().toURL(), own)));
                }
            }
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Could not read the bundled stand-in plugins", e);
        }
        return out;
    }

    private JavaPlugin add(Candidate candidate) throws ReflectiveOperationException {
        Class<?> main = Class.forName(candidate.description().getMain(), true, candidate.loader());
        return add(main.asSubclass(JavaPlugin.class), candidate.description(), candidate.file(), candidate.loader());
    }

    /**
     * Adds a plugin whose classes the given loader already reaches (a jar's loader, or the test
     * classpath): the main class constructed, initialised and onLoad run.
     */
    public JavaPlugin add(Class<? extends JavaPlugin> main, PluginDescriptionFile description, File file,
                          ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.pluginsFolder(), description.getName()), file, loader);
        plugins.put(description.getName(), plugin);
        server.getLogger().info("[" + description.getName() + "] Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, ex.getMessage() + " initializing " + description.getFullName() + " (Is it up to date?)", ex);
        }
        return plugin;
    }

    /** Loads the bundled stand-in plugins and every jar of the folder, in dependency order. */
    @Override
    public Plugin[] loadPlugins(File directory) {
        List<Candidate> found = new ArrayList<>(bundled());
        File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    found.add(candidate(jar));
                } catch (Exception e) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + directory.getPath() + "'", e);
                }
            }
        }
        return load(found).toArray(new Plugin[0]);
    }

    /**
     * Loads the candidates as Paper orders them: a plugin after every present plugin it depends or
     * soft-depends on, and before those it names in loadbefore; one whose hard dependency is
     * missing is not loaded. In a cycle of soft dependencies the first plugin whose hard ones are
     * met goes first.
     */
    public List<JavaPlugin> load(List<Candidate> candidates) {
        Map<String, Candidate> waiting = new LinkedHashMap<>();
        Map<String, Set<String>> after = new HashMap<>();
        for (Candidate candidate : candidates) {
            PluginDescriptionFile description = candidate.description();
            String name = description.getName();
            if (waiting.containsKey(name) || plugins.containsKey(name)) {
                server.getLogger().severe("Ambiguous plugin name `" + name + "' for file `" + candidate.file() + "'");
                continue;
            }
            waiting.put(name, candidate);
            after.computeIfAbsent(name, k -> new HashSet<>()).addAll(description.getPluginDependencies());
            after.get(name).addAll(description.getPluginSoftDependencies());
            for (String before : description.getLoadBeforePlugins()) after.computeIfAbsent(before, k -> new HashSet<>()).add(name);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        while (!waiting.isEmpty()) {
            Candidate next = null;
            for (Candidate candidate : waiting.values()) {
                if (after.get(candidate.description().getName()).stream().noneMatch(waiting::containsKey)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                for (Candidate candidate : waiting.values()) {
                    if (plugins.keySet().containsAll(candidate.description().getPluginDependencies())) {
                        next = candidate;
                        break;
                    }
                }
            }
            if (next == null) {
                for (Candidate candidate : waiting.values()) {
                    server.getLogger().severe("Could not load '" + candidate.file() + "': circular dependency detected");
                }
                break;
            }
            waiting.remove(next.description().getName());
            List<String> missing = new ArrayList<>(next.description().getPluginDependencies());
            missing.removeAll(plugins.keySet());
            if (!missing.isEmpty()) {
                server.getLogger().severe("Could not load '" + next.file() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                loaded.add(add(next));
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + next.file() + "'", e);
            }
        }
        return loaded;
    }

    /** Enables the loaded plugins in load order. */
    public void enablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) enablePlugin(plugin);
    }

    // ---- lookup ----

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.replace(' ', '_'));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- permissions ----

    /**
     * What a permissible holds: each registered permission whose default applies to its op status,
     * then its explicit settings, each with its children (a child follows its parent's value, or
     * the opposite when plugin.yml sets it false).
     */
    public Map<String, Boolean> effectivePermissions(Map<String, Boolean> explicit, boolean op) {
        Map<String, Boolean> out = new HashMap<>();
        for (Permission permission : permissions.values()) {
            if (permission.getDefault().getValue(op)) apply(out, permission.getName(), true, new HashSet<>());
        }
        explicit.forEach((node, value) -> apply(out, node, value, new HashSet<>()));
        return out;
    }

    private void apply(Map<String, Boolean> out, String node, boolean value, Set<String> seen) {
        String key = node.toLowerCase(Locale.ROOT);
        out.put(key, value);
        Permission permission = permissions.get(key);
        if (permission == null || !seen.add(key)) return;
        permission.getChildren().forEach((child, childValue) -> apply(out, child, childValue == value, seen));
    }

    /** Whether a permissible holds the node: its effective value, else the registered default, else operators only. */
    public boolean hasPermission(String node, Map<String, Boolean> explicit, boolean op) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effectivePermissions(explicit, op).get(key);
        if (value != null) return value;
        Permission permission = permissions.get(key);
        return (permission == null ? Permission.DEFAULT_PERMISSION : permission.getDefault()).getValue(op);
    }

    // ---- enabling ----

    /** onEnable (with the plugin.yml commands registered first), then PluginEnableEvent; a failing onEnable disables the plugin. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        JavaPlugin java = (JavaPlugin) plugin;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        server.commandMap().registerAll(plugin, PluginCommandYamlParser.parse(plugin));
        for (Permission permission : plugin.getDescription().getPermissions()) {
            permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission);
        }
        try {
            java.setEnabled(true);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** PluginDisableEvent, onDisable, then the plugin's tasks, services, listeners and commands go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        server.tasks().cancelTasks(plugin);
        server.getAsyncScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        server.commandMap().unregisterAll(plugin);
    }

    /** Disables every plugin, last loaded first. */
    @Override
    public void disablePlugins() {
        List<JavaPlugin> order = new ArrayList<>(plugins.values());
        for (int i = order.size() - 1; i >= 0; i--) disablePlugin(order.get(i));
    }

    // ---- events ----

    /** Each @EventHandler method (one Event parameter) becomes a listener on its event's handler list. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlerListOf(eventClass).register(new RegisteredListener(listener, executor, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the event class or the nearest superclass that declares getHandlerList(). */
    private static HandlerList handlerListOf(Class<? extends Event> type) {
        Class<?> clazz = type;
        while (clazz != null && Event.class.isAssignableFrom(clazz)) {
            try {
                Method method = clazz.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /** Each listener of the event, by priority; an exception in one is logged and the next runs. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (EventException ex) {
                Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }
}
