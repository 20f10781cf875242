package com.cydanex.crazychest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPorterTest {

    private static final String SHIPPED = "prefix: '&7[New]'\n"
            + "integrations:\n  shadow-essentials: true\n"
            + "hologram:\n  enabled: true\n  height: 1.5\n";

    @TempDir
    File folder;

    private final List<String> log = new ArrayList<>();

    private ConfigPorter porter() {
        return new ConfigPorter(folder, "Plugin", "2.0",
                Map.of("integrations.shadow-basics", "integrations.shadow-essentials"),
                Map.of("hologram.height", "the height moved"), Set.of(), log::add);
    }

    @Test
    void addsRenamesAndKeepsUserValues() throws Exception {
        File file = new File(folder, "config.yml");
        Files.writeString(file.toPath(), "prefix: '&c[Mine]'\nintegrations:\n  shadow-basics: false\nhologram:\n  enabled: false\n");
        ConfigPorter porter = porter();
        assertTrue(ConfigPorter.history(name -> null, "config.yml").isEmpty());
        porter.port("config.yml", SHIPPED, ConfigPorter.history(name -> null, "config.yml"));
        porter.writeReport();

        YamlConfiguration ported = YamlConfiguration.loadConfiguration(file);
        assertEquals("&c[Mine]", ported.getString("prefix"));
        assertFalse(ported.getBoolean("hologram.enabled"));
        assertEquals(1.5, ported.getDouble("hologram.height"));
        assertFalse(ported.getBoolean("integrations.shadow-essentials", true));
        assertFalse(ported.contains("integrations.shadow-basics"));
        assertTrue(new File(folder, "PORTING.txt").isFile());
        assertTrue(log.stream().anyMatch(line -> line.contains("the height moved")));
        // The backup holds the file as it was.
        File[] backups = new File(folder, "backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(Files.readString(new File(backups[0], "config.yml").toPath()).contains("shadow-basics"));

        // A second start finds nothing left to do.
        log.clear();
        porter().port("config.yml", SHIPPED, List.of());
        assertTrue(log.isEmpty());
    }

    @Test
    void historyUpdatesOnlyUntouchedDefaults() throws Exception {
        String old = "prefix: '&7[Old]'\nhologram:\n  enabled: true\n  height: 1.0\nlicense:\n  public-ip-url: x\n";
        File file = new File(folder, "config.yml");
        Files.writeString(file.toPath(), "prefix: '&7[Old]'\nhologram:\n  enabled: true\n  height: 2.0\nlicense:\n  public-ip-url: x\n");
        Map<String, String> jar = Map.of("history/versions.txt", "1.0\n", "history/1.0/config.yml", old);
        porter().port("config.yml", SHIPPED, ConfigPorter.history(jar::get, "config.yml"));

        YamlConfiguration ported = YamlConfiguration.loadConfiguration(file);
        assertEquals("&7[New]", ported.getString("prefix"));
        assertEquals(2.0, ported.getDouble("hologram.height"));
        assertFalse(ported.contains("license.public-ip-url"));
    }
}
