/*
 * Stores and caches per-player data in the players table: name, last-seen time, chosen locale and
 * lifetime sales totals. Two concurrent maps hold locales and names. locale() reads only its
 * cache, so a stored locale becomes visible only after touch or setLocale runs for that UUID.
 * Writes are upserts keyed on uuid, so any method may create the player's row first.
 */
package com.cydanex.crazychest.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Player data: chosen language, name cache, lifetime
 * sales statistics.
 */
public final class PlayerRepository {

    private final Database db;
    /**
     * Holds only non-blank locales; an absent entry means no forced language.
     */
    private final Map<UUID, String> localeCache = new ConcurrentHashMap<>();
    /**
     * Filled by touch and nameOf and never emptied by forget, so names stay cached after a player
     * leaves.
     */
    private final Map<UUID, String> nameCache = new ConcurrentHashMap<>();

    public PlayerRepository(Database db) {
        this.db = db;
    }

    /** Records/updates the name and {@code last_seen}, then reloads the stored locale. */
    public void touch(Player player) {
        long now = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();
        nameCache.put(uuid, player.getName());
        // On a new row first_seen and last_seen are both "now"; on an existing row only name and
        // last_seen change, so first_seen keeps its original value.
        db.update("INSERT INTO " + db.tPlayers
                        + " (uuid, name, first_seen, last_seen) VALUES (?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)",
                uuid.toString(), player.getName(), now, now);
        String locale = db.first("SELECT locale FROM " + db.tPlayers + " WHERE uuid = ?",
                rs -> rs.getString(1), uuid.toString());
        // A null or blank stored locale clears the cache entry, so locale() reports "unset"
        // instead of an empty string.
        if (locale == null || locale.isBlank()) localeCache.remove(uuid);
        else localeCache.put(uuid, locale);
    }

    /** Removes the locale from the cache. */
    public void forget(UUID uuid) {
        localeCache.remove(uuid);
    }

    /** Forced language of the player, or {@code null} if unset. */
    public String locale(UUID uuid) {
        return localeCache.get(uuid);
    }

    public void setLocale(UUID uuid, String locale) {
        if (locale == null) localeCache.remove(uuid);
        else localeCache.put(uuid, locale);
        // On an existing row only locale is updated; on a new row the name stays null until touch
        // records it. Passing null writes NULL to the column.
        db.update("INSERT INTO " + db.tPlayers
                        + " (uuid, locale, first_seen, last_seen) VALUES (?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE locale = VALUES(locale)",
                uuid.toString(), locale, System.currentTimeMillis(), System.currentTimeMillis());
    }

    /** Last known name: cache, then database, then Bukkit; falls back to the UUID prefix. */
    public String nameOf(UUID uuid) {
        if (uuid == null) return "???";
        String cached = nameCache.get(uuid);
        if (cached != null) return cached;
        String stored = db.first("SELECT name FROM " + db.tPlayers + " WHERE uuid = ?",
                rs -> rs.getString(1), uuid.toString());
        if (stored != null && !stored.isBlank()) {
            nameCache.put(uuid, stored);
            return stored;
        }
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            nameCache.put(uuid, online.getName());
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        String name = offline.getName();
        if (name != null) {
            nameCache.put(uuid, name);
            return name;
        }
        // Last resort when no source knows the name: the first 8 characters of the UUID, for
        // example "123e4567".
        return uuid.toString().substring(0, 8);
    }

    /** Name to UUID: only among players we know. */
    public UUID uuidOf(String name) {
        // Matching is case-insensitive on both sides, and only names already stored in the players
        // table can be found.
        String raw = db.first("SELECT uuid FROM " + db.tPlayers + " WHERE LOWER(name) = LOWER(?)",
                rs -> rs.getString(1), name);
        return ChestRepository.parseUuid(raw);
    }

    /** Adds a sale to the lifetime totals; runs asynchronously. */
    public void addTotals(UUID uuid, double earnings, long sold) {
        long now = System.currentTimeMillis();
        // The increments are done in SQL as column + value, so concurrent asynchronous calls add
        // up instead of overwriting each other; nothing here is cached.
        db.async(() -> db.update("INSERT INTO " + db.tPlayers
                        + " (uuid, total_earnings, total_sold, first_seen, last_seen) VALUES (?,?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE total_earnings = total_earnings + VALUES(total_earnings),"
                        + " total_sold = total_sold + VALUES(total_sold)",
                uuid.toString(), earnings, sold, now, now));
    }

    public double totalEarnings(UUID uuid) {
        Double value = db.first("SELECT total_earnings FROM " + db.tPlayers + " WHERE uuid = ?",
                rs -> rs.getDouble(1), uuid.toString());
        // A null result, as for a player with no row, is reported as 0.
        return value == null ? 0D : value;
    }
}
