/*
 * Defines the relational schema as SQL text: table creation, secondary indexes and column-adding
 * migrations, with table names taken from the Database instance. statements() returns idempotent
 * CREATE TABLE IF NOT EXISTS commands, starting with the meta table that migrate relies on to read
 * and store schema_version. createIndexes and addColumn swallow SQLExceptions, so re-running them
 * against an existing database is harmless. Instance and block rows refer to each other only
 * through instance_id text columns; no foreign keys are declared.
 */
package com.cydanex.crazychest.storage;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The data schema: table definitions, indexes and migrations.
 * The migrations only add columns.
 */
public final class Schema {

    /** Current schema version. */
    public static final int VERSION = 3;

    private Schema() {
    }

    /** The statements that create the tables, with the {@code if not exists} so that the DDL is idempotent. */
    static List<String> statements(Database db) {
        List<String> sql = new ArrayList<>();

        // Generic key/value store; it holds schema_version and the legacy-import flag, among other
        // values.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tMeta + " ("
                + "k VARCHAR(64) NOT NULL PRIMARY KEY,"
                + "v VARCHAR(255) NULL)");

        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPlayers + " ("
                + "uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "name VARCHAR(16) NULL,"
                + "locale VARCHAR(8) NULL,"
                + "first_seen BIGINT NOT NULL DEFAULT 0,"
                + "last_seen BIGINT NOT NULL DEFAULT 0,"
                + "total_earnings DOUBLE NOT NULL DEFAULT 0,"
                + "total_sold BIGINT NOT NULL DEFAULT 0)");

        // One row per chest instance, keyed by its UUID string; the hologram and link columns here
        // must match those added in migrate, so that fresh and migrated databases end up with the
        // same columns.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tInstances + " ("
                + "id CHAR(36) NOT NULL PRIMARY KEY,"
                + "owner CHAR(36) NULL,"
                + "type VARCHAR(64) NOT NULL,"
                + "level INT NOT NULL DEFAULT 0,"
                + "unlocked_pages INT NOT NULL DEFAULT 1,"
                // "link_*": position of the linked chest.
                + "link_world VARCHAR(64) NULL,"
                + "link_x INT NOT NULL DEFAULT 0,"
                + "link_y INT NOT NULL DEFAULT 0,"
                + "link_z INT NOT NULL DEFAULT 0,"
                + "total_earnings DOUBLE NOT NULL DEFAULT 0,"
                + "total_sold BIGINT NOT NULL DEFAULT 0,"
                + "booster_multiplier DOUBLE NOT NULL DEFAULT 1,"
                + "booster_expiry BIGINT NOT NULL DEFAULT 0,"
                + "auto_sell_all TINYINT NOT NULL DEFAULT 0,"
                + "void_unsellable TINYINT NOT NULL DEFAULT 0,"
                + "collect_chunk TINYINT NOT NULL DEFAULT 1,"
                + "hologram TINYINT NOT NULL DEFAULT 1,"
                + "created_at BIGINT NOT NULL DEFAULT 0,"
                + "updated_at BIGINT NOT NULL DEFAULT 0)");

        sql.add(pagesTable(db.tPages));
        // Serialized page contents, one row per instance page; contents may be NULL.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tContainers + " ("
                + "instance_id CHAR(36) NOT NULL,"
                + "page_index INT NOT NULL,"
                + "contents TEXT NULL,"
                + "PRIMARY KEY (instance_id, page_index))");

        // The position is the primary key, so each block holds at most one instance; upserts in
        // LegacyImport depend on this to reassign a position.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tBlocks + " ("
                + "world VARCHAR(64) NOT NULL,"
                + "x INT NOT NULL,"
                + "y INT NOT NULL,"
                + "z INT NOT NULL,"
                + "instance_id CHAR(36) NOT NULL,"
                + "placed_at BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (world, x, y, z))");

        // page_index defaults to 0, the page the legacy import fills.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tEnderChests + " ("
                + "owner CHAR(36) NOT NULL,"
                + "page_index INT NOT NULL DEFAULT 0,"
                + "contents TEXT NULL,"
                + "PRIMARY KEY (owner, page_index))");

        // kind is part of the key, so the same material can appear once under each kind for an
        // instance.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tFilters + " ("
                + "instance_id CHAR(36) NOT NULL,"
                + "kind TINYINT NOT NULL,"
                + "material VARCHAR(128) NOT NULL,"
                + "PRIMARY KEY (instance_id, kind, material))");

        // Ordered slots: idx gives the position of each entry for an instance.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tHopperFilters + " ("
                + "instance_id CHAR(36) NOT NULL,"
                + "idx INT NOT NULL,"
                + "data VARCHAR(255) NOT NULL,"
                + "PRIMARY KEY (instance_id, idx))");

        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPerks + " ("
                + "instance_id CHAR(36) NOT NULL,"
                + "perk VARCHAR(32) NOT NULL,"
                + "PRIMARY KEY (instance_id, perk))");

        // One row per player and crate, holding the key count and an opened counter.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tKeys + " ("
                + "owner CHAR(36) NOT NULL,"
                + "crate VARCHAR(64) NOT NULL,"
                + "amount INT NOT NULL DEFAULT 0,"
                + "opened BIGINT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (owner, crate))");

        sql.add("CREATE TABLE IF NOT EXISTS " + db.tCrateBlocks + " ("
                + "world VARCHAR(64) NOT NULL,"
                + "x INT NOT NULL,"
                + "y INT NOT NULL,"
                + "z INT NOT NULL,"
                + "crate VARCHAR(64) NOT NULL,"
                + "PRIMARY KEY (world, x, y, z))");

        // Log rows get an auto-increment id, with ts as a timestamp; the owner and ts indexes
        // below serve lookups by player and by time.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tCrateLog + " ("
                + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "ts BIGINT NOT NULL,"
                + "owner CHAR(36) NOT NULL,"
                + "crate VARCHAR(64) NOT NULL,"
                + "reward VARCHAR(96) NULL,"
                + "rare TINYINT NOT NULL DEFAULT 0)");

        // owner and instance_id are nullable here, unlike in the crate log.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tSellLog + " ("
                + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "ts BIGINT NOT NULL,"
                + "owner CHAR(36) NULL,"
                + "instance_id CHAR(36) NULL,"
                + "material VARCHAR(64) NULL,"
                + "amount BIGINT NOT NULL DEFAULT 0,"
                + "earned DOUBLE NOT NULL DEFAULT 0)");

        return sql;
    }

    static String pagesTable(String table) {
        // `stored` is backquoted so the database reads it as a plain column name.
        return "CREATE TABLE IF NOT EXISTS " + table + " ("
                + "instance_id CHAR(36) NOT NULL,"
                + "page_index INT NOT NULL,"
                + "material VARCHAR(64) NULL,"
                + "auto_sell TINYINT NOT NULL DEFAULT 0,"
                + "`stored` DOUBLE NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (instance_id, page_index))";
    }

    /** The indexes, created separately; a failing statement is skipped. */
    static void createIndexes(Database db, Statement st) {
        // Kept apart from statements() because plain CREATE INDEX has no portable if-not-exists
        // form; each index is tried on its own.
        String[] indexes = {
                "CREATE INDEX idx_scc_inst_owner ON " + db.tInstances + " (owner)",
                "CREATE INDEX idx_scc_inst_earn ON " + db.tInstances + " (total_earnings)",
                "CREATE INDEX idx_scc_blocks_inst ON " + db.tBlocks + " (instance_id)",
                "CREATE INDEX idx_scc_cratelog_owner ON " + db.tCrateLog + " (owner)",
                "CREATE INDEX idx_scc_selllog_owner ON " + db.tSellLog + " (owner)",
                "CREATE INDEX idx_scc_selllog_ts ON " + db.tSellLog + " (ts)"
        };
        // Only H2 gets "IF NOT EXISTS"; elsewhere an existing index makes the statement fail.
        boolean ifNotExists = indexIfNotExists(st);
        for (String sql : indexes) {
            try {
                // Each failure is caught per statement, so one existing index does not stop the
                // rest from being created.
                st.executeUpdate(ifMissing(sql, ifNotExists));
            } catch (SQLException ignored) {
                // index already present
            }
        }
    }

    /** True when the database is H2, which accepts {@code CREATE INDEX IF NOT EXISTS}. */
    private static boolean indexIfNotExists(Statement st) {
        try {
            // Any product name starting with "H2" counts; a metadata error is treated as "not
            // supported".
            String engine = st.getConnection().getMetaData().getDatabaseProductName();
            return engine != null && engine.startsWith("H2");
        } catch (SQLException unknown) {
            return false;
        }
    }

    /**
     * Adds IF NOT EXISTS after the statement prefix when supported, for example "CREATE INDEX
     * idx_scc_inst_owner ON t (owner)" becomes "CREATE INDEX IF NOT EXISTS idx_scc_inst_owner ON t
     * (owner)"; statements of any other form pass through unchanged.
     */
    private static String ifMissing(String sql, boolean supported) {
        if (!supported) return sql;
        if (sql.startsWith("CREATE UNIQUE INDEX ")) {
            return "CREATE UNIQUE INDEX IF NOT EXISTS " + sql.substring("CREATE UNIQUE INDEX ".length());
        }
        if (sql.startsWith("CREATE INDEX ")) {
            return "CREATE INDEX IF NOT EXISTS " + sql.substring("CREATE INDEX ".length());
        }
        return sql;
    }

    /** Catches up a database from an older schema by adding the missing columns. */
    static void migrate(Database db, Connection conn) throws SQLException {
        // A missing key reads as 0; a non-numeric stored value makes parseInt throw a
        // NumberFormatException.
        int version = Integer.parseInt(db.meta("schema_version", "0"));
        if (version >= VERSION) {
            if (version == 0) db.setMeta("schema_version", String.valueOf(VERSION));
            return;
        }
        // Version 3 added the hologram column, version 2 the link columns.
        if (version < 3) addColumn(conn, db.tInstances, "hologram", "TINYINT NOT NULL DEFAULT 1");
        // Example: stored version 1 passes both checks and gets hologram plus the four link
        // columns; stored version 2 gets only hologram. In either case the version is then set to
        // 3.
        if (version < 2) {
            addColumn(conn, db.tInstances, "link_world", "VARCHAR(64) NULL");
            addColumn(conn, db.tInstances, "link_x", "INT NOT NULL DEFAULT 0");
            addColumn(conn, db.tInstances, "link_y", "INT NOT NULL DEFAULT 0");
            addColumn(conn, db.tInstances, "link_z", "INT NOT NULL DEFAULT 0");
        }
        // Written even when every addColumn failed because the columns already existed, as on a
        // database created with the current CREATE TABLE statements.
        db.setMeta("schema_version", String.valueOf(VERSION));
    }

    private static void addColumn(Connection conn, String table, String column, String type) {
        try (Statement st = conn.createStatement()) {
            // Errors are swallowed so that a column already created by statements() does not stop
            // the migration.
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (SQLException ignored) {
            // Column already present: nothing to do.
        }
    }
}
