/*
 * Stores crate data through the shared Database helpers: a per-player, per-crate row that holds
 * both a key balance and an opening count, an opening log, and the positions of placed crate
 * blocks. Crate ids are lower-cased with Locale.ROOT before every write and every lookup by crate,
 * so "Gold" and "gold" share one row. Balance changes are single conditional statements, either
 * INSERT ... ON DUPLICATE KEY UPDATE or UPDATE ... WHERE amount >= n, so the check and the change
 * happen together. countOpened, saveBlock and deleteBlock hand their work to db.async. The other
 * methods run on the calling thread. Failed statements are logged by Database and surface here as
 * 0, an empty result or false.
 */
package com.cydanex.crazychest.storage;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Crate keys, opening counts, the opening log and the placed crate blocks.
 */
public final class KeyRepository {

    private final Database db;

    public KeyRepository(Database db) {
        this.db = db;
    }

    // --- reading keys ---------------------------------------------------------------------

    public int amount(UUID owner, String crateId) {
        // When there is no row, or the query fails, first returns null and the balance reads as 0.
        Integer amount = db.first("SELECT amount FROM " + db.tKeys + " WHERE owner = ? AND crate = ?",
                rows -> rows.getInt(1), owner.toString(), crateId.toLowerCase(Locale.ROOT));
        return amount == null ? 0 : amount;
    }

    public Map<String, Integer> allOf(UUID owner) {
        Map<String, Integer> keys = new LinkedHashMap<>();
        // The reader fills the map as a side effect. It returns the crate name only so the row
        // counts as non-null, and the list query returns is discarded. Crates with a zero balance
        // are excluded, and the LinkedHashMap keeps the order the rows arrive in.
        db.query("SELECT crate, amount FROM " + db.tKeys + " WHERE owner = ? AND amount > 0", rows -> {
            keys.put(rows.getString("crate"), rows.getInt("amount"));
            return rows.getString("crate");
        }, owner.toString());
        return keys;
    }

    // --- changing keys --------------------------------------------------------------------

    /** Adds keys to a player's balance for a crate. */
    public void give(UUID owner, String crateId, int amount) {
        // A zero amount writes nothing. A negative amount is not rejected and lowers the balance.
        // For example, a balance of 3 given 2 becomes 5, and a missing row is created with 2.
        if (amount == 0) return;
        db.update("INSERT INTO " + db.tKeys + " (owner, crate, amount) VALUES (?,?,?) "
                        + "ON DUPLICATE KEY UPDATE amount = amount + VALUES(amount)",
                owner.toString(), crateId.toLowerCase(Locale.ROOT), amount);
    }

    public void set(UUID owner, String crateId, int amount) {
        // Negative amounts are clamped, so set(..., -4) stores 0. An existing row has its balance
        // replaced, not added to.
        db.update("INSERT INTO " + db.tKeys + " (owner, crate, amount) VALUES (?,?,?) "
                        + "ON DUPLICATE KEY UPDATE amount = VALUES(amount)",
                owner.toString(), crateId.toLowerCase(Locale.ROOT), Math.max(0, amount));
    }

    /**
     * Withdraws keys in one statement: either the whole amount is there and
     * is taken, or nothing changes.
     */
    public boolean take(UUID owner, String crateId, int amount) {
        // The amount >= ? condition makes this all or nothing. With a balance of 2, taking 3
        // matches no row and returns false. A missing row, or a failed update (-1), also gives
        // false.
        int changed = db.update("UPDATE " + db.tKeys
                        + " SET amount = amount - ? WHERE owner = ? AND crate = ? AND amount >= ?",
                amount, owner.toString(), crateId.toLowerCase(Locale.ROOT), amount);
        return changed > 0;
    }

    /**
     * Spends one key towards an opening and counts the opening in the same
     * statement; fails when no key is left.
     */
    public boolean spend(UUID owner, String crateId) {
        // With a balance of 1, this leaves 0 keys and adds 1 to opened. With a balance of 0,
        // nothing changes and false is returned.
        int changed = db.update("UPDATE " + db.tKeys
                        + " SET amount = amount - 1, opened = opened + 1"
                        + " WHERE owner = ? AND crate = ? AND amount >= 1",
                owner.toString(), crateId.toLowerCase(Locale.ROOT));
        return changed > 0;
    }

    // --- number of openings ---------------------------------------------------------------

    /** Counts an opening without spending a key. */
    public void countOpened(UUID owner, String crateId) {
        // A new row starts with 0 keys and 1 opening. An existing row keeps its balance and only
        // its opening count rises.
        db.async(() -> db.update(
                "INSERT INTO " + db.tKeys + " (owner, crate, amount, opened) VALUES (?,?,0,1) "
                        + "ON DUPLICATE KEY UPDATE opened = opened + 1",
                owner.toString(), crateId.toLowerCase(Locale.ROOT)));
    }

    public long opened(UUID owner, String crateId) {
        Long value = db.first("SELECT opened FROM " + db.tKeys + " WHERE owner = ? AND crate = ?",
                rows -> rows.getLong(1), owner.toString(), crateId.toLowerCase(Locale.ROOT));
        return value == null ? 0 : value;
    }

    // --- logging an opening ---------------------------------------------------------------

    public void logOpen(UUID owner, String crateId, String rewardName, boolean rare) {
        // The timestamp is epoch milliseconds. Unlike countOpened, this insert runs on the calling
        // thread.
        db.insert("INSERT INTO " + db.tCrateLog + " (ts, owner, crate, reward, rare) VALUES (?,?,?,?,?)",
                System.currentTimeMillis(), owner.toString(), crateId.toLowerCase(Locale.ROOT), rewardName, rare);
    }

    // --- the crates that were set down ----------------------------------------------------

    public record CrateBlock(String world, int x, int y, int z, String crate) {
    }

    public List<CrateBlock> loadBlocks() {
        // Every stored block is returned, with no filter by world.
        return db.query("SELECT world, x, y, z, crate FROM " + db.tCrateBlocks,
                rows -> new CrateBlock(rows.getString("world"), rows.getInt("x"), rows.getInt("y"),
                        rows.getInt("z"), rows.getString("crate")));
    }

    public void saveBlock(String world, int x, int y, int z, String crateId) {
        // When the insert clashes with the table's unique key, the existing row's crate id is
        // replaced instead of a second row being added.
        db.async(() -> db.update(
                "INSERT INTO " + db.tCrateBlocks + " (world, x, y, z, crate) VALUES (?,?,?,?,?) "
                        + "ON DUPLICATE KEY UPDATE crate = VALUES(crate)",
                world, x, y, z, crateId.toLowerCase(Locale.ROOT)));
    }

    public void deleteBlock(String world, int x, int y, int z) {
        db.async(() -> db.update("DELETE FROM " + db.tCrateBlocks
                + " WHERE world = ? AND x = ? AND y = ? AND z = ?", world, x, y, z));
    }

    // --- history --------------------------------------------------------------------------

    public record LogEntry(long timestamp, String crate, String reward, boolean rare) {
    }

    public List<LogEntry> history(UUID owner, int limit) {
        // The limit is concatenated into the SQL after being raised to at least 1, so a limit of 0
        // still returns the newest entry. Entries come newest first.
        return db.query("SELECT ts, crate, reward, rare FROM " + db.tCrateLog
                        + " WHERE owner = ? ORDER BY ts DESC LIMIT " + Math.max(1, limit),
                rows -> new LogEntry(rows.getLong("ts"), rows.getString("crate"),
                        rows.getString("reward"), rows.getBoolean("rare")),
                owner.toString());
    }

}
