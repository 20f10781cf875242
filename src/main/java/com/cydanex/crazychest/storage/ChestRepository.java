/*
 * Stores chest instances in SQL tables through the shared Database helper, whose t* fields supply
 * the table names: per-page counters, storage inventories, filter and rule lists, hopper-filter
 * cards, perks, placed block positions, player enderchest pages and a sale ledger. Loading reads
 * the instance row, fills the related tables into the ChestInstance and then clears its dirty
 * state; storage inventories load separately through loadContainers. Saving works from
 * ChestSnapshot objects: writeAll upserts every instance row in one batch, then rewrites each
 * related table inside the same db.transaction call, and writeAllAsync hands that work to
 * db.async. Every upsert uses MySQL-style ON DUPLICATE KEY UPDATE. Block, enderchest and ledger
 * writes go through db.async, while the other methods call db.first, db.query or db.update
 * directly.
 */
package com.cydanex.crazychest.storage;

import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.chest.Disposition;
import com.cydanex.crazychest.chest.FilterSet;
import com.cydanex.crazychest.chest.HopperFilter;
import com.cydanex.crazychest.chest.RuleSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** DAO for chest instances and their related tables. */
public final class ChestRepository {

    /**
     * Every query in this class runs through this helper, and each table name is read from its t*
     * fields.
     */
    private final Database db;

    public ChestRepository(Database db) {
        this.db = db;
    }

    // ---- load ---------------------------------------------------------

    public ChestInstance load(UUID id, ChestType fallbackType) {
        // Returns null when no instance row has this id, before any related table is queried. The
        // owner column goes through parseUuid, so a blank or malformed owner yields a null owner
        // rather than an exception.
        ChestInstance inst = db.first(
                "SELECT owner, type, level, link_world, link_x, link_y, link_z, total_earnings, total_sold, booster_multiplier, booster_expiry, auto_sell_all, void_unsellable, collect_chunk, hologram FROM " + db.tInstances + " WHERE id = ?",
                rs -> {
                    UUID owner = parseUuid(rs.getString("owner"));
                    String type = rs.getString("type");
                    ChestInstance i = new ChestInstance(id, owner, type);
                    i.setLevel(rs.getInt("level"));
                    String lw = rs.getString("link_world");
                    // The link is applied only when a non-blank world name is stored; otherwise
                    // the stored coordinates are ignored and the instance keeps whatever link its
                    // constructor gave it.
                    if (lw != null && !lw.isBlank()) {
                        i.setLink(lw, rs.getInt("link_x"), rs.getInt("link_y"), rs.getInt("link_z"));
                    }
                    i.setTotalEarnings(rs.getDouble("total_earnings"));
                    i.setTotalSold(rs.getLong("total_sold"));
                    // The multiplier and expiry are handed over together, unchanged, as one raw
                    // pair.
                    i.setBoosterRaw(rs.getDouble("booster_multiplier"), rs.getLong("booster_expiry"));
                    i.setAutoSellAll(rs.getBoolean("auto_sell_all"));
                    i.setVoidUnsellable(rs.getBoolean("void_unsellable"));
                    i.setCollectChunk(rs.getBoolean("collect_chunk"));
                    i.setHologram(rs.getBoolean("hologram"));
                    return i;
                }, id.toString());
        if (inst == null) return null;
        // The related tables are read in this order, each keyed by the instance id. clearDirty
        // runs last, after every setter and add call above, so the returned instance starts with a
        // cleared dirty state.
        loadCounters(inst);
        loadFilters(inst);
        loadHopperFilters(inst);
        loadPerks(inst);
        inst.clearDirty();
        return inst;
    }

    /** Reads every hopper filter card for the instance. */
    private void loadHopperFilters(ChestInstance inst) {
        // Rows arrive in ascending idx order; the work is done by restoreHopperFilter, and the
        // returned idx is only the mapper's result value.
        db.query("SELECT idx, data FROM " + db.tHopperFilters + " WHERE instance_id = ? ORDER BY idx",
                rs -> {
                    int idx = rs.getInt("idx");
                    restoreHopperFilter(inst, idx, rs.getString("data"));
                    return idx;
                }, inst.getInstanceId().toString());
    }

    /**
     * Rehydrates one hopper-filter row into {@code inst}. Rows with an index outside
     * 0..69 or without data are ignored.
     */
    public static void restoreHopperFilter(ChestInstance inst, int idx, String data) {
        // Only indices 0 through 69 are accepted, so a row with idx 70 or idx -1 is dropped
        // silently, as is any row whose data column is null.
        if (idx < 0 || idx >= 70 || data == null) return;
        HopperFilter parsed = HopperFilter.parse(data);
        inst.filter(idx);
        inst.getHopperFilters().set(idx, parsed);
    }

    /**
     * Reads every owned perk and, separately, the disabled subset. A disabled perk is
     * stored as a {@code perk#off} row, so it round-trips instead of being lost.
     */
    private void loadPerks(ChestInstance inst) {
        db.query("SELECT perk FROM " + db.tPerks + " WHERE instance_id = ?",
                rs -> {
                    String stored = rs.getString("perk");
                    // A null perk value is skipped, and nothing is added for it.
                    if (stored == null) return 0;
                    // The suffix "#off" is four characters, so "magnet#off" becomes "magnet": the
                    // bare id is added as an owned perk and its lower-cased form is also put in
                    // the disabled set.
                    final boolean off = stored.endsWith("#off");
                    final String id = off
                            ? stored.substring(0, stored.length() - 4)
                            : stored;
                    inst.addPerk(id);
                    if (off) inst.getDisabledPerks().add(id.toLowerCase(Locale.ROOT));
                    return 1;
                }, inst.getInstanceId().toString());
    }

    /**
     * A non-null result from db.first means at least one row matched, so its value is never
     * inspected.
     */
    public boolean exists(UUID id) {
        return db.first("SELECT 1 FROM " + db.tInstances + " WHERE id = ?",
                rs -> rs.getInt(1), id.toString()) != null;
    }

    private void loadCounters(ChestInstance inst) {
        // Only page 0 (the Unit slot) is restored; other page rows are ignored.
        String sql = "SELECT page_index, material, auto_sell, `stored` FROM " + db.tPages +
                " WHERE instance_id = ? ORDER BY page_index";
        db.query(sql, rs -> {
            int pageIndex = rs.getInt("page_index");
            // Rows for any page index other than 0 return null here, before any column is read or
            // applied.
            CounterPage page = pageIndex == 0 ? inst.unitSlot() : null;
            if (page == null) return null;
            String matName = rs.getString("material");
            if (matName != null) {
                // A material name that matchMaterial cannot resolve leaves the page's material
                // unchanged, but auto_sell and stored are still applied below.
                Material m = Material.matchMaterial(matName);
                if (m != null) page.setMaterial(m);
            }
            page.setAutoSell(rs.getBoolean("auto_sell"));
            page.setStored(rs.getDouble("stored"));
            return pageIndex;
        }, inst.getInstanceId().toString());
    }

    private void loadFilters(ChestInstance inst) {
        FilterSet filters = new FilterSet();
        RuleSet rules = new RuleSet();
        db.query("SELECT kind, material FROM " + db.tFilters + " WHERE instance_id = ?", rs -> {
            String mat = rs.getString("material");
            int kind = rs.getInt("kind");
            if (mat == null) return null;
            // Kind codes match writeFilters: 0 material whitelist, 1 material blacklist, 2 custom
            // whitelist key, 3 custom blacklist key, 4 sell rule, 5 keep rule, and 6 or any higher
            // code is a void rule. Rule rows whose material cannot be resolved are dropped.
            if (kind >= 4) {
                Material m = Material.matchMaterial(mat);
                if (m == null) return null;
                Disposition d = switch (kind) {
                    case 4 -> Disposition.SELL;
                    case 5 -> Disposition.KEEP;
                    default -> Disposition.VOID;
                };
                rules.set(m, d);
                return mat;
            }
            if (kind >= 2) {
                ((kind == 2) ? filters.customWhitelist() : filters.customBlacklist()).add(mat.toLowerCase());
                return mat;
            }
            // Kinds 0 and 1 reach this point, and so does any negative kind: kind 0 goes to the
            // whitelist and every other value, for example -1, goes to the blacklist.
            Material m = Material.matchMaterial(mat);
            if (m == null) return null;
            ((kind == 0) ? filters.whitelist() : filters.blacklist()).add(m);
            return mat;
        }, inst.getInstanceId().toString());
        // Freshly built sets replace the instance's filters and rules, so a chest with no filter
        // rows ends up with empty sets.
        inst.setFilters(filters);
        inst.setRules(rules);
    }

    /**
     * Loads the per-page storage inventories, creating empty ones for pages that were
     * never written. Queries the database on the calling thread.
     */
    public void loadContainers(ChestInstance inst, ContainerFactory factory, int maxPages, int slotsPerPage) {
        // Keyed by page index; if two rows share an index, the later one overwrites the earlier.
        Map<Integer, String> stored = new LinkedHashMap<>();
        db.query("SELECT page_index, contents FROM " + db.tContainers
                        + " WHERE instance_id = ? ORDER BY page_index",
                rs -> {
                    stored.put(rs.getInt("page_index"), rs.getString("contents"));
                    return rs.getInt("page_index");
                }, inst.getInstanceId().toString());

        // The container list is rebuilt from scratch with exactly maxPages inventories, in page
        // order 0 to maxPages-1. Stored rows with an index of maxPages or more are not used, and
        // maxPages 0 leaves the list empty but still marks it loaded.
        inst.getContainers().clear();
        for (int i = 0; i < maxPages; i++) {
            // A page with no row passes null to decodeSized. The inventory is sized from the
            // decoded array's length, so the factory gets that length and not slotsPerPage
            // directly.
            ItemStack[] contents = ItemCodec.decodeSized(stored.get(i), slotsPerPage);
            Inventory inv = factory.create(inst, i, contents.length);
            inv.setContents(contents);
            inst.getContainers().add(inv);
        }
        // The loaded flag is set only after every page inventory has been added.
        inst.setContainersLoaded(true);
    }

    /**
     * Builds the Inventory for one page; loadContainers calls it once per page index, passing the
     * slot count taken from the decoded contents.
     */
    @FunctionalInterface
    public interface ContainerFactory {
        Inventory create(ChestInstance inst, int page, int slots);
    }

    // ---- save ---------------------------------------------------------

    /** Persists a batch of pre-built snapshots in one transaction. */
    public void writeAll(List<ChestSnapshot> snapshots) {
        // An empty list returns before any transaction is opened.
        if (snapshots.isEmpty()) return;
        // One timestamp serves as both created_at and updated_at for the whole batch. On a
        // duplicate id only updated_at is refreshed, because created_at is missing from the update
        // clause.
        long now = System.currentTimeMillis();

        db.transaction(conn -> {
            // SQLException is wrapped in IllegalStateException so it can leave the lambda; what
            // happens to the transaction then is decided by db.transaction.
            try {
                String mainUpsert = "INSERT INTO " + db.tInstances + " (id, owner, type, level, link_world, link_x, link_y, link_z, total_earnings, total_sold, booster_multiplier, booster_expiry, auto_sell_all, void_unsellable, collect_chunk, hologram, created_at, updated_at)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                        + " owner = VALUES(owner), type = VALUES(type), level = VALUES(level), link_world = VALUES(link_world),"
                        + " link_x = VALUES(link_x), link_y = VALUES(link_y), link_z = VALUES(link_z),"
                        + " total_earnings = VALUES(total_earnings), total_sold = VALUES(total_sold),"
                        + " booster_multiplier = VALUES(booster_multiplier), booster_expiry = VALUES(booster_expiry),"
                        + " auto_sell_all = VALUES(auto_sell_all), void_unsellable = VALUES(void_unsellable),"
                        + " collect_chunk = VALUES(collect_chunk), hologram = VALUES(hologram), updated_at = VALUES(updated_at)";

                try (PreparedStatement ps = conn.prepareStatement(mainUpsert)) {
                    for (ChestSnapshot s : snapshots) {
                        // The counter walks the 18 placeholders, so the setter order here must
                        // match the column list in mainUpsert exactly.
                        int i = 1;
                        ps.setString(i++, s.id());
                        ps.setString(i++, s.owner());
                        ps.setString(i++, s.type());
                        ps.setInt(i++, s.level());
                        ps.setString(i++, s.linkWorld());
                        ps.setInt(i++, s.linkX());
                        ps.setInt(i++, s.linkY());
                        ps.setInt(i++, s.linkZ());
                        ps.setDouble(i++, s.totalEarnings());
                        ps.setLong(i++, s.totalSold());
                        ps.setDouble(i++, s.boosterMultiplier());
                        ps.setLong(i++, s.boosterExpiry());
                        ps.setBoolean(i++, s.autoSellAll());
                        ps.setBoolean(i++, s.voidUnsellable());
                        ps.setBoolean(i++, s.collectChunk());
                        ps.setBoolean(i++, s.hologram());
                        ps.setLong(i++, now);
                        // This is the eighteenth and last placeholder, so the counter is not
                        // advanced.
                        ps.setLong(i, now);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                // Child tables are written after the instance rows, in this order, all on the same
                // connection and transaction.
                writePages(conn, snapshots);
                writeContainers(conn, snapshots);
                writeFilters(conn, snapshots);
                writeHopperFilters(conn, snapshots);
                writePerks(conn, snapshots);
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private void writePages(Connection conn, List<ChestSnapshot> snapshots) throws SQLException {
        // Counter pages AND the Unit slot (index 0) share this table; one upsert serves both.
        String sql = upsertPageSql(db.tPages);
        // A snapshot without a page-0 row drops any stored one; the clear runs in the
        // same transaction as the upsert batch.
        try (PreparedStatement ps = conn.prepareStatement(sql);
             PreparedStatement clear = conn.prepareStatement(
                     "DELETE FROM " + db.tPages + " WHERE instance_id = ? AND page_index = 0")) {
            // These flags keep an empty batch from being executed when no snapshot has pages or
            // none needs a clear.
            boolean any = false;
            boolean anyClear = false;
            for (ChestSnapshot s : snapshots) {
                // For example, a snapshot whose pages have indices 1 and 2 only queues a delete of
                // its stored page-0 row. Rows for other indices are never deleted here.
                if (s.pages().stream().noneMatch(p -> p.index() == 0)) {
                    clear.setString(1, s.id());
                    clear.addBatch();
                    anyClear = true;
                }
                for (ChestSnapshot.PageRow p : s.pages()) {
                    ps.setString(1, s.id());
                    ps.setInt(2, p.index());
                    ps.setString(3, p.material());
                    ps.setBoolean(4, p.autoSell());
                    ps.setDouble(5, p.stored());
                    ps.addBatch();
                    any = true;
                }
            }
            // The clear batch runs before the upsert batch, so a page-0 row is deleted only for
            // chests that supplied none.
            if (anyClear) clear.executeBatch();
            if (any) ps.executeBatch();
        }
    }

    /**
     * The placeholder order is instance_id, page_index, material, auto_sell, stored, which is the
     * order writePages binds them in.
     */
    static String upsertPageSql(String tPages) {
        // `stored` is a MySQL/MariaDB reserved word, so quote it.
        return "INSERT INTO " + tPages + " (instance_id, page_index, material, auto_sell, `stored`)"
                + " VALUES (?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                + " material = VALUES(material), auto_sell = VALUES(auto_sell), `stored` = VALUES(`stored`)";
    }

    /** SELECT twin of {@link #upsertPageSql}; {@code `stored`} is quoted here as well. */
    static String selectPagesSql(String tPages) {
        // The columns and ordering are the same ones that loadCounters reads.
        return "SELECT page_index, material, auto_sell, `stored` FROM " + tPages
                + " WHERE instance_id = ? ORDER BY page_index";
    }

    /**
     * Nothing is deleted first, so a page missing from a snapshot keeps its previously stored row.
     */
    private void writeContainers(Connection conn, List<ChestSnapshot> snapshots) throws SQLException {
        // Pages whose contents are null in the snapshot are skipped.
        String sql = "INSERT INTO " + db.tContainers + " (instance_id, page_index, contents) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE contents = VALUES(contents)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            boolean any = false;
            for (ChestSnapshot s : snapshots) {
                for (ChestSnapshot.ContainerRow c : s.containers()) {
                    // A null contents value is skipped, which leaves that page's existing database
                    // row as it was.
                    if (c.contents() == null) continue;
                    ps.setString(1, s.id());
                    ps.setInt(2, c.index());
                    ps.setString(3, c.contents());
                    ps.addBatch();
                    any = true;
                }
            }
            if (any) ps.executeBatch();
        }
    }

    /** Replaces every filter card for each snapshotted chest (delete-then-insert, like {@link #writeFilters}). */
    private void writeHopperFilters(Connection conn, List<ChestSnapshot> snapshots) throws SQLException {
        // Each snapshot queues one delete of all its cards, and its parsed rows are queued as
        // inserts afterwards.
        String del = "DELETE FROM " + db.tHopperFilters + " WHERE instance_id = ?";
        String ins = "INSERT INTO " + db.tHopperFilters + " (instance_id, idx, data) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE data = VALUES(data)";
        try (PreparedStatement delP = conn.prepareStatement(del);
             PreparedStatement insP = conn.prepareStatement(ins)) {
            boolean anyIns = false;
            for (ChestSnapshot s : snapshots) {
                delP.setString(1, s.id());
                delP.addBatch();
                // Rows are "index|data".
                for (String row : s.hopperFilters()) {
                    int bar = row.indexOf('|');
                    // A row with no bar or an empty index, such as "payload" or "|payload", is
                    // skipped. "3|payload" is stored as idx 3 with data "payload". A non-numeric
                    // prefix makes Integer.parseInt throw NumberFormatException out of this
                    // method.
                    if (bar <= 0) continue;
                    insP.setString(1, s.id());
                    insP.setInt(2, Integer.parseInt(row.substring(0, bar)));
                    insP.setString(3, row.substring(bar + 1));
                    insP.addBatch();
                    anyIns = true;
                }
            }
            // Deletes run before inserts, so the stored cards become exactly the snapshot's set.
            // The delete batch is never empty, because writeAll returns early on an empty list.
            delP.executeBatch();
            if (anyIns) insP.executeBatch();
        }
    }

    private void writePerks(Connection conn, List<ChestSnapshot> snapshots) throws SQLException {
        // Snapshots carry the serialized rows ("perk" / "perk#off", see loadPerks);
        // they are inserted verbatim after the chest's old rows are deleted.
        String del = "DELETE FROM " + db.tPerks + " WHERE instance_id = ?";
        // Each string is stored exactly as the snapshot holds it, including any "#off" suffix that
        // loadPerks later splits off.
        String add = "INSERT INTO " + db.tPerks + " (instance_id, perk) VALUES (?,?)"
                + " ON DUPLICATE KEY UPDATE perk = VALUES(perk)";
        try (PreparedStatement delP = conn.prepareStatement(del);
             PreparedStatement insP = conn.prepareStatement(add)) {
            boolean anyIns = false;
            for (ChestSnapshot s : snapshots) {
                delP.setString(1, s.id());
                delP.addBatch();
                for (String id : s.perks()) {
                    insP.setString(1, s.id());
                    insP.setString(2, id);
                    insP.addBatch();
                    anyIns = true;
                }
            }
            // The old perk rows are removed first, then the snapshot's rows are inserted.
            delP.executeBatch();
            if (anyIns) insP.executeBatch();
        }
    }

    private void writeFilters(Connection conn, List<ChestSnapshot> snapshots) throws SQLException {
        String del = "DELETE FROM " + db.tFilters + " WHERE instance_id = ?";
        // The kind written for each list below is the code that loadFilters switches on.
        String ins = "INSERT INTO " + db.tFilters + " (instance_id, kind, material) VALUES (?,?,?)"
                + " ON DUPLICATE KEY UPDATE material = VALUES(material)";
        try (PreparedStatement delP = conn.prepareStatement(del);
             PreparedStatement insP = conn.prepareStatement(ins)) {
            boolean anyIns = false;
            for (ChestSnapshot s : snapshots) {
                delP.setString(1, s.id());
                delP.addBatch();
                // Each list is written under its own fixed kind code, 0 through 6, in the same
                // order loadFilters uses to decode them.
                for (String m : s.whitelist()) { insP.setString(1, s.id()); insP.setInt(2, 0); insP.setString(3, m); insP.addBatch(); anyIns = true; }
                for (String m : s.blacklist()) { insP.setString(1, s.id()); insP.setInt(2, 1); insP.setString(3, m); insP.addBatch(); anyIns = true; }
                for (String k : s.customWhitelist()) { insP.setString(1, s.id()); insP.setInt(2, 2); insP.setString(3, k); insP.addBatch(); anyIns = true; }
                for (String k : s.customBlacklist()) { insP.setString(1, s.id()); insP.setInt(2, 3); insP.setString(3, k); insP.addBatch(); anyIns = true; }
                for (String m : s.sellRules()) { insP.setString(1, s.id()); insP.setInt(2, 4); insP.setString(3, m); insP.addBatch(); anyIns = true; }
                for (String m : s.keepRules()) { insP.setString(1, s.id()); insP.setInt(2, 5); insP.setString(3, m); insP.addBatch(); anyIns = true; }
                for (String m : s.voidRules()) { insP.setString(1, s.id()); insP.setInt(2, 6); insP.setString(3, m); insP.addBatch(); anyIns = true; }
            }
            // The delete batch runs before the insert batch, so a chest's filters and rules are
            // fully replaced by its snapshot.
            delP.executeBatch();
            if (anyIns) insP.executeBatch();
        }
    }

    /**
     * The empty check happens on the calling thread. The list itself is read only when the async
     * task runs writeAll.
     */
    public void writeAllAsync(List<ChestSnapshot> snapshots) {
        if (snapshots.isEmpty()) return;
        db.async(() -> writeAll(snapshots));
    }

    /**
     * Child tables, including the block links, are cleared before the instance row. Each delete is
     * its own db.update call, not one transaction.
     */
    public void delete(UUID id) {
        String uid = id.toString();
        db.update("DELETE FROM " + db.tPages + " WHERE instance_id = ?", uid);
        db.update("DELETE FROM " + db.tContainers + " WHERE instance_id = ?", uid);
        db.update("DELETE FROM " + db.tFilters + " WHERE instance_id = ?", uid);
        db.update("DELETE FROM " + db.tHopperFilters + " WHERE instance_id = ?", uid);
        db.update("DELETE FROM " + db.tPerks + " WHERE instance_id = ?", uid);
        db.update("DELETE FROM " + db.tBlocks + " WHERE instance_id = ?", uid);
        db.update("DELETE FROM " + db.tInstances + " WHERE id = ?", uid);
    }

    // ---- block presence -----------------------------------------------

    /**
     * A placed chest block: the world position linked to a chest instance. The rest
     * of the chest lives in the instance tables keyed by {@link #instanceId()}.
     */
    public record PlacedBlock(String world, int x, int y, int z, UUID instanceId) {
        /**
         * Returns null when no world with this name is loaded.
         */
        public Location toLocation() {
            World w = Bukkit.getWorld(world);
            return w == null ? null : new Location(w, x, y, z);
        }
    }

    /** Every stored block-to-instance link. */
    public List<PlacedBlock> loadBlocks() {
        // A row whose instance_id is blank or not a UUID maps to null instead of a PlacedBlock.
        return db.query("SELECT world, x, y, z, instance_id FROM " + db.tBlocks, rs -> {
            UUID instance = parseUuid(rs.getString("instance_id"));
            if (instance == null) return null;
            return new PlacedBlock(rs.getString("world"), rs.getInt("x"), rs.getInt("y"),
                    rs.getInt("z"), instance);
        });
    }

    /** Records that the block at {@code loc} now houses {@code instanceId}. */
    public void saveBlock(Location loc, UUID instanceId) {
        // The Location's world name and block coordinates are read inside the task, at the moment
        // it runs. One row per position: placing at a known position replaces its instance and
        // placed_at.
        db.async(() -> db.update(
                "INSERT INTO " + db.tBlocks + " (world, x, y, z, instance_id, placed_at)"
                        + " VALUES (?,?,?,?,?,?) ON DUPLICATE KEY UPDATE"
                        + " instance_id = VALUES(instance_id), placed_at = VALUES(placed_at)",
                loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                instanceId.toString(), System.currentTimeMillis()));
    }

    /** Forgets the block at {@code loc} (the instance row is left intact). */
    public void deleteBlock(Location loc) {
        // World name and coordinates are copied on the calling thread, before the task is
        // scheduled.
        String world = loc.getWorld().getName();
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        db.async(() -> db.update(
                "DELETE FROM " + db.tBlocks + " WHERE world = ? AND x = ? AND y = ? AND z = ?",
                world, x, y, z));
    }

    /** Loads one of a player's enderchest pages, or {@code null} if never written. */
    public String loadEnderChest(UUID owner, int page) {
        // db.first yields null when no row matches the owner and page.
        return db.first("SELECT contents FROM " + db.tEnderChests
                        + " WHERE owner = ? AND page_index = ?",
                rs -> rs.getString(1), owner.toString(), page);
    }

    /** Persists one of a player's enderchest pages. */
    public void saveEnderChest(UUID owner, int page, String base64) {
        saveEnderChest(owner, page, base64, null);
    }

    /**
     * {@code onWriteSuccess} runs only when the write did not report failure
     * (non-negative affected count). Null contents are not written.
     */
    public void saveEnderChest(UUID owner, int page, String base64, Runnable onWriteSuccess) {
        // Null contents return before any task is scheduled, so onWriteSuccess does not run.
        if (base64 == null) return;
        db.async(() -> {
            int affected = db.update(
                    "INSERT INTO " + db.tEnderChests + " (owner, page_index, contents)"
                            + " VALUES (?,?,?) ON DUPLICATE KEY UPDATE contents = VALUES(contents)",
                    owner.toString(), page, base64);
            // A negative affected count is treated as failure and skips the callback; any zero or
            // positive count runs it on the async task.
            if (affected >= 0 && onWriteSuccess != null) onWriteSuccess.run();
        });
    }

    /** A player's aggregate stats across all their chests. */
    public record OwnerTotal(UUID owner, double earnings, long sold, int chests) {}

    /** Top owners by lifetime chest earnings, descending. */
    public List<OwnerTotal> topOwners(int limit) {
        // The limit is clamped to at least 1, so limit 0 becomes LIMIT 1. Rows with a NULL owner
        // are excluded before grouping.
        String sql = "SELECT owner, SUM(total_earnings) AS earnings, SUM(total_sold) AS sold,"
                + " COUNT(*) AS chests FROM " + db.tInstances + " WHERE owner IS NOT NULL"
                + " GROUP BY owner ORDER BY earnings DESC LIMIT " + Math.max(1, limit);
        return db.query(sql, rs -> {
            UUID owner = parseUuid(rs.getString("owner"));
            // Owner strings that parseUuid rejects are mapped to null and produce no OwnerTotal.
            if (owner == null) return null;
            return new OwnerTotal(owner, rs.getDouble("earnings"), rs.getLong("sold"), rs.getInt("chests"));
        });
    }

    /** One player's persisted lifetime totals across their chests (zeros if none). */
    public OwnerTotal totalsOf(UUID owner) {
        // An aggregate with no matching rows still returns one row whose sums are NULL. getDouble
        // and getLong read SQL NULL as 0, so an owner with no chests yields 0, 0, 0 from the
        // mapper itself.
        var totals = db.first("SELECT SUM(total_earnings) AS earnings, SUM(total_sold) AS sold,"
                        + " COUNT(*) AS chests FROM " + db.tInstances + " WHERE owner = ?",
                rs -> new OwnerTotal(owner, rs.getDouble("earnings"), rs.getLong("sold"), rs.getInt("chests")),
                owner.toString());
        return totals == null ? new OwnerTotal(owner, 0, 0, 0) : totals;
    }

    /** Every instance id owned by {@code owner}. */
    public List<UUID> instanceIdsOf(UUID owner) {
        // Ids that parseUuid rejects come back as null entries from the mapper.
        return db.query("SELECT id FROM " + db.tInstances + " WHERE owner = ?",
                rs -> parseUuid(rs.getString(1)), owner.toString());
    }

    /** Total registered chests. */
    public int countInstances() {
        // A null result from db.first is reported as zero chests.
        Integer n = db.first("SELECT COUNT(*) FROM " + db.tInstances, rs -> rs.getInt(1));
        return n == null ? 0 : n;
    }

    // ---- per-sale ledger ----------------------------------------------

    /** Writes one sale to the ledger asynchronously. */
    public void logSale(UUID owner, UUID instanceId, Material material, long amount, double earned) {
        // Null arguments become SQL NULL. The conversions happen on the calling thread before
        // scheduling.
        String own = owner == null ? null : owner.toString();
        String inst = instanceId == null ? null : instanceId.toString();
        String mat = material == null ? null : material.name();
        // The ts value is taken when the async task runs, not when logSale is called.
        db.async(() -> db.insert(
                "INSERT INTO " + db.tSellLog + " (ts, owner, instance_id, material, amount, earned)"
                        + " VALUES (?,?,?,?,?,?)",
                System.currentTimeMillis(), own, inst, mat, amount, earned));
    }

    public int pruneLogs(int days) {
        // Zero or negative days turns pruning off and reports 0 rows removed.
        if (days <= 0) return 0;
        // The L suffix is needed because the product overflows int: 30 days is 2,592,000,000 ms,
        // above 2,147,483,647.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        // Both the sale ledger and the crate log are trimmed by the same retention window.
        int removed = Math.max(0, db.update("DELETE FROM " + db.tSellLog + " WHERE ts < ?", cutoff));
        // A negative update result from either table counts as 0, so the total is the sum of the
        // non-negative removals from both logs.
        removed += Math.max(0, db.update("DELETE FROM " + db.tCrateLog + " WHERE ts < ?", cutoff));
        return removed;
    }

    /** Earnings since a timestamp across a player's chests. */
    public double earningsSince(UUID owner, long since) {
        // SUM over no matching rows is NULL, which getDouble reads as 0, so an owner with no sales
        // in the window gets 0.
        Double v = db.first("SELECT SUM(earned) FROM " + db.tSellLog
                        + " WHERE owner = ? AND ts >= ?",
                rs -> rs.getDouble(1), owner.toString(), since);
        return v == null ? 0 : v;
    }

    /** Earnings one chest produced since a timestamp. */
    public double instanceEarningsSince(UUID instanceId, long since) {
        // Same windowed sum as earningsSince, keyed by instance id instead of owner, with ts on or
        // after since.
        Double v = db.first("SELECT SUM(earned) FROM " + db.tSellLog
                        + " WHERE instance_id = ? AND ts >= ?",
                rs -> rs.getDouble(1), instanceId.toString(), since);
        return v == null ? 0 : v;
    }

    /** Recent sales for one chest (newest first). */
    public List<SaleRow> recentSales(UUID instanceId, int limit) {
        // Rows are collected into out by the mapper, which returns null; out is what the method
        // returns, newest sale first.
        List<SaleRow> out = new ArrayList<>();
        db.query("SELECT ts, material, amount, earned FROM " + db.tSellLog
                        + " WHERE instance_id = ? ORDER BY ts DESC LIMIT " + Math.max(1, limit),
                rs -> {
                    out.add(new SaleRow(rs.getLong("ts"), rs.getString("material"),
                            rs.getLong("amount"), rs.getDouble("earned")));
                    return null;
                }, instanceId.toString());
        return out;
    }

    /** Asynchronously seeds a chest's daily earnings from the ledger since {@code since}. */
    public void seedDailyAsync(ChestInstance inst, long since) {
        // The ledger read and the seedDaily call both run on the async task, not on the calling
        // thread.
        db.async(() -> inst.seedDaily(instanceEarningsSince(inst.getInstanceId(), since)));
    }

    /** One row in a chest's recent-sale history. */
    public record SaleRow(long timestamp, String material, long amount, double earned) {}

    /** Parses a stored UUID string, returning {@code null} for blank or invalid values. */
    static UUID parseUuid(String raw) {
        // Null, empty and whitespace-only strings return null without attempting a parse.
        if (raw == null || raw.isBlank()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            // not a UUID
            return null;
        }
    }
}
