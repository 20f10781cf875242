/*
 * Holds the runtime and saved state of one placed chest: ownership, type, level, lifetime totals,
 * a per-chest booster, option toggles, counter pages, an optional linked block, per-page
 * inventories, filters, rules, perks and daily earnings. Most setters of saved data call markDirty
 * so a saver can detect changes and later call clearDirty. setTotalEarnings, setTotalSold,
 * setBoosterRaw, setHologram, setFilters and setRules do not mark the instance dirty. Fields
 * marked transient are excluded from Java serialization and hold runtime-only data. Daily tracking
 * expects startDay, then seedDaily, then addDailyEarned.
 */
package com.cydanex.crazychest.chest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

/**
 * Runtime instance of a placed CrazyChest.
 */
public final class ChestInstance {

    private final UUID instanceId;
    private UUID ownerId;
    private String typeId;
    private int level;

    private double totalEarnings;
    private long totalSold;

    /**
     * An expiry of 0 means no booster, because the current time is always greater than it.
     */
    private double boosterMultiplier = 1.0;
    private long boosterExpiryMillis;

    /**
     * New chests start with auto-sell, chunk collection and hologram on, and voiding of unsellable
     * items off.
     */
    private boolean autoSellAll = true;
    private boolean voidUnsellable;
    private boolean collectChunk = true;
    private boolean hologram = true;

    /**
     * The constructor always adds page 0, and unitSlot adds it back if the list was emptied.
     */
    private final List<CounterPage> counters = new ArrayList<>();

    /**
     * A null or blank linkWorld means no link, and the coordinates are then ignored.
     */
    private String linkWorld;
    private int linkX, linkY, linkZ;

    private final List<Inventory> containers = new ArrayList<>();

    private FilterSet filters = new FilterSet();
    private RuleSet rules = new RuleSet();

    /**
     * dailyDay starts at Long.MIN_VALUE, so it differs from any ordinary day number given to
     * startDay.
     */
    private transient volatile double dailyEarned;
    private transient volatile long dailyDay = Long.MIN_VALUE;

    private transient volatile boolean dailySeeded;

    private transient long lastGenerationMillis;
    private transient long lastSellMillis;

    private transient Location cachedLocation;

    /**
     * Both flags start true, so a new instance counts as changed until it is saved.
     */
    private transient boolean dirty = true;
    private transient boolean containersDirty = true;

    public List<HopperFilter> getHopperFilters() { return hopperFilters; }

    /**
     * Grows the list with new HopperFilter entries until the slot index exists. For example, an
     * empty list and slot 2 add three filters. A negative slot adds nothing and get throws
     * IndexOutOfBoundsException.
     */
    public HopperFilter filter(int slot) {
        while (hopperFilters.size() <= slot) hopperFilters.add(new HopperFilter());
        return hopperFilters.get(slot);
    }

    public Set<String> getPerks() { return perks; }

    public boolean hasPerk(String key) {
        // Perks are stored lower-cased with Locale.ROOT, so lookups ignore case. A null key
        // returns false.
        return key != null && perks.contains(key.toLowerCase(Locale.ROOT));
    }

    public Set<String> getDisabledPerks() { return disabledPerks; }

    public boolean isPerkActive(String key) {
        // A perk is active only if it is owned and not in the disabled set.
        return hasPerk(key) && !disabledPerks.contains(key.toLowerCase(Locale.ROOT));
    }

    /** Returns true if the perk is enabled after toggling. */
    public boolean togglePerk(String key) {
        // A null key throws NullPointerException here, unlike hasPerk and addPerk. Ownership is
        // not checked, so an unowned perk can be disabled. No dirty mark is set.
        String k = key.toLowerCase(Locale.ROOT);
        if (disabledPerks.remove(k)) return true;
        disabledPerks.add(k);
        return false;
    }

    /**
     * LinkedHashSet keeps insertion order and ignores duplicates.
     */
    public void addPerk(String key) { if (key != null) perks.add(key.toLowerCase(Locale.ROOT)); }

    /**
     * This field is declared below its accessors but is still initialized before the constructor
     * body runs, so the methods above never see null.
     */
    private final List<HopperFilter> hopperFilters = new ArrayList<>();

    private final Set<String> perks = new LinkedHashSet<>();

    private final Set<String> disabledPerks = new LinkedHashSet<>();

    public ChestInstance(UUID instanceId, UUID ownerId, String typeId) {
        this.instanceId = instanceId;
        this.ownerId = ownerId;
        this.typeId = typeId;
        counters.add(new CounterPage(0));
    }

    public UUID getInstanceId() { return instanceId; }
    public UUID getOwnerId() { return ownerId; }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
        markDirty();
    }

    public String getTypeId() { return typeId; }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
        markDirty();
    }

    public int getLevel() { return level; }

    public void setLevel(int level) {
        // Negative levels are clamped. For example, -3 is stored as 0.
        this.level = Math.max(0, level);
        markDirty();
    }

    public double getTotalEarnings() { return totalEarnings; }

    public void setTotalEarnings(double totalEarnings) { this.totalEarnings = totalEarnings; }
    public void addEarnings(double amount) {
        this.totalEarnings += amount;
        markDirty();
    }
    public long getTotalSold() { return totalSold; }

    public void setTotalSold(long totalSold) { this.totalSold = totalSold; }

    public void addSold(long units) {
        this.totalSold += units;
        markDirty();
    }

    public boolean hasActiveBooster() {
        return System.currentTimeMillis() < boosterExpiryMillis;
    }

    public double getActiveBoosterMultiplier() {
        return hasActiveBooster() ? boosterMultiplier : 1.0;
    }

    public double getBoosterMultiplier() { return boosterMultiplier; }

    public long getBoosterExpiryMillis() { return boosterExpiryMillis; }

    public long getBoosterRemainingSeconds() {
        return hasActiveBooster() ? (boosterExpiryMillis - System.currentTimeMillis()) / 1000 : 0L;
    }

    public void applyBooster(double multiplier, long durationMillis) {
        long now = System.currentTimeMillis();
        // An active booster with the same multiplier, within 1e-4, is extended. For example, 2.0
        // with 30 s left plus a 2.0 booster for 60 s gives 90 s left. A different multiplier
        // replaces the booster and discards the remaining time.
        if (hasActiveBooster() && Math.abs(multiplier - boosterMultiplier) < 1e-4) {
            boosterExpiryMillis += durationMillis;
        } else {
            this.boosterMultiplier = multiplier;
            this.boosterExpiryMillis = now + durationMillis;
        }
        markDirty();
    }

    /**
     * The values are stored without a dirty mark and without checking whether the expiry is in the
     * past.
     */
    public void setBoosterRaw(double multiplier, long expiryMillis) {
        this.boosterMultiplier = multiplier;
        this.boosterExpiryMillis = expiryMillis;
    }

    public boolean isHologram() { return hologram; }

    public void setHologram(boolean hologram) { this.hologram = hologram; }

    public boolean isAutoSellAll() { return autoSellAll; }

    public void setAutoSellAll(boolean autoSellAll) {
        this.autoSellAll = autoSellAll;
        markDirty();
    }

    public boolean isVoidUnsellable() { return voidUnsellable; }

    public void setVoidUnsellable(boolean voidUnsellable) {
        this.voidUnsellable = voidUnsellable;
        markDirty();
    }

    public boolean isCollectChunk() { return collectChunk; }

    public void setCollectChunk(boolean collectChunk) {
        this.collectChunk = collectChunk;
        markDirty();
    }

    public FilterSet getFilters() { return filters; }

    public void setFilters(FilterSet filters) {
        // Null is replaced by an empty set, so getFilters never returns null.
        this.filters = filters == null ? new FilterSet() : filters;
    }

    public RuleSet getRules() { return rules; }

    public void setRules(RuleSet rules) {
        this.rules = rules == null ? new RuleSet() : rules;
    }

    public double getDailyEarned() { return dailyEarned; }

    public long getDailyDay() { return dailyDay; }

    public boolean isDailySeeded() { return dailySeeded; }

    public void startDay(long day) {
        this.dailyDay = day;
        // Resets both the total and the seeded flag, so the new day must be seeded again.
        this.dailyEarned = 0D;
        this.dailySeeded = false;
    }

    public void seedDaily(double todayFromLedger) {
        // The ledger value is added on top of earnings already counted today, not assigned.
        // Negative values count as zero.
        this.dailyEarned += Math.max(0D, todayFromLedger);
        this.dailySeeded = true;
    }

    public void addDailyEarned(double earnings) {
        // Negative earnings are ignored rather than subtracted.
        this.dailyEarned += Math.max(0D, earnings);
    }

    public List<CounterPage> getCounters() { return counters; }

    public CounterPage getCounter(int page) {
        // Returns null for an out-of-range page instead of throwing.
        return page >= 0 && page < counters.size() ? counters.get(page) : null;
    }

    /** Adds empty counter pages until there are at least {@code pages}. */
    public void ensureCounterCapacity(int pages) {
        while (counters.size() < pages) counters.add(new CounterPage(counters.size()));
    }

    /** Page i+1 opens at level i, as container pages do ({@link ChestType#getMaxPagesAtLevel}). */
    public boolean isUnlocked(int pageIndex) {
        // For example, level 0 unlocks only page 0, and level 2 unlocks pages 0 to 2. Negative
        // indexes are always locked.
        return pageIndex >= 0 && pageIndex <= level;
    }

    public CounterPage unitSlot() {
        // Guarantees a non-null page 0 even if the counters list was cleared.
        if (counters.isEmpty()) counters.add(new CounterPage(0));
        return counters.get(0);
    }

    public String getLinkWorld() { return linkWorld; }

    /**
     * A blank world name counts as no link.
     */
    public boolean hasLink() { return linkWorld != null && !linkWorld.isBlank(); }

    public int getLinkX() { return linkX; }

    public int getLinkY() { return linkY; }

    public int getLinkZ() { return linkZ; }

    public void setLink(String world, int x, int y, int z) {
        this.linkWorld = world;
        this.linkX = x;
        this.linkY = y;
        this.linkZ = z;
        markDirty();
    }

    public void clearLink() {
        this.linkWorld = null;
        this.linkX = 0;
        this.linkY = 0;
        this.linkZ = 0;
        markDirty();
    }

    public Location getLinkLocation() {
        if (!hasLink()) return null;
        // Returns null when the world is not currently loaded.
        World world = Bukkit.getWorld(linkWorld);
        return world == null ? null : new Location(world, linkX, linkY, linkZ);
    }

    public List<Inventory> getContainers() { return containers; }

    public Inventory getContainer(int page) {
        // Returns null for an out-of-range page instead of throwing.
        return page >= 0 && page < containers.size() ? containers.get(page) : null;
    }

    /**
     * This flag is transient and starts false on every new instance.
     */
    private transient boolean containersLoaded;

    public boolean areContainersLoaded() { return containersLoaded; }

    public void setContainersLoaded(boolean loaded) { this.containersLoaded = loaded; }

    public long getLastGenerationMillis() { return lastGenerationMillis; }

    public void setLastGenerationMillis(long lastGenerationMillis) { this.lastGenerationMillis = lastGenerationMillis; }

    public long getLastSellMillis() { return lastSellMillis; }

    public void setLastSellMillis(long lastSellMillis) { this.lastSellMillis = lastSellMillis; }

    public Location getCachedLocation() { return cachedLocation; }

    public void setCachedLocation(Location cachedLocation) { this.cachedLocation = cachedLocation; }

    public boolean isDirty() { return dirty; }

    public void markDirty() { this.dirty = true; }

    public void clearDirty() { this.dirty = false; }

    public boolean areContainersDirty() { return containersDirty; }

    public void markContainersDirty() {
        // A container change also sets the main dirty flag, so a check of isDirty alone sees it.
        // clearContainersDirty leaves the main flag set.
        this.containersDirty = true;
        this.dirty = true;
    }

    public void clearContainersDirty() { this.containersDirty = false; }
}
