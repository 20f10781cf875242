/*
 * Drives the admin /scc commands through the scripted test server and checks both the printed
 * output and the copy of a chest held in the database. One test compares what the console sees on
 * the status and type screens with the refusal a player without rights gets. The other toggles a
 * chest's hologram in memory and reads the stored copy back, to tell an explicit save apart from
 * the timed flush that a reload reconfigures.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;

import org.junit.jupiter.api.Test;

/** Jobs 14 and 16: the status screen, the type list, saving and reloading. */
class AdminCommandTest extends ServerTest {

    @Test
    void statusAndTypesForAdminsOnly() {
        String out = run("scc status", "scc types");
        assertTrue(out.contains("Edition: Free"), out);
        assertTrue(out.contains("Storage: local file (H2)"), out);
        assertTrue(out.contains("Chests: 0 placed, 0 stored, 5 types, 3 crates"), out);
        assertTrue(out.contains("hopperchest - HOPPER\n  Perks: autosmelt(on) 10000 money, compact(on) 15000 money\n"
                + "  Filter columns by level: 7 -> 14 -> 21 (cap 21)\n  Levels: 2"), out);
        out = run("join Steve", "as Steve scc status", "as Steve scc types");
        assertTrue(out.endsWith("[Steve] [CrazyChest] You do not have permission to do that.\n"
                + "[Steve] [CrazyChest] You do not have permission to do that.\n"), out);
    }

    @Test
    void saveWritesAtOnceAndReloadAppliesTheAutosaveInterval() throws Exception {
        run("join Steve", "op Steve", "scc give Steve sellchest", "place Steve 0 65 2", "use Steve 0 65 2");
        ChestInstance chest = chestAt(0, 65, 2);
        // Lets the give's background write finish, so the chest has a stored row before the test
        // reads it.
        server.awaitAsync();
        // The hologram toggle changes the chest in memory only.
        run("click Steve 38", "wait 1");
        // The stored copy still shows the hologram on, because the click changed only the chest in
        // memory.
        assertTrue(stored(chest).isHologram());
        assertTrue(run("scc save").contains("[CrazyChest] Saved 1 chests."));
        server.awaitAsync();
        // The save has now written the toggled-off value, so the stored copy follows the chest in
        // memory.
        assertFalse(stored(chest).isHologram());

        // With the flush interval cut to one second, a later in-memory change should reach storage
        // without an explicit save.
        edit("config.yml", "flush-interval: 30s", "flush-interval: 1s");
        assertTrue(run("click Steve 38", "wait 1", "scc reload").contains("[CrazyChest] Configuration reloaded."));
        // Straight after the reload the second toggle is still only in memory; the stored copy
        // keeps the value that the save wrote.
        assertFalse(stored(chest).isHologram());
        run("wait 20");
        server.awaitAsync();
        assertTrue(stored(chest).isHologram());
    }

    /** The chest as the database holds it. */
    private ChestInstance stored(ChestInstance chest) {
        // Loads a fresh object by instance id, using the type that getTypeOrDefault(null) returns,
        // so the fields read are the ones storage holds rather than the live chest's.
        return core().chestRepository().load(chest.getInstanceId(), core().chestTypes().getTypeOrDefault(null));
    }
}
