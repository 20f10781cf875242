/*
 * Imports data left by the older YAML-file storage into the database, and does so at most once per
 * database. runIfNeeded gates the work on a config switch and on a flag in the meta table. It then
 * runs three importers: chest instances go through the chest repository as one batch, while block
 * positions and ender chest contents are upserted row by row. The flag is written before the
 * legacy files are renamed, so a rename that fails leaves the files in place but does not trigger
 * a second import on the next start.
 */
package com.cydanex.crazychest.storage;

import com.cydanex.crazychest.CrazyChestCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One-time import of the data from the old YAML file version.
 *
 * Runs only while the import flag is not yet set in the database meta table.
 * At the end, old folders are renamed adding the "-importato" suffix instead
 * of being deleted.
 */
public final class LegacyImport {

    /**
     * Meta-table key whose value "true" marks the import as done; the value is stored as a string
     * and read back with Boolean.parseBoolean.
     */
    private static final String FLAG = "legacy_yaml_imported";

    private final Plugin plugin;
    private final CrazyChestCore core;

    public LegacyImport(Plugin plugin, CrazyChestCore core) {
        this.plugin = plugin;
        this.core = core;
    }

    /** Runs the import if enabled and not done yet. */
    public void runIfNeeded() {
        if (!core.config().getConfig().getBoolean("storage.import-legacy-yaml", true)) return;
        // A missing key reads as "false", so a database that never had the flag goes on to the
        // file checks.
        if (Boolean.parseBoolean(core.database().meta(FLAG, "false"))) return;

        File data = plugin.getDataFolder();
        File instancesDir = new File(data, "instances");
        File enderDir = new File(data, "enderchests");
        File blocksFile = new File(data, "shadowchest_blocks.yml");

        // The import proceeds if any one of the three legacy sources exists; each importer checks
        // its own source again and returns 0 when that source is absent.
        boolean anything = instancesDir.isDirectory() || enderDir.isDirectory() || blocksFile.isFile();
        if (!anything) {
            // Fresh installation: remember that there was no legacy to be imported.
            core.database().setMeta(FLAG, "true");
            return;
        }

        plugin.getLogger().info("Found data from the old file version: importing...");
        int chests = importInstances(instancesDir);
        int blocks = importBlocks(blocksFile);
        int ender = importEnderChests(enderDir);
        // Set before archiving, so a failure in archive cannot cause the same data to be imported
        // twice.
        core.database().setMeta(FLAG, "true");
        plugin.getLogger().info("Import complete: " + chests + " chests, "
                + blocks + " positions, " + ender + " BigEnderChests. The old files were renamed, not deleted.");

        archive(instancesDir);
        archive(enderDir);
        archive(blocksFile);
    }

    private int importInstances(File dir) {
        if (!dir.isDirectory()) return 0;
        // Only ".yml" files are read; a null result, from an unreadable or vanished directory,
        // counts as nothing imported.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) return 0;
        // All chests are collected first and written in one go.
        List<ChestSnapshot> snapshots = new ArrayList<>();
        for (File file : files) {
            // Strips the 4-character ".yml" extension, so
            // "123e4567-e89b-12d3-a456-426614174000.yml" yields that UUID; any file whose base
            // name is not a UUID is skipped.
            UUID id = parseUuid(file.getName().substring(0, file.getName().length() - 4));
            if (id == null) continue;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            List<ChestSnapshot.PageRow> pages = new ArrayList<>();
            ConfigurationSection pagesSection = yaml.getConfigurationSection("pages");
            if (pagesSection != null) {
                // Page keys must be integers such as "0" or "1"; any other key under "pages" is
                // skipped rather than aborting the whole chest.
                for (String key : pagesSection.getKeys(false)) {
                    int index;
                    try {
                        index = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String materialName = pagesSection.getString(key + ".material");
                    // matchMaterial resolves the stored name, and material.name() then saves the
                    // canonical enum name; an unknown or missing material becomes a null material
                    // for that page.
                    Material material = materialName == null ? null : Material.matchMaterial(materialName);
                    pages.add(new ChestSnapshot.PageRow(index,
                            material == null ? null : material.name(),
                            pagesSection.getBoolean(key + ".auto-sell", false),
                            pagesSection.getDouble(key + ".stored", 0D)));
                }
            }
            // Missing keys fall back to type "sellchest", level 0, earnings 0, booster multiplier
            // 1 and booster expiry 0; all remaining fields get fixed values and empty lists.
            snapshots.add(new ChestSnapshot(id.toString(), yaml.getString("owner"), yaml.getString("type", "sellchest"),
                    yaml.getInt("level", 0), null, 0, 0, 0,
                    yaml.getDouble("total-earnings", 0D), 0L, yaml.getDouble("booster-multiplier", 1D),
                    yaml.getLong("booster-expiry", 0L), true, false, true, true, pages,
                    List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of()));
        }
        core.chestRepository().writeAll(snapshots);
        return snapshots.size();
    }

    private int importBlocks(File file) {
        if (!file.isFile()) return 0;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        int n = 0;
        for (String key : yaml.getKeys(false)) {
            // Keys have the form "world,x,y,z", for example "world,10,64,-3"; a world name
            // containing a comma gives more than four parts and the row is skipped.
            String[] parts = key.split(",");
            UUID instance = parseUuid(yaml.getString(key));
            if (parts.length != 4 || instance == null) continue;
            try {
                // The upsert relies on the blocks primary key (world, x, y, z), so a position
                // already in the table has its instance reassigned instead of causing a
                // duplicate-key error; placed_at is the import time.
                core.database().update("INSERT INTO " + core.database().tBlocks
                                + " (world, x, y, z, instance_id, placed_at) VALUES (?,?,?,?,?,?)"
                                + " ON DUPLICATE KEY UPDATE instance_id = VALUES(instance_id)",
                        parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), instance.toString(), System.currentTimeMillis());
                // Counts a row only after the insert call returns, so rows rejected for
                // non-numeric coordinates are not reported.
                n++;
            } catch (NumberFormatException ignored) {
                // broken row: we do not import it
            }
        }
        return n;
    }

    private int importEnderChests(File dir) {
        if (!dir.isDirectory()) return 0;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) return 0;
        int n = 0;
        for (File file : files) {
            UUID owner = parseUuid(file.getName().substring(0, file.getName().length() - 4));
            if (owner == null) continue;
            String data = YamlConfiguration.loadConfiguration(file).getString("contents");
            if (data == null) continue;
            // The YAML "contents" string is copied verbatim into page 0; on an existing (owner, 0)
            // row only the contents are replaced.
            core.database().update("INSERT INTO " + core.database().tEnderChests
                            + " (owner, page_index, contents) VALUES (?,?,?)"
                            + " ON DUPLICATE KEY UPDATE contents = VALUES(contents)",
                    owner.toString(), 0, data);
            n++;
        }
        return n;
    }

    private void archive(File source) {
        if (!source.exists()) return;
        // Picks the first free name: "instances-importato", then "instances-importato-2", "-3" and
        // so on.
        File target = new File(source.getParentFile(), source.getName() + "-importato");
        int n = 2;
        while (target.exists()) {
            target = new File(source.getParentFile(), source.getName() + "-importato-" + n);
            n++;
        }
        if (!source.renameTo(target)) {
            plugin.getLogger().warning("Could not rename " + source.getName()
                    + ": you can move it by hand, the import is complete all the same.");
        }
    }

    /**
     * Returns null for null or malformed input, so callers can skip a bad entry with a single null
     * check.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
