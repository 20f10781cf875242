package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.storage.ChestRepository;
import com.cydanex.crazychest.storage.ChestSnapshot;
import com.cydanex.crazychest.storage.PlayerRepository;
import com.cydanex.crazychest.util.ColorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * Gestor central de las instancias de cofre.
 *
 * Responsabilidades:
 *  - registro de {@link ChestInstance} en memoria;
 *  - carga de inventarios bajo demanda;
 *  - índice de bloques físicos colocados -> instancia;
 *  - índice jugador -> colocados (para límites).
 */
public final class ChestManager {

    private final Plugin plugin;
    private final ConfigManager config;
    private final ChestTypeManager types;
    private final ChestRepository repository;
    private final PlayerRepository players;

    /** Instancias cargadas en memoria, clave instanceId. */
    private final Map<UUID, ChestInstance> cache = new ConcurrentHashMap<>();
    /** Índice bloque -> instanceId, clave: mundo + (x,y,z) empaquetados. */
    private final Map<UUID, Map<Long, UUID>> byLocation = new ConcurrentHashMap<>();
    /** Índice mundo + chunk -> ids de las instancias colocadas en ese chunk. */
    private final Map<UUID, Map<Long, Set<UUID>>> byChunk = new ConcurrentHashMap<>();
    /** Localización de cada instancia colocada. */
    private final Map<UUID, Location> locationOf = new ConcurrentHashMap<>();
    /** Cofres colocados agrupados por dueño (conteo de límites). */
    private final Map<UUID, Set<UUID>> byOwner = new ConcurrentHashMap<>();
    /** Última instancia cuyas páginas abrió cada jugador. */
    private final Map<UUID, UUID> pagesContext = new ConcurrentHashMap<>();

    public ChestManager(Plugin plugin, ConfigManager config, ChestTypeManager types,
                        ChestRepository repository, PlayerRepository players) {
        this.plugin = plugin;
        this.config = config;
        this.types = types;
        this.repository = repository;
        this.players = players;
    }

    /** Carga los índices desde la base de datos. */
    public void load() {
        // Every index is rebuilt from scratch, so entries from an earlier load cannot survive.
        cache.clear();
        byLocation.clear();
        locationOf.clear();
        byChunk.clear();
        byOwner.clear();
        int missingWorlds = 0;
        int loaded = 0;
        for (ChestRepository.PlacedBlock pb : repository.loadBlocks()) {
            Location loc = pb.toLocation();
            // When the world is not loaded, the database row is kept and only skipped in the
            // index, so the chest returns on a later load.
            if (loc == null) {
                missingWorlds++;
                continue;
            }
            ChestInstance inst = getOrLoad(pb.instanceId());
            if (inst == null) {
                // El bloque colocado apunta a una instancia que no existe: se descarta el
                // registro huérfano para que no cuente en índices ni límites.
                plugin.getLogger().warning("Chest block at " + describe(loc) + " points to an instance that does not exist: registration removed.");
                repository.deleteBlock(loc);
                continue;
            }
            index(loc, inst);
            loaded++;
        }
        if (missingWorlds > 0) {
            plugin.getLogger().warning(missingWorlds + " chests are in worlds that are not loaded: they stay saved and come back as soon as the world exists.");
        }
        plugin.getLogger().info("Loaded " + loaded + " placed chests (" + repository.countInstances() + " instances in total on the database).");
    }

    private static String describe(Location loc) {
        return loc.getWorld().getName() + " " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    // ==================================================================
    // Cache de instancias + carga bajo demanda
    // ==================================================================

    /** Obtiene la instancia de caché o la carga desde el repositorio. */
    public ChestInstance getOrLoad(UUID instanceId) {
        if (instanceId == null) return null;
        ChestInstance cached = cache.get(instanceId);
        if (cached != null) return prepare(cached);
        // The default type is passed as the fallback when the stored type cannot be used.
        ChestInstance inst = repository.load(instanceId, types.getTypeOrDefault(null));
        if (inst == null) return null;
        cache.put(instanceId, inst);
        return prepare(inst);
    }

    /**
     * Garantiza que los contenedores de la instancia estén cargados en memoria.
     * Para instancias ya en caché es barato.
     */
    private ChestInstance prepare(ChestInstance inst) {
        ChestType type = typeOf(inst);
        if (type == null) return inst;
        if (type.isContainerMode() && !inst.areContainersLoaded()) {
            repository.loadContainers(inst, this::createContainer,
                    type.getContainerPages(), type.getContainerSize());
            // botón de retroceso también al restaurar desde BD
            if (type.getContainerPages() > 1) {
                // Restored pages get the back button again when the type has more than one page.
                for (Inventory page : inst.getContainers()) PagesBack.place(page);
            }
        } else if (type.isContainerMode()
                && inst.getContainers().size() < type.getContainerPages()
                && hasOwnType(inst)) {
            // El tipo tiene más páginas que la instancia: se añaden las que faltan y se
            // recomprueba el botón de retroceso en todas.
            for (int i = inst.getContainers().size(); i < type.getContainerPages(); i++) {
                Inventory added = createContainer(inst, i, type.getContainerSize());
                PagesBack.place(added);
                inst.getContainers().add(added);
            }
            if (type.getContainerPages() > 1) {
                for (Inventory page : inst.getContainers()) {
                    if (!PagesBack.is(page.getItem(PagesBack.slot(page)))) PagesBack.place(page);
                }
            }
            inst.markContainersDirty();
        }
        // Instancias sin marca de última venta parten del momento actual.
        if (inst.getLastSellMillis() == 0L) inst.setLastSellMillis(System.currentTimeMillis());
        return inst;
    }

    private Inventory createContainer(ChestInstance inst, int pageIndex, int size) {
        ChestHolder holder = new ChestHolder(inst.getInstanceId(), pageIndex);
        ChestType type = typeOf(inst);
        String base = type == null ? "Chest" : type.getDisplayName();
        // Page numbers in the title are 1-based and are shown only for multi-page types.
        String title = base + (type != null && type.getContainerPages() > 1 ? " §7[" + (pageIndex + 1) + "]" : "");
        Inventory inv = Bukkit.createInventory(holder, size, ColorUtil.color(title));
        holder.setInventory(inv);
        return inv;
    }

    public ChestType typeOf(ChestInstance inst) {
        return types.getTypeOrDefault(inst.getTypeId());
    }

    /** ¿El tipo propio de la instancia sigue registrado? */
    public boolean hasOwnType(ChestInstance inst) {
        return inst != null && types.has(inst.getTypeId());
    }

    // ==================================================================
    // Creación / borrado
    // ==================================================================

    /** Crea una nueva instancia de un tipo. Aún NO está colocada (no está en ningún bloque). */
    public ChestInstance create(UUID owner, String typeId) {
        ChestType type = types.getTypeOrDefault(typeId);
        if (type == null) return null;

        UUID id = UUID.randomUUID();
        ChestInstance inst = new ChestInstance(id, owner, type.getId());
        inst.setFilters(FilterSet.fromDefaults(type));
        // Las flags de venta parten de la configuración del tipo.
        inst.setAutoSellAll(type.getSell().autoSell());
        inst.setVoidUnsellable(type.getSell().voidUnsellable());
        inst.setCollectChunk(type.getSell().chunkCollector());

        if (type.isContainerMode()) {
            for (int i = 0; i < type.getContainerPages(); i++) {
                Inventory page = createContainer(inst, i, type.getContainerSize());
                if (type.getContainerPages() > 1) PagesBack.place(page);
                inst.getContainers().add(page);
            }
            inst.setContainersLoaded(true);
        }
        inst.markDirty();
        // The instance is cached before the asynchronous save, so getOrLoad finds it even before
        // the write completes.
        cache.put(id, inst);
        save(inst);
        return inst;
    }

    public boolean exists(UUID instanceId) {
        return cache.containsKey(instanceId) || repository.exists(instanceId);
    }

    /** Borra una instancia. */
    public void delete(UUID instanceId) {
        // Si está colocada, se desindexa primero.
        Location loc = locationOf.get(instanceId);
        if (loc != null) unregisterBlock(loc);
        cache.remove(instanceId);
        repository.delete(instanceId);
    }

    // ==================================================================
    // Índice de bloques colocados
    // ==================================================================

    /**
     * Clave empaquetada de un bloque, usada tanto al indexar como al buscar.
     * Bits (x:26, y:12, z:26).
     */
    private static long blockKey(int x, int y, int z) {
        // Each axis is masked to its field width, so negative coordinates wrap instead of spilling
        // into the neighbouring field. x and z stay distinct across 2^26 consecutive values and y
        // across 4096. Example: y = -64 is stored as 0xFC0 (4032), which does not collide with any
        // y from -2048 to 2047.
        return ((long) (x & 0x3FFFFFF)) << 38
                | ((long) (y & 0xFFF)) << 26
                | (z & 0x3FFFFFFL);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // chunkZ is masked to 32 bits so that a negative value does not sign-extend over chunkX.
        // Example: chunk (0, -1) gives 0x00000000FFFFFFFF; without the mask it would be -1L, which
        // has every bit of chunkX set.
        return ((long) chunkX) << 32 | (chunkZ & 0xFFFFFFFFL);
    }

    private void index(Location loc, ChestInstance inst) {
        UUID worldId = loc.getWorld().getUID();
        byLocation.computeIfAbsent(worldId, k -> new ConcurrentHashMap<>())
                .put(blockKey(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()), inst.getInstanceId());
        // Qué ids están en cada chunk (recolección por proximidad).
        byChunk.computeIfAbsent(worldId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(chunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4),
                        k -> ConcurrentHashMap.newKeySet())
                .add(inst.getInstanceId());
        locationOf.put(inst.getInstanceId(), loc);
        if (inst.getOwnerId() != null) {
            byOwner.computeIfAbsent(inst.getOwnerId(), k -> ConcurrentHashMap.newKeySet())
                    .add(inst.getInstanceId());
        }
        inst.setCachedLocation(loc);
    }

    /** Registra una instancia como colocada en {@code loc}. */
    public void registerBlock(Location loc, ChestInstance inst) {
        index(loc, inst);
        repository.saveBlock(loc, inst.getInstanceId());
    }

    /** Desregistra el colocado en {@code loc}; devuelve el instanceId si lo había. */
    public UUID unregisterBlock(Location loc) {
        UUID worldId = loc.getWorld().getUID();
        Map<Long, UUID> world = byLocation.get(worldId);
        UUID id = (world == null) ? null
                : world.remove(blockKey(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
        if (id != null) {
            locationOf.remove(id);
            Map<Long, Set<UUID>> byW = byChunk.get(worldId);
            if (byW != null) {
                Set<UUID> inChunk = byW.get(chunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4));
                if (inChunk != null) inChunk.remove(id);
            }
            ChestInstance inst = cache.get(id);
            if (inst != null) {
                inst.setCachedLocation(null);
                if (inst.getOwnerId() != null) {
                    Set<UUID> owned = byOwner.get(inst.getOwnerId());
                    if (owned != null) owned.remove(id);
                }
            }
        }
        // The database row is deleted even when nothing was indexed here, which also removes rows
        // for blocks outside the index. Empty sets are left behind in byChunk and byOwner.
        repository.deleteBlock(loc);
        return id;
    }

    /**
     * @return instanceId del cofre colocado en el bloque, o null.
     */
    public UUID instanceIdAt(Location loc) {
        // Missing locations, missing worlds and empty indices all resolve to null rather than
        // throwing.
        if (loc == null || loc.getWorld() == null || byLocation.isEmpty()) return null;
        Map<Long, UUID> world = byLocation.get(loc.getWorld().getUID());
        if (world == null || world.isEmpty()) return null;
        return world.get(blockKey(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
    }

    /** ¿Hay un cofre colocado en ese bloque? */
    public boolean isChestAt(Location loc) {
        return instanceIdAt(loc) != null;
    }

    /** Instancia colocada en un bloque, o null. */
    public ChestInstance instanceAt(Location loc) {
        UUID id = instanceIdAt(loc);
        return id == null ? null : getOrLoad(id);
    }

    /** Localización colocada de una instancia. */
    public Location locationOf(UUID instanceId) {
        return locationOf.get(instanceId);
    }

    /**
     * Instancias de venta con colector de chunk activo cuya zona cubre la posición dada.
     * Con radio 0 responde solo el chunk propio.
     */
    public List<ChestInstance> collectorsNear(Location loc) {
        if (loc == null || loc.getWorld() == null || byChunk.isEmpty()) return List.of();
        Map<Long, Set<UUID>> byW = byChunk.get(loc.getWorld().getUID());
        if (byW == null || byW.isEmpty()) return List.of();
        int maxRadius = types.maxCollectRadius();
        int chunkX = loc.getBlockX() >> 4;
        int chunkZ = loc.getBlockZ() >> 4;
        List<ChestInstance> out = null; // se crea solo si hay algún resultado
        // The scan covers a (2R+1)^2 square of chunks, where R is the largest radius of any type.
        // Example: R = 2 checks 25 chunks. Each candidate is then filtered by its own type and
        // level radius, measured as the larger of |dx| and |dz|.
        for (int dx = -maxRadius; dx <= maxRadius; dx++) {
            for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                Set<UUID> ids = byW.get(chunkKey(chunkX + dx, chunkZ + dz));
                if (ids == null || ids.isEmpty()) continue;
                for (UUID id : ids) {
                    ChestInstance ci = getOrLoad(id);
                    if (ci == null || !ci.isCollectChunk() || !hasOwnType(ci)) continue;
                    ChestType ct = typeOf(ci);
                    if (ct == null || ct.getStorageMode() != ChestType.StorageMode.SELL) continue;
                    int radius = ct.getCollectRadiusAtLevel(ci.getLevel());
                    if (Math.abs(dx) > radius || Math.abs(dz) > radius) continue;
                    if (out == null) out = new ArrayList<>(2);
                    out.add(ci);
                }
            }
        }
        return out == null ? List.of() : out;
    }

    /** Instancias colocadas en el servidor. */
    public Collection<UUID> placedInstanceIds() {
        // This returns the live key view, not a copy. It changes as blocks are registered and
        // unregistered.
        return locationOf.keySet();
    }

    /** Número de cofres colocados en el servidor. */
    public int placedCount() {
        return locationOf.size();
    }

    /** Posiciones de los cofres colocados en un chunk concreto (índice byChunk). */
    public List<Location> placedLocationsIn(World world, int chunkX, int chunkZ) {
        Map<Long, Set<UUID>> byW = byChunk.get(world.getUID());
        if (byW == null) return List.of();
        Set<UUID> ids = byW.get(chunkKey(chunkX, chunkZ));
        if (ids == null || ids.isEmpty()) return List.of();
        List<Location> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            Location loc = locationOf.get(id);
            if (loc != null) out.add(loc);
        }
        return out;
    }

    // ==================================================================
    // Límites de colocación
    // ==================================================================

    /** Cofres colocados por un jugador, de cualquier tipo. */
    public int countPlacedBy(UUID owner) {
        Set<UUID> ids = byOwner.get(owner);
        return ids == null ? 0 : ids.size();
    }

    /** Cofres colocados por un jugador de un tipo concreto. */
    public int countPlacedBy(UUID owner, String typeId) {
        Set<UUID> ids = byOwner.get(owner);
        if (ids == null || ids.isEmpty()) return 0;
        int count = 0;
        for (UUID id : ids) {
            // Only cached instances are counted. This works because load() caches every placed
            // instance and evictUnplaced() never drops a placed one.
            ChestInstance inst = cache.get(id);
            if (inst != null && typeId.equalsIgnoreCase(inst.getTypeId())) count++;
        }
        return count;
    }

    /** Instancias (de cualquier tipo) colocadas por un jugador. */
    public List<ChestInstance> placedBy(UUID owner) {
        Set<UUID> ids = byOwner.get(owner);
        if (ids == null || ids.isEmpty()) return List.of();
        List<ChestInstance> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            // getOrLoad (no solo caché): la instancia puede no estar cargada.
            ChestInstance inst = getOrLoad(id);
            if (inst != null) out.add(inst);
        }
        return out;
    }

    /**
     * Nivel -> número de páginas desbloqueadas: {@code 1 + level}, acotado entre 1 y el total
     * del tipo. Un tipo sin niveles ({@code maxLevel <= 0}) desbloquea todas sus páginas.
     */
    public int unlockedPages(ChestInstance inst, ChestType type) {
        int total = type.getContainerPages();
        if (type.getMaxLevel() <= 0) return total;
        // Example: level 0 gives 1 page. Level 4 on a 3-page type gives 3 pages. A negative level
        // still gives 1.
        return Math.max(1, Math.min(total, 1 + inst.getLevel()));
    }

    // ==================================================================
    // Límites por chunk
    // ==================================================================

    /**
     * Límite efectivo de un TIPO dentro de UN chunk: {@code 0} = sin límite (bypass), en otro
     * caso el tope. Sin permisos rige la cifra del tipo; un permiso numérico concreto lo SUBE
     * (nunca lo baja — gana el mayor).
     */
    public int chunkLimit(Player player, ChestType type) {
        if (player.hasPermission("shadowcrazychest.limit.bypass")
                || player.hasPermission("shadowcrazychest.admin")) return 0;
        int base = type.getMaxPerChunk();
        // A result of 0 means unlimited, both for bypass and for types without a per-chunk cap.
        if (base <= 0) return 0; // el tipo no limita
        int granted = highestNumericPermission(player, "shadowcrazychest.limit.chunk." + type.getId() + ".");
        // highestNumericPermission returns -1 when no permission matches, so the type's base value
        // applies. A permission can only raise the cap.
        return Math.max(base, granted);
    }

    /** Colocados de un tipo en UN chunk (lookup {@code byChunk}). */
    public int countInChunk(Location loc, String typeId) {
        if (loc == null || loc.getWorld() == null) return 0;
        int n = 0;
        for (Location placed : placedLocationsIn(loc.getWorld(),
                loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
            ChestInstance ci = instanceAt(placed);
            if (ci != null && typeId.equalsIgnoreCase(ci.getTypeId())) n++;
        }
        return n;
    }

    /** Recuerda la instancia cuyas páginas abrió el jugador. */
    public void rememberPagesContext(UUID player, UUID instanceId) {
        pagesContext.put(player, instanceId);
    }

    /** Instancia recordada para el jugador; null = no hay nada que recordar. */
    public UUID pagesContextOf(UUID player) {
        return pagesContext.get(player);
    }

    /**
     * Límite EFECTIVO para colocar un tipo concreto. Sin límite en el tipo (o con bypass)
     * solo rige el tope de licencia. El permiso específico de tipo SUBE el tope del tipo.
     */
    public int placeLimit(Player player, ChestType type) {
        if (player.hasPermission("shadowcrazychest.limit.bypass")
                || player.hasPermission("shadowcrazychest.admin")) return freeCap(Integer.MAX_VALUE);
        int limit = type.getMaxPlacedPerPlayer();
        // Sin límite configurado -> Integer.MAX_VALUE
        if (limit <= 0) limit = Integer.MAX_VALUE;
        int custom = highestNumericPermission(player, "shadowcrazychest.limit." + type.getId() + ".");
        if (custom > limit) limit = custom;
        return freeCap(limit);
    }

    /** Límite GLOBAL efectivo (todos los tipos). Sin límite (o con bypass) solo rige el tope de licencia. */
    public int globalPlaceLimit(Player player) {
        if (player.hasPermission("shadowcrazychest.limit.bypass")
                || player.hasPermission("shadowcrazychest.admin")) return freeCap(Integer.MAX_VALUE);
        int limit = config.getGlobalPlaceLimit();
        if (limit <= 0) limit = Integer.MAX_VALUE; // 0 = sin límite
        int custom = highestNumericPermission(player, "shadowcrazychest.limit.total.");
        if (custom > limit) limit = custom;
        return freeCap(limit);
    }

    /** Aplica el tope de cofres por jugador de la licencia; negativo = sin tope. */
    private static int freeCap(int limit) {
        // A negative license value means no cap. Otherwise the license cap bounds every limit,
        // including bypass and admin.
        int max = Licensing.limits().maxChestsPerPlayer();
        return max < 0 ? limit : Math.min(limit, max);
    }

    private int highestNumericPermission(Player player, String prefix) {
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Only permissions set to true count, and suffixes that are not numeric are skipped.
            // Example: with prefix "shadowcrazychest.limit.total.", the permission
            // "shadowcrazychest.limit.total.10" yields 10.
            if (!info.getValue()) continue;
            String p = info.getPermission();
            if (!p.startsWith(prefix)) continue;
            try {
                best = Math.max(best, Integer.parseInt(p.substring(prefix.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best;
    }

    // ==================================================================
    // Modo contenedor: depósito y estado de llenado
    // ==================================================================

    /**
     * Mete un ítem en las páginas desbloqueadas de una instancia.
     * @return cantidad que NO cabe (0 = entró todo).
     */
    public int deposit(ChestInstance inst, ItemStack item) {
        ChestType type = typeOf(inst);
        if (type == null || !type.isContainerMode() || item == null || item.getType().isAir()) {
            // When the chest is not in container mode, or the item is air, nothing is accepted and
            // the full amount is reported back. A null item reports 0.
            return item == null ? 0 : item.getAmount();
        }
        // The lock is on the instance, so concurrent deposits into the same chest cannot
        // interleave their page fills.
        synchronized (inst) {
            prepare(inst);
            // The method works on a copy, so the caller's stack is not changed here. Pages beyond
            // the unlocked count are never filled, even when they exist.
            ItemStack rest = item.clone();
            int unlocked = unlockedPages(inst, type);
            List<Inventory> pages = inst.getContainers();
            for (int i = 0; i < pages.size() && i < unlocked; i++) {
                Inventory inv = pages.get(i);
                Map<Integer, ItemStack> leftover = inv.addItem(rest);
                if (leftover.isEmpty()) {
                    inst.markContainersDirty();
                    return 0;
                }
                // addItem was given a single stack, so the leftover map holds at most one entry.
                // That entry is the remainder carried to the next page.
                rest = leftover.values().iterator().next();
            }
            inst.markContainersDirty();
            return rest.getAmount();
        }
    }

    /**
     * Estado de llenado de las páginas del contenedor.
     * @return {slotsOcupados, slotsTotales}.
     */
    public int[] fillState(ChestInstance inst) {
        ChestType type = typeOf(inst);
        if (type == null || !type.isContainerMode()) return new int[] {0, 0};
        prepare(inst);
        int used = 0;
        int total = 0;
        // Con varias páginas, cada una reserva un slot para el botón de retroceso,
        // excluido del total.
        boolean pagesBack = type.getContainerPages() > 1;
        for (Inventory page : inst.getContainers()) {
            // Occupied slots are counted, not item amounts. Example: 3 pages of 54 slots with the
            // back button give a total of 3 × 53 = 159.
            total += page.getSize() - (pagesBack ? 1 : 0);
            for (ItemStack it : page.getContents()) {
                if (it != null && !it.getType().isAir() && !PagesBack.is(it)) used++;
            }
        }
        return new int[] {used, total};
    }

    /** ¿Contenedor lleno? Solo tiene sentido para tipos modo CONTAINER; los de venta devuelven false. */
    public boolean isFull(ChestInstance inst) {
        int[] st = fillState(inst);
        // Sell-mode chests have a total of 0, so they are never reported as full.
        return st[1] > 0 && st[0] >= st[1];
    }

    /** Total de items guardados en el cofre (contenedores o contadores según el modo). */
    public long countItems(ChestInstance inst) {
        ChestType type = typeOf(inst);
        if (type == null) return 0;
        long total = 0;
        if (type.isContainerMode()) {
            prepare(inst);
            for (Inventory page : inst.getContainers()) {
                for (ItemStack it : page.getContents()) {
                    if (it != null && !it.getType().isAir() && !PagesBack.is(it)) total += it.getAmount();
                }
            }
        } else {
            // In counter mode, the whole stored amount of each counter page is added up.
            for (CounterPage c : inst.getCounters()) total += c.getStoredWhole();
        }
        return total;
    }

    // ==================================================================
    // Modo SELL: La Unidad (un material por cofre)
    // ==================================================================

    /**
     * Asigna el material de La Unidad. Con stock guardado solo se admite quitarlo (null).
     * @return false si hay stock y se pide un material.
     */
    public boolean setUnitMaterial(ChestInstance inst, Material material) {
        CounterPage c = inst.unitSlot();
        // Clearing the material (null) is allowed even with stock. Assigning a material is refused
        // while stock remains.
        if (c.getStoredWhole() > 0 && material != null) return false;
        c.setMaterial(material);
        inst.markDirty();
        return true;
    }

    /**
     * Mete unidades de {@code material} en La Unidad (solo con el mismo material
     * asignado, o si aún no hay ninguno).
     * @return unidades guardadas (0 si el material no coincide).
     */
    public long depositUnit(ChestInstance inst, Material material, long amount) {
        if (material == null || amount <= 0) return 0;
        CounterPage c = inst.unitSlot();
        // The first deposit into an unconfigured unit assigns the material. Any later deposit of a
        // different material stores nothing.
        if (!c.isConfigured()) {
            c.setMaterial(material);
        } else if (c.getMaterial() != material) {
            return 0;
        }
        c.addStored(amount);
        inst.markDirty();
        return amount;
    }

    /**
     * Retira unidades de La Unidad. Al vaciarse, libera el material para reconfigurarlo.
     * @return unidades realmente quitadas
     */
    public long withdrawUnit(ChestInstance inst, long amount) {
        CounterPage c = inst.unitSlot();
        // Negative requests are treated as 0, and the amount is capped at the stock. Example:
        // asking for 50 with 30 stored takes 30.
        long taken = Math.min(Math.max(0, amount), c.getStoredWhole());
        if (taken <= 0) return 0;
        c.addStored(-taken);
        // An empty unit releases its material, so a different one can be deposited next.
        if (c.getStoredWhole() <= 0) c.setMaterial(null);
        inst.markDirty();
        return taken;
    }

    /** Most a counter page holds: counters have no cap here (depositUnit stores any amount). */
    public double capacityPerPage(ChestInstance inst) {
        return Double.MAX_VALUE;
    }

    /** Sets (or, with null, clears) what a counter page tracks; its stored amount restarts at 0. */
    public void setPageMaterial(ChestInstance inst, int pageIndex, Material material) {
        inst.ensureCounterCapacity(pageIndex + 1);
        inst.getCounter(pageIndex).setMaterial(material);
        inst.markDirty();
    }

    /** @return the page's auto-sell state after the switch */
    public boolean togglePageAutoSell(ChestInstance inst, int pageIndex) {
        inst.ensureCounterCapacity(pageIndex + 1);
        CounterPage c = inst.getCounter(pageIndex);
        c.setAutoSell(!c.isAutoSell());
        inst.markDirty();
        return c.isAutoSell();
    }

    // ==================================================================
    // Persistencia
    // ==================================================================

    /**
     * Autoguardado incremental: toma instantáneas de las instancias sucias y las escribe
     * de forma asíncrona.
     * @return número de instancias enviadas
     */
    public int flush() {
        List<ChestSnapshot> batch = new ArrayList<>();
        for (ChestInstance inst : cache.values()) {
            if (!inst.isDirty()) continue;
            batch.add(ChestSnapshot.of(inst));
            // The dirty flag is cleared after the snapshot is taken. A change made after this
            // point sets the flag again and is picked up by the next flush. evictUnplaced uses
            // this flag to keep unsaved instances.
            inst.clearDirty();
        }
        if (batch.isEmpty()) return 0;
        repository.writeAllAsync(batch);
        return batch.size();
    }

    /**
     * Guarda TODAS las instancias en memoria de forma síncrona.
     * @return número de instancias guardadas
     */
    public int flushAllNow() {
        List<ChestSnapshot> batch = new ArrayList<>(cache.size());
        for (ChestInstance inst : cache.values()) {
            batch.add(ChestSnapshot.of(inst));
            inst.clearDirty();
        }
        if (batch.isEmpty()) return 0;
        // This call is synchronous, unlike flush(), and it writes every cached instance whether
        // dirty or not.
        repository.writeAll(batch); // síncrono
        return batch.size();
    }

    /** Guarda una sola instancia de forma asíncrona. */
    public void save(ChestInstance inst) {
        repository.writeAllAsync(List.of(ChestSnapshot.of(inst)));
        inst.clearDirty();
    }

    /**
     * Expulsa de la memoria las instancias que NO están colocadas y no tienen cambios
     * pendientes de guardar.
     * @return número de instancias expulsadas
     */
    public int evictUnplaced() {
        int evicted = 0;
        for (UUID id : new ArrayList<>(cache.keySet())) {
            // Placed instances are never evicted. countPlacedBy(owner, typeId) and the other
            // cache-only lookups depend on this.
            if (locationOf.containsKey(id)) continue;     // colocada -> conservar
            ChestInstance inst = cache.get(id);
            if (inst == null || inst.isDirty()) continue; // aún por guardar -> conservar
            cache.remove(id);
            evicted++;
        }
        return evicted;
    }

    /** Instancias actualmente cargadas en memoria. */
    public Collection<ChestInstance> cached() {
        return cache.values();
    }

    public ChestRepository repository() {
        return repository;
    }

    public PlayerRepository players() {
        return players;
    }

    public ChestTypeManager typeManager() {
        return types;
    }
}
