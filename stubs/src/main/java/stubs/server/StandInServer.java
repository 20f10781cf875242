// Stand-in server (the host's part): the Server behind Bukkit, holding every part of the server.
package stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;

/**
 * One server per working folder. Everything runs on one main thread (the thread that created the
 * server, or the one Main ticks on): global, region and entity tasks run in {@link #tick()}.
 * Every line the server prints goes through {@link #print(String)} and is kept in the transcript
 * for in-process tests.
 */
public final class StandInServer implements Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getLogger("StandIn");
    private volatile Thread mainThread = Thread.currentThread();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInTasks tasks = new StandInTasks(this);
    private final StandInGlobalRegionScheduler globalScheduler = new StandInGlobalRegionScheduler(tasks);
    private final StandInRegionScheduler regionScheduler = new StandInRegionScheduler(tasks);
    private final StandInAsyncScheduler asyncScheduler = new StandInAsyncScheduler();
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final StandInConsoleSender console = new StandInConsoleSender(this);
    private final StandInItemFactory itemFactory = new StandInItemFactory();
    private final StandInUnsafeValues unsafe = new StandInUnsafeValues();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInOfflinePlayer> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Recipe> recipes = new ArrayList<>(StandInRecipes.vanilla());
    private long currentTick;
    private boolean printEffects;
    private boolean stopped;

    /** Starts a server on the folder (created if missing) and wires Bukkit to it; lines go to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        new File(folder, "plugins").mkdirs();
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] " + StandInText.strip(record.getMessage()));
                if (record.getThrown() != null) print(stackTrace(record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld(this, "world"));
        world().load(worldFile());
        loadKnownPlayers();
    }

    private static String stackTrace(Throwable thrown) {
        java.io.StringWriter text = new java.io.StringWriter();
        thrown.printStackTrace(new java.io.PrintWriter(text));
        return text.toString().stripTrailing();
    }

    // ---- output ----

    /** Prints one line of the server's output and keeps it in the transcript. */
    public void print(String line) {
        synchronized (transcript) {
            transcript.add(line);
            out.println(line);
        }
    }

    /** Every line printed so far (a live, synchronized list). */
    public List<String> transcript() {
        return transcript;
    }

    /** Particles and sounds: the client is not rebuilt, so they are printed when asked for, else dropped. */
    public void effect(String line) {
        if (printEffects) print("(" + line + ")");
    }

    public void setPrintEffects(boolean printEffects) {
        this.printEffects = printEffects;
    }

    // ---- the parts ----

    public File pluginsFolder() { return new File(folder, "plugins"); }
    public StandInTasks tasks() { return tasks; }
    public StandInCommandMap commandMap() { return commandMap; }
    public StandInWorld world() { return worlds.get("world"); }
    public long currentTick() { return currentTick; }

    /** The thread global, region and entity tasks run on (Main moves it to its tick thread). */
    public void setMainThread(Thread thread) {
        this.mainThread = thread;
    }

    // ---- the tick loop ----

    /** One game tick: the due main-thread tasks run. (Further per-tick work, e.g. hoppers, belongs to the world area.) */
    public void tick() {
        currentTick++;
        tasks.tick(currentTick);
    }

    /**
     * Waits until the async tasks due so far have run (and those they started); throws when they
     * are still busy after 30 s. Main-thread work they scheduled runs on the next ticks.
     */
    public void awaitAsync() {
        asyncScheduler.await(30_000);
    }

    /** Disables every plugin (last loaded first), stops the async pool, saves the world and the known players; once. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        pluginManager.disablePlugins();
        asyncScheduler.shutdown();
        try {
            world().save(worldFile());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save world.yml", e);
        }
        saveKnownPlayers();
        print("[INFO] Server stopped.");
    }

    // ---- players ----

    /**
     * A player joins as in offline mode (the UUID comes from the name): known from now on (with
     * the op status kept from earlier sessions), online, PlayerJoinEvent fired and its message printed.
     */
    public StandInPlayer join(String name, String locale) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("not a player name: " + name);
        StandInOfflinePlayer record = known(name);
        if (record == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            record = new StandInOfflinePlayer(this, id, name, System.currentTimeMillis());
            known.put(id, record);
            saveKnownPlayers();
        }
        StandInPlayer player = new StandInPlayer(this, record.getUniqueId(), record.getName(), world().spawn());
        player.setLocale(locale == null ? "en_us" : locale.toLowerCase(Locale.ROOT));
        online.put(player.getUniqueId(), player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + record.getName() + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) print(StandInText.strip(event.getJoinMessage()));
        return player;
    }

    /** A player leaves: the open view closed first, PlayerQuitEvent fired and its message printed, the player entity retired. */
    public void quit(StandInPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        if (event.getQuitMessage() != null) print(StandInText.strip(event.getQuitMessage()));
        online.remove(player.getUniqueId());
        player.remove();
    }

    /** Sets a player's operator status, kept in players.yml for later sessions. */
    void setOp(UUID id, boolean op) {
        StandInOfflinePlayer record = known.get(id);
        if (record != null && record.isOpRecorded() != op) {
            record.setOpRecorded(op);
            saveKnownPlayers();
        }
    }

    private StandInOfflinePlayer known(String name) {
        synchronized (known) {
            for (StandInOfflinePlayer record : known.values()) {
                if (record.getName().equalsIgnoreCase(name)) return record;
            }
        }
        return null;
    }

    /** The world's save: changed blocks and persistent entities, written on stop, read on start. */
    private File worldFile() {
        return new File(folder, "world.yml");
    }

    private File knownFile() {
        return new File(folder, "players.yml");
    }

    private void loadKnownPlayers() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(knownFile());
        for (String key : yaml.getKeys(false)) {
            UUID id = UUID.fromString(key);
            StandInOfflinePlayer record = new StandInOfflinePlayer(this, id, yaml.getString(key + ".name"), yaml.getLong(key + ".first-played"));
            record.setOpRecorded(yaml.getBoolean(key + ".op"));
            known.put(id, record);
        }
    }

    private void saveKnownPlayers() {
        YamlConfiguration yaml = new YamlConfiguration();
        synchronized (known) {
            for (StandInOfflinePlayer record : known.values()) {
                yaml.set(record.getUniqueId() + ".name", record.getName());
                yaml.set(record.getUniqueId() + ".first-played", record.firstPlayed());
                if (record.isOpRecorded()) yaml.set(record.getUniqueId() + ".op", true);
            }
        }
        try {
            yaml.save(knownFile());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save players.yml", e);
        }
    }

    // ---- Server ----

    @Override public Logger getLogger() { return logger; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInServicesManager getServicesManager() { return servicesManager; }
    @Override public StandInGlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    @Override public StandInRegionScheduler getRegionScheduler() { return regionScheduler; }
    @Override public StandInAsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    /** Bukkit's lookup: the exact name, else the online name it begins with that is closest in length. */
    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int curDelta = Math.abs(player.getName().length() - lower.length());
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
                if (curDelta == 0) break;
            }
        }
        return found;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        for (StandInPlayer player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** A player known from an earlier join, or a nameless one never seen. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInOfflinePlayer record = known.get(id);
        return record != null ? record : new StandInOfflinePlayer(this, id, null, 0);
    }

    @Override
    public StandInWorld getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return commandMap.dispatch(sender, commandLine);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getPluginCommand(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        return StandInRegistries.get(type);
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return new ArrayList<>(recipes).iterator();
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandInPlayerProfile(null, name);
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        return new StandInPlayerProfile(id, name);
    }

    @Override
    public StandInUnsafeValues getUnsafe() {
        return unsafe;
    }
}
