/*
 * Drives the plug-in through its first start, and through a stop and restart on the same folder,
 * using ServerTest's console lines. The first test checks the files a fresh start writes, the
 * startup summary in the server transcript, and that a command, a menu and a placeholder all
 * reply. The second test builds up state: a placed chest holding fed diamonds, and keys spent on
 * two crate openings, one in a menu and one at a station. It then stops the server and checks that
 * the entities and the database are gone. After restarting, it checks that the keys, the chest
 * count, the station and the stored items came back.
 */
package com.cydanex.crazychest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: the plug-in enabled on a fresh server, then stopped and started again. */
class PluginLifecycleTest extends ServerTest {

    @Test
    void freshServerEnables() throws Exception {
        Path data = folder.resolve("plugins/ShadowCrazyChest");
        for (String file : new String[]{"config.yml", "prices.yml", "chesttypes.yml", "crates.yml", "lang/en.yml",
                "lang/it.yml", "data/crazychest.mv.db"}) {
            // The file name is passed as the message, so a failure names the missing file.
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }
        assertTrue(Files.readString(data.resolve("license.yml")).contains("key: \"\""));
        String log = String.join("\n", server.server().transcript());
        assertTrue(log.contains("ShadowCrazyChest running: 5 chest types, 3 crates, 0 placed chests, storage local H2"), log);

        // Commands, listeners and placeholders answer.
        String out = run("join Steve", "scc", "crate list", "as Steve key", "view Steve",
                "papi Steve %shadowchest_chests_placed%");
        assertTrue(out.contains("/scc stats"), out);
        assertTrue(out.contains("Basic Crate"), out);
        // The menu title is printed, and no unresolved language key (written as [lang:...])
        // appears.
        assertTrue(out.contains("view Steve: \"") && !out.contains("[lang:"), out);
        // The placeholder's reply is the last printed line: Steve has placed no chests yet.
        assertTrue(out.endsWith("\n0\n"), out);
    }

    @Test
    void restartFindsEverythingAsItWas() throws Exception {
        run("join Steve", "op Steve", "scc give Steve sellchest", "place Steve 0 65 2");
        // Five diamonds go in through a hopper, so the restart has stored contents to keep.
        feed(0, 65, 2, "DIAMOND", 5);
        // One crate opening running in its menu, one at a WORLD-style station.
        run("key give Steve basic 1", "as Steve crate open basic", "setblock 5 65 8 CHEST", "tp Steve 5 65 5",
                "look Steve 5 65 8", "as Steve crate setblock magic", "join Alex", "key give Alex magic 1",
                "tp Alex 5 65 5", "look Alex 5 65 8", "use Alex 5 65 8");
        // Both keys were spent on openings still in progress when the server stops below.
        assertTrue(run("key balance Steve", "key balance Alex").contains("Steve has no keys.\n[CrazyChest] Alex has no keys."));
        // Kept so that the old core's database can be checked after the stop.
        CrazyChestCore before = core();

        server.awaitAsync();
        server.stop();
        // No entity outlives the stop, so the chest's displays and the opening's displays were
        // removed.
        assertEquals("no entities\n", run("entities"));
        // The stopped core's database can no longer be used.
        assertThrows(SQLException.class, () -> before.database().connection().close());

        restart();
        String out = run("join Steve", "key balance Steve", "key balance Alex");
        // The interrupted openings were refunded: each player has their key back.
        assertTrue(out.contains("Basic Crate (basic): 1") && out.contains("Magic Crate (magic): 1"), out);
        assertEquals(1, core().chests().placedCount());
        assertTrue(core().crates().crateAt(server.server().world().getBlockAt(5, 65, 8).getLocation()).isPresent());
        // The wait gives the chest's displays time to return before the entities are listed.
        out = run("use Steve 0 65 2", "view Steve", "wait 40", "entities");
        assertTrue(out.contains("Stored: 5"), out);
        assertTrue(out.contains("Text Display \"Sell Chest"), out);
    }
}
