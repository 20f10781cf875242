// Stand-in server (the host's part): a flat world (bedrock at -64, stone, dirt, grass at 64, air
// above): changed blocks with their data and container inventories, chunks loaded or not, entities.
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    public static final int SURFACE = 64;

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, Cell> cells = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();
    private final Set<Long> everLoaded = new HashSet<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    /** The saved (persistent) entities of unloaded chunks. */
    private final Map<Long, List<StandInEntity>> stored = new HashMap<>();

    /** What is at a changed position: the data, a container's inventory, a lid held open. */
    private static final class Cell {
        StandInBlockData data;
        StandInInventory inventory;
        boolean lidOpen;
    }

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        // The spawn area starts loaded (no plugin is there yet to hear about it).
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                loaded.add(chunkKey(x, z));
                everLoaded.add(chunkKey(x, z));
            }
        }
    }

    private static long blockKey(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static long chunkKey(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    /** Where players appear. */
    public Location spawn() {
        return new Location(this, 0.5, SURFACE + 1, 0.5);
    }

    // ---- blocks ----

    private static Material terrain(int y) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.VOID_AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y < SURFACE - 3) return Material.STONE;
        if (y < SURFACE) return Material.DIRT;
        return y == SURFACE ? Material.GRASS_BLOCK : Material.AIR;
    }

    Material typeAt(int x, int y, int z) {
        return dataAt(x, y, z).getMaterial();
    }

    StandInBlockData dataAt(int x, int y, int z) {
        Cell cell = cells.get(blockKey(x, y, z));
        return cell != null ? cell.data : StandInBlockData.of(terrain(y));
    }

    StandInInventory inventoryAt(int x, int y, int z) {
        Cell cell = cells.get(blockKey(x, y, z));
        return cell == null ? null : cell.inventory;
    }

    /** Puts the data at the position; the inventory and lid stay while the type stays, else a container gets a new inventory. */
    void set(int x, int y, int z, StandInBlockData data) {
        long key = blockKey(x, y, z);
        Cell old = cells.get(key);
        Material type = data.getMaterial();
        if (old != null && old.data.getMaterial() == type) {
            old.data = data;
            return;
        }
        StandInInventory inventory = containerInventory(type, x, y, z);
        if (inventory == null && data.equals(StandInBlockData.of(terrain(y)))) {
            cells.remove(key);
            return;
        }
        Cell cell = new Cell();
        cell.data = data;
        cell.inventory = inventory;
        cells.put(key, cell);
    }

    /** A state update of the same type: the data only. */
    void setData(int x, int y, int z, StandInBlockData data) {
        set(x, y, z, data);
    }

    /**
     * Physics after a change at the position, as far as the stand-in has it: the chests beside it
     * pair with it or fall back to SINGLE, as the game's shape update does.
     */
    void updateNeighbours(int x, int y, int z) {
        StandInBlockData changed = dataAt(x, y, z);
        for (BlockFace face : StandInChestData.HORIZONTAL) {
            int nx = x + face.getModX();
            int nz = z + face.getModZ();
            if (!(dataAt(nx, y, nz) instanceof StandInChestData side)) continue;
            StandInChestData updated = side.clone();
            if (changed instanceof StandInChestData chest && chest.getMaterial() == side.getMaterial()) {
                if (side.getType() == Chest.Type.SINGLE && chest.getType() != Chest.Type.SINGLE
                        && side.getFacing() == chest.getFacing() && chest.partnerFace() == face) {
                    updated.setType(chest.getType() == Chest.Type.LEFT ? Chest.Type.RIGHT : Chest.Type.LEFT);
                }
            } else if (side.getType() != Chest.Type.SINGLE && side.partnerFace() == face.getOppositeFace()) {
                updated.setType(Chest.Type.SINGLE);
            }
            if (!updated.equals(side)) set(nx, y, nz, updated);
        }
    }

    /** Empties a container block onto the ground, as a destroyed container spills (no-op for others). */
    void spill(int x, int y, int z) {
        StandInInventory inventory = inventoryAt(x, y, z);
        if (inventory == null) return;
        ItemStack[] contents = inventory.getContents();
        inventory.clear();
        for (ItemStack item : contents) {
            if (item != null) dropItemNaturally(new Location(this, x + 0.5, y + 0.5, z + 0.5), item);
        }
    }

    boolean isLidOpen(int x, int y, int z) {
        Cell cell = cells.get(blockKey(x, y, z));
        return cell != null && cell.lidOpen;
    }

    void setLidOpen(int x, int y, int z, boolean open) {
        Cell cell = cells.get(blockKey(x, y, z));
        if (cell != null) cell.lidOpen = open;
    }

    /** A new inventory for a container block, or null for other blocks. */
    private StandInInventory containerInventory(Material type, int x, int y, int z) {
        InventoryType kind;
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) kind = InventoryType.CHEST;
        else if (type == Material.BARREL) kind = InventoryType.BARREL;
        else if (type.name().endsWith("SHULKER_BOX")) kind = InventoryType.SHULKER_BOX;
        else if (type == Material.HOPPER) kind = InventoryType.HOPPER;
        else if (type == Material.DROPPER) kind = InventoryType.DROPPER;
        else if (type == Material.DISPENSER) kind = InventoryType.DISPENSER;
        else if (type == Material.FURNACE) kind = InventoryType.FURNACE;
        else if (type == Material.BLAST_FURNACE) kind = InventoryType.BLAST_FURNACE;
        else if (type == Material.SMOKER) kind = InventoryType.SMOKER;
        else if (type == Material.BREWING_STAND) kind = InventoryType.BREWING;
        else return null;
        return new StandInInventory(kind, kind.getDefaultSize(), kind.getDefaultTitle(),
                () -> (org.bukkit.inventory.InventoryHolder) getBlockAt(x, y, z).getState(), new Location(this, x, y, z));
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public StandInBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    // ---- chunks ----

    @Override
    public boolean isChunkLoaded(int x, int z) {
        synchronized (loaded) {
            return loaded.contains(chunkKey(x, z));
        }
    }

    /** Loads the chunk with its saved entities, then ChunkLoadEvent; false when it was loaded already. */
    public boolean loadChunk(int x, int z) {
        boolean fresh;
        List<StandInEntity> saved;
        synchronized (loaded) {
            if (!loaded.add(chunkKey(x, z))) return false;
            fresh = everLoaded.add(chunkKey(x, z));
            saved = stored.remove(chunkKey(x, z));
        }
        if (saved != null) {
            for (StandInEntity entity : saved) {
                entity.reload();
                entities.add(entity);
            }
        }
        server.getPluginManager().callEvent(new ChunkLoadEvent(chunk(x, z), fresh));
        return true;
    }

    /**
     * ChunkUnloadEvent, then the chunk unloads: its entities leave the world (dead), the persistent
     * ones saved for the next load, the others gone for good. False when it was not loaded or a
     * player stands in it (players keep their chunk loaded).
     */
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return false;
        for (Player player : getPlayers()) {
            if (player.getLocation().getBlockX() >> 4 == x && player.getLocation().getBlockZ() >> 4 == z) return false;
        }
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk(x, z)));
        List<StandInEntity> saved = new ArrayList<>();
        for (StandInEntity entity : entities) {
            Location at = entity.getLocation();
            if (at.getBlockX() >> 4 != x || at.getBlockZ() >> 4 != z) continue;
            entities.remove(entity);
            entity.unload();
            if (entity.isPersistent()) saved.add(entity);
        }
        synchronized (loaded) {
            loaded.remove(chunkKey(x, z));
            if (!saved.isEmpty()) stored.put(chunkKey(x, z), saved);
        }
        return true;
    }

    private StandInChunk chunk(int x, int z) {
        synchronized (chunks) {
            return chunks.computeIfAbsent(chunkKey(x, z), k -> new StandInChunk(this, x, z));
        }
    }

    /** The chunk, loaded first if it was not (as the real call does). */
    @Override
    public StandInChunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return chunk(x, z);
    }

    // ---- entities ----

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    /** The entities of this world, players included. */
    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(getPlayers());
        return out;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandInPlayer player : server.getOnlinePlayers()) if (player.getWorld() == this) out.add(player);
        return out;
    }

    @Override
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location,
                                                                    double xRadius, double yRadius, double zRadius) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (!type.isInstance(entity)) continue;
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= xRadius && Math.abs(at.getY() - location.getY()) <= yRadius
                    && Math.abs(at.getZ() - location.getZ()) <= zRadius) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    /** Spawns a display: configured by the function before it enters the world, then EntitySpawnEvent. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        StandInEntity entity;
        Location at = location.clone();
        at.setWorld(this);
        if (type == ItemDisplay.class) entity = new StandInItemDisplay(server, at);
        else if (type == TextDisplay.class) entity = new StandInTextDisplay(server, at);
        else throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        T typed = type.cast(entity);
        if (function != null) function.accept(typed);
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) entity.remove();
        else entities.add(entity);
        return typed;
    }

    /** An item entity (pickup delay 10 ticks) after ItemSpawnEvent; a cancelled one never enters the world. */
    @Override
    public Item dropItem(Location location, ItemStack item) {
        Location at = location.clone();
        at.setWorld(this);
        StandInItem entity = newItem(at, item);
        addItem(entity);
        return entity;
    }

    /** As dropItem (the stand-in adds no random offset). */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    /** An item entity not yet in the world (pickup delay 10 ticks), e.g. for BlockDropItemEvent. */
    public StandInItem newItem(Location location, ItemStack item) {
        StandInItem entity = new StandInItem(server, location, item);
        entity.setPickupDelay(10);
        return entity;
    }

    /** Puts an item entity made beforehand into the world after ItemSpawnEvent; false when cancelled. */
    public boolean addItem(StandInItem item) {
        ItemSpawnEvent event = new ItemSpawnEvent(item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            return false;
        }
        entities.add(item);
        return true;
    }

    /** A mob of that type (e.g. "ZOMBIE") after EntitySpawnEvent; null when cancelled. */
    public StandInLivingEntity spawnMob(String type, Location location) {
        Location at = location.clone();
        at.setWorld(this);
        StandInLivingEntity mob = new StandInLivingEntity(server, type, at);
        EntitySpawnEvent event = new EntitySpawnEvent(mob);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            mob.remove();
            return null;
        }
        entities.add(mob);
        return mob;
    }

    // ---- the world save ----

    /**
     * Writes the changed blocks (data, container contents) and the persistent items and displays
     * (of loaded and unloaded chunks) to the file, as the game saves its world when it stops.
     * Lids held open are not kept (the game keeps no such state either).
     */
    void save(File file) throws IOException {
        List<String> blocks = new ArrayList<>();
        cells.forEach((key, cell) -> {
            StringBuilder line = new StringBuilder((int) (key >> 38) + " " + (int) (key << 52 >> 52) + " "
                    + (int) (key << 26 >> 38) + " " + cell.data.getAsString());
            ItemStack[] contents = cell.inventory == null ? new ItemStack[0] : cell.inventory.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null) line.append(' ').append(slot).append('=').append(encode(contents[slot]));
            }
            blocks.add(line.toString());
        });
        List<StandInEntity> all = new ArrayList<>(entities);
        stored.values().forEach(all::addAll);
        List<String> saved = new ArrayList<>();
        for (StandInEntity entity : all) {
            if (!entity.isPersistent()) continue;
            Location at = entity.getLocation();
            String where = at.getX() + " " + at.getY() + " " + at.getZ() + " " + at.getYaw() + " " + at.getPitch() + " ";
            if (entity instanceof StandInItem item) saved.add("item " + where + encode(item.getItemStack()));
            else if (entity instanceof StandInItemDisplay display) saved.add("item_display " + where + encode(display.getItemStack()));
            else if (entity instanceof StandInTextDisplay display) saved.add("text_display " + where + StandInText.legacy(display.text()));
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("blocks", blocks);
        yaml.set("entities", saved);
        yaml.save(file);
    }

    /** Reads a save written by {@link #save}: the blocks, then the entities (those of unloaded chunks kept for their load). */
    void load(File file) {
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String line : yaml.getStringList("blocks")) {
            String[] part = line.split(" ");
            int x = Integer.parseInt(part[0]), y = Integer.parseInt(part[1]), z = Integer.parseInt(part[2]);
            set(x, y, z, StandInBlockData.parse(part[3]));
            for (int i = 4; i < part.length; i++) {
                String[] slot = part[i].split("=", 2);
                inventoryAt(x, y, z).setItem(Integer.parseInt(slot[0]), decode(slot[1]));
            }
        }
        for (String line : yaml.getStringList("entities")) {
            String[] part = line.split(" ", 7);
            Location at = new Location(this, Double.parseDouble(part[1]), Double.parseDouble(part[2]),
                    Double.parseDouble(part[3]), Float.parseFloat(part[4]), Float.parseFloat(part[5]));
            StandInEntity entity;
            if (part[0].equals("item")) entity = new StandInItem(server, at, decode(part[6]));
            else if (part[0].equals("item_display")) {
                StandInItemDisplay display = new StandInItemDisplay(server, at);
                display.setItemStack(decode(part[6]));
                entity = display;
            } else {
                StandInTextDisplay display = new StandInTextDisplay(server, at);
                display.text(StandInText.component(part[6]));
                entity = display;
            }
            int chunkX = at.getBlockX() >> 4, chunkZ = at.getBlockZ() >> 4;
            if (isChunkLoaded(chunkX, chunkZ)) {
                entities.add(entity);
            } else {
                entity.unload();
                stored.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> new ArrayList<>()).add(entity);
            }
        }
    }

    /** A stack in the server's binary form as Base64, or "air" (an item display may show nothing). */
    private static String encode(ItemStack item) {
        return item.getType().isAir() ? "air" : Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    private static ItemStack decode(String text) {
        return text.equals("air") ? new ItemStack(Material.AIR) : ItemStack.deserializeBytes(Base64.getDecoder().decode(text));
    }

    // ---- effects: printed or dropped ----

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        checkParticleData(particle, data);
        server.effect("particle " + particle.getKey().getKey() + " x" + count + " at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
    }

    /** A particle that takes data gets data of its type, as the real server checks (for the world and for a player). */
    static void checkParticleData(Particle particle, Object data) {
        if (data == null && particle.getDataType() != Void.class) {
            throw new IllegalArgumentException("missing required data " + particle.getDataType());
        }
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data should be " + particle.getDataType() + " got " + data.getClass());
        }
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.effect("sound " + sound.getKey() + " at " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ());
    }

    // ---- identity ----

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
