/*
 * Drives the config.yml handling through a test server: the file on disk is edited, the plugin is
 * restarted or reloaded, and the file and settings are read back. The first test checks that a
 * missing key is added back, a renamed key keeps its old value, a changed value survives, and
 * PORTING.txt reports each step. The second checks how interval strings are turned into seconds.
 */
package com.cydanex.crazychest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 5 (an older config.yml ported on start) and the durations the settings are read as. */
class ConfigManagerTest extends ServerTest {

    @Test
    void oldConfigIsPortedOnRestart() throws Exception {
        // edit takes find and replace pairs: this drops flush-interval, brings back the older name
        // shadow-basics with the value false, and sets a custom prefix.
        edit("config.yml", "  flush-interval: 30s\n", "", "  shadow-essentials: true\n", "  shadow-basics: false\n",
                "prefix: \"\"", "prefix: \"&c[Mine]\"");
        restart();
        Path data = folder.resolve("plugins/ShadowCrazyChest");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals("30s", config.getString("storage.flush-interval"));
        // Passing true as the lookup default means a false result can only come from the ported
        // value.
        assertFalse(config.getBoolean("integrations.shadow-essentials", true));
        assertFalse(config.contains("integrations.shadow-basics"));
        assertEquals("&c[Mine]", config.getString("prefix"));
        String report = Files.readString(data.resolve("PORTING.txt"));
        assertTrue(report.contains("config.yml: added storage.flush-interval"), report);
        assertTrue(report.contains("config.yml: renamed integrations.shadow-basics to integrations.shadow-essentials"), report);
        assertTrue(report.contains("config.yml: backup of the earlier file in backups/"), report);
    }

    @Test
    void intervalsAreReadAsDurations() throws Exception {
        // 2m should read as 120 seconds, and 0s should be raised to the one-second floor.
        edit("config.yml", "flush-interval: 30s", "flush-interval: 2m", "update-interval: 2s", "update-interval: 0s");
        run("scc reload");
        assertEquals(120, core().config().getAutosaveIntervalSeconds());
        // Never below one second.
        assertEquals(1, core().config().getHologramUpdateSeconds());
        // Neither new value can be parsed, and the asserts below expect 30 and 2 seconds, the same
        // as the file's original 30s and 2s.
        edit("config.yml", "flush-interval: 2m", "flush-interval: soon", "update-interval: 0s", "update-interval: 5x");
        run("scc reload");
        assertEquals(30, core().config().getAutosaveIntervalSeconds());
        assertEquals(2, core().config().getHologramUpdateSeconds());
    }
}
