package com.cydanex.crazychest.storage;

import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.license.Licensing;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.mariadb.jdbc.Driver;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * The data connection.
 *
 * <p>Connects to MySQL/MariaDB (the driver ships inside the jar) when that is
 * enabled, otherwise, or when that server cannot be reached and fallback is
 * allowed, to a local H2 database running in MySQL mode, so the same SQL
 * works on either one.
 */
public final class Database {

    private final Plugin plugin;
    private final HikariDataSource dataSource;
    private final boolean usingLocalFile;
    private final String description;
    private final boolean logSql;
    /**
     * Volatile because beginShutdown and async may run on different threads.
     */
    private volatile boolean shuttingDown;

    // Table names with the configured prefix already added.
    public final String tMeta, tPlayers, tInstances, tPages, tContainers,
            tBlocks, tEnderChests, tFilters, tHopperFilters, tPerks, tKeys,
            tCrateBlocks, tCrateLog, tSellLog;

    public Database(Plugin plugin, ConfigManager configs) {
        this.plugin = plugin;
        var config = configs.getConfig();
        // The prefix is prepended as written to every table name, e.g. "scc_" gives "scc_meta".
        // These names are concatenated into SQL, not bound.
        String p = config.getString("storage.table-prefix", "scc_");
        this.logSql = config.getBoolean("debug.log-sql", false);

        this.tMeta = p + "meta";
        this.tPlayers = p + "players";
        this.tInstances = p + "instances";
        this.tPages = p + "pages";
        this.tContainers = p + "containers";
        this.tBlocks = p + "blocks";
        this.tEnderChests = p + "enderchests";
        this.tFilters = p + "filters";
        this.tHopperFilters = p + "hopper_filters";
        this.tPerks = p + "perks";
        this.tKeys = p + "keys";
        this.tCrateBlocks = p + "crate_blocks";
        this.tCrateLog = p + "crate_log";
        this.tSellLog = p + "sell_log";

        // MySQL is only available when the licence allows it.
        boolean wantMysql = config.getBoolean("storage.mysql.enabled", false);
        if (wantMysql && !Licensing.feature("MySQL", Licensing.limits().mysql())) {
            plugin.getLogger().info("Storage: MySQL asked for but only available in the full version; using the local database.");
            wantMysql = false;
        }
        // Defaults to true, so by default an unreachable server does not stop startup.
        boolean fallbackAllowed = config.getBoolean("storage.fallback-to-local", true);

        HikariDataSource opened = null;
        boolean local = false;
        String description = "";

        if (wantMysql) {
            // Built for log lines only. It holds host, port and database name, never the username
            // or password.
            description = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1")
                    + ":" + config.getInt("storage.mysql.port", 3306)
                    + "/" + config.getString("storage.mysql.database", "shadowcrazychest");
            try {
                opened = openMySql(config);
                plugin.getLogger().info("Storage: connected to " + description + ".");
            } catch (Exception exception) {
                if (!fallbackAllowed) {
                    throw new IllegalStateException("MySQL is out of reach and storage.fallback-to-local is false: the plugin cannot start", exception);
                }
                plugin.getLogger().warning("Storage: MySQL is out of reach (" + describe(exception)
                        + "); falling back to the local database.");
                // Leaving this null sends the code into the local branch below.
                opened = null;
            }
        }

        // Reached when MySQL is off, not licensed, or failed while fallback is allowed.
        if (opened == null) {
            opened = openLocalOrRecover(config);
            local = true;
            description = "local H2 (data/crazychest.mv.db)";
            plugin.getLogger().info("Storage: local H2 database in plugins/" + plugin.getName()
                    + "/data/ (MySQL compatible). Set storage.mysql.enabled: true in config.yml to use a real MySQL server.");
        }

        this.dataSource = opened;
        this.usingLocalFile = local;
        this.description = description;
        // Must run after dataSource is assigned. A schema failure closes the pool, then throws and
        // aborts construction.
        try {
            createSchema();
        } catch (RuntimeException exception) {
            opened.close();
            throw exception;
        }
    }

    private HikariDataSource openMySql(FileConfiguration config)
            throws SQLException {
        String host = config.getString("storage.mysql.host", "127.0.0.1");
        int port = config.getInt("storage.mysql.port", 3306);
        String database = config.getString("storage.mysql.database", "shadowcrazychest");
        String params = config.getString("storage.mysql.parameters",
                "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");
        HikariConfig hc = pool(config);
        // The MariaDB driver serves MySQL servers too. The parameter string is appended after "?"
        // exactly as configured.
        hc.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database + "?" + params);
        hc.setDriverClassName(Driver.class.getName());
        hc.setUsername(config.getString("storage.mysql.username", "root"));
        hc.setPassword(config.getString("storage.mysql.password", ""));
        // With initializationFailTimeout set in pool(), the constructor itself may throw when the
        // server is unreachable. That reaches the caller's catch (Exception).
        HikariDataSource candidate = new HikariDataSource(hc);
        try (Connection probe = candidate.getConnection()) {
            // A real round trip, to make sure the server answers.
            probe.getMetaData();
        } catch (SQLException exception) {
            // Closes the pool before rethrowing so its threads and idle connections do not outlive
            // the failed attempt.
            candidate.close();
            throw exception;
        }
        return candidate;
    }

    /**
     * Opens the local database. If an existing file cannot be opened, it is
     * renamed aside and a new database is created in its place.
     */
    private HikariDataSource openLocalOrRecover(FileConfiguration config) {
        try {
            return openLocal(config);
        } catch (Exception failure) {
            File file = new File(new File(plugin.getDataFolder(), "data"), "crazychest.mv.db");
            // Recovery only applies to an existing file. Otherwise the original failure is
            // rethrown, wrapped if it is checked.
            if (!file.isFile()) {
                // No existing file to set aside: nothing to recover.
                throw failure instanceof RuntimeException r ? r : new IllegalStateException(failure);
            }
            File aside = new File(file.getParentFile(), "crazychest.unreadable.mv.db");
            // Names go crazychest.unreadable.mv.db, then -2, -3 and so on, so an earlier set-aside
            // file is never overwritten.
            for (int n = 2; aside.exists(); n++) {
                aside = new File(file.getParentFile(), "crazychest.unreadable-" + n + ".mv.db");
            }
            // If the file cannot be moved, a fresh database cannot take its place.
            if (!file.renameTo(aside)) {
                throw new IllegalStateException("The local database cannot be read ("
                        + describe(failure) + ") and cannot be moved aside: "
                        + file.getAbsolutePath(), failure);
            }
            plugin.getLogger().warning("The local database could not be read ("
                    + describe(failure) + "). It has been set aside as '"
                    + aside.getName() + "' and a new one was created: the server starts all the same.");
            // A failure on this second attempt is not caught and stops startup.
            return openLocal(config);
        }
    }

    private HikariDataSource openLocal(FileConfiguration config) {
        File folder = new File(plugin.getDataFolder(), "data");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create the folder " + folder.getAbsolutePath());
        }
        // "crazychest.mv.db" — H2 adds ".mv.db" itself.
        String fileUrl = new File(folder, "crazychest").getAbsolutePath().replace('\\', '/');
        // Forward slashes keep the JDBC URL valid for Windows paths.
        StringBuilder url = new StringBuilder("jdbc:h2:file:").append(fileUrl)
                .append(";MODE=MySQL")          // the MySQL dialect of the schema
                .append(";DATABASE_TO_LOWER=TRUE")
                .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE")
                .append(";DB_CLOSE_ON_EXIT=FALSE"); // the pool closes the database
        if (config.getBoolean("storage.h2.auto-server", false)) {
            url.append(";AUTO_SERVER=TRUE");    // several servers on one file; off by default
        }
        HikariConfig hc = pool(config);
        hc.setJdbcUrl(url.toString());
        hc.setDriverClassName(org.h2.Driver.class.getName());
        // H2 creates the file with these credentials on first open. Later opens must use the same
        // ones.
        hc.setUsername("sa");
        hc.setPassword("");
        return new HikariDataSource(hc);
    }

    private HikariConfig pool(FileConfiguration config) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("ShadowCrazyChest-Pool");
        // Defaults are 10 connections at most and 2 kept idle. The same settings apply to MySQL
        // and H2.
        hc.setMaximumPoolSize(config.getInt("storage.pool.maximum-pool-size", 10));
        hc.setMinimumIdle(config.getInt("storage.pool.minimum-idle", 2));
        hc.setConnectionTimeout(config.getLong("storage.pool.connection-timeout-ms", 10_000L));
        hc.setIdleTimeout(config.getLong("storage.pool.idle-timeout-ms", 600_000L));
        hc.setMaxLifetime(config.getLong("storage.pool.max-lifetime-ms", 1_800_000L));
        // Startup waits at most one connection timeout (10 000 ms by default) for the first
        // connection.
        hc.setInitializationFailTimeout(hc.getConnectionTimeout());
        return hc;
    }

    private static String describe(Exception exception) {
        String message = exception.getMessage();
        // Falls back to the class name, e.g. "SQLException", when the message is null or blank.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private void createSchema() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Order matters: tables first, then indexes on them, then migrations on the finished
            // schema.
            for (String sql : Schema.statements(this)) {
                statement.executeUpdate(sql);
            }
            Schema.createIndexes(this, statement);
            Schema.migrate(this, connection);
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not create the database schema: " + exception.getMessage(), exception);
        }
    }

    // --- the gate that everyone goes through ----------------------------------------------

    /** A raw connection — only for someone running his own transaction. */
    public Connection connection() throws SQLException {
        // The caller owns the connection and must close it to return it to the pool.
        return dataSource.getConnection();
    }

    /**
     * Runs the work off the main thread on Paper's async scheduler.
     *
     * <p>During shutdown, while the plugin is disabled, or when the scheduler
     * refuses the task, the work runs on the calling thread instead.
     */
    public void async(Runnable function) {
        // While shutting down or disabled, the work runs inline. Bukkit refuses tasks from a
        // disabled plugin, and queued writes would be lost.
        if (shuttingDown || !plugin.isEnabled()) {
            function.run();
            return;
        }
        try {
            plugin.getServer().getAsyncScheduler().runNow(plugin, task -> function.run());
        } catch (IllegalPluginAccessException | IllegalStateException closingDown) {
            // The scheduler no longer accepts tasks.
            function.run();
        }
    }

    /** Shutdown begins: from here on, queries are run immediately. */
    public void beginShutdown() {
        shuttingDown = true;
    }

    /**
     * Runs an UPDATE/DELETE/CREATE. On failure this does not throw but logs
     * a warning and returns -1.
     */
    public int update(String sql, Object... params) {
        // Logs the SQL text only. Bound parameters are never logged.
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("SQL update failed (" + exception.getMessage() + "): " + sql);
            // -1 separates a failure from a statement that matched 0 rows.
            return -1;
        }
    }

    /** Runs an INSERT and returns the generated key (-1 on failure). */
    public long insert(String sql, Object... params) {
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, params);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // -1 means either the insert failed or no key was generated.
                return keys.next() ? keys.getLong(1) : -1;
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("SQL insert failed (" + exception.getMessage() + "): " + sql);
            return -1;
        }
    }

    @FunctionalInterface
    public interface RowReader<T> {
        T read(ResultSet rows) throws SQLException;
    }

    /** Reads rows; rows the reader maps to null are skipped. On failure, logs a warning and returns what was read so far. */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        List<T> result = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rows = statement.executeQuery()) {
                // A reader that returns null skips the row, so null never appears in the list.
                while (rows.next()) {
                    T row = reader.read(rows);
                    if (row != null) {
                        result.add(row);
                    }
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("SQL query failed (" + exception.getMessage() + "): " + sql);
        }
        return result;
    }

    public <T> T first(String sql, RowReader<T> reader, Object... params) {
        List<T> rows = query(sql, reader, params);
        // Null when there are no rows or the query failed. Every matching row is still read.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Runs a unit of work in one transaction — all of it, or none of it. */
    public boolean transaction(Consumer<Connection> work) {
        try (Connection connection = dataSource.getConnection()) {
            // The previous mode is restored in finally, before the connection goes back to the
            // pool.
            boolean before = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // The work runs on the calling thread. Any exception, runtime ones included, rolls
                // the whole unit back.
                work.accept(connection);
                connection.commit();
                return true;
            } catch (Exception exception) {
                connection.rollback();
                plugin.getLogger().warning("Transaction rolled back: " + exception.getMessage());
                return false;
            } finally {
                connection.setAutoCommit(before);
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not open a transaction: " + exception.getMessage());
            return false;
        }
    }

    public static void bind(PreparedStatement statement, Object... params) throws SQLException {
        // A null array binds nothing. JDBC indexes start at 1.
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            // setObject lets the driver pick the SQL type from each Java value.
            statement.setObject(i + 1, params[i]);
        }
    }

    public boolean usingLocalFile() {
        return usingLocalFile;
    }

    public String description() {
        return description;
    }

    // --- system settings (the meta table) -------------------------------------------------

    /** A setting, or the fallback when it is not set. */
    public String meta(String key, String fallback) {
        String value = first("SELECT v FROM " + tMeta + " WHERE k = ?", rows -> rows.getString(1), key);
        return value == null ? fallback : value;
    }

    /** Stores a setting, or overwrites one. */
    public void setMeta(String key, String value) {
        // Update first. When it matches no row, or fails with -1, the key is inserted.
        if (update("UPDATE " + tMeta + " SET v = ? WHERE k = ?", value, key) <= 0) {
            update("INSERT INTO " + tMeta + " (k, v) VALUES (?, ?)", key, value);
        }
    }

    public void close() {
        // A second call does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
