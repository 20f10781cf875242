/*
 * Tests how the plugin picks its storage at start and how it recovers the local database. The
 * first test turns MySQL on and forbids fallback. It expects the Free edition to log a refusal and
 * run on the local H2 file. The second test puts an unreadable local file in place twice. It
 * expects each bad file to be moved aside under a fresh name, and a new empty database to take its
 * place.
 */
package com.cydanex.crazychest.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 3 (the storage choice) and the local database's recovery. */
class DatabaseChoiceTest extends ServerTest {

    @Test
    void mysqlIsRefusedByTheFreeEdition() throws Exception {
        // Even with no fallback allowed the Free edition never tries MySQL: it starts on the local file.
        edit("config.yml", "    enabled: false\n    host", "    enabled: true\n    host",
                "fallback-to-local: true", "fallback-to-local: false");
        restart();
        // The transcript lines are joined so that one contains() call searches them all, and the
        // assertion prints the whole log if it fails.
        String log = String.join("\n", server.server().transcript());
        assertTrue(log.contains("Storage: MySQL asked for but only available in the full version; using the local database."), log);
        assertTrue(core().database().usingLocalFile());
        assertTrue(run("scc status").contains("Storage: local file (H2)"));
    }

    @Test
    void unreadableLocalFileIsSetAside() throws Exception {
        edit("config.yml", "connection-timeout-ms: 10000", "connection-timeout-ms: 500");
        Path data = folder.resolve("plugins/ShadowCrazyChest/data");
        // There are two rounds. The first bad file becomes crazychest.unreadable.mv.db. The second
        // finds that name taken and becomes the -2 name, so an earlier copy is never overwritten.
        for (String aside : new String[]{"crazychest.unreadable.mv.db", "crazychest.unreadable-2.mv.db"}) {
            server.stop();
            Files.writeString(data.resolve("crazychest.mv.db"), "not a database");
            restart();
            assertEquals("not a database", Files.readString(data.resolve(aside)));
            // A new database took its place.
            assertTrue(run("join Steve", "scc give Steve sellchest", "scc save").contains("Saved 1 chests."));
            // The count is read only after awaitAsync, so any asynchronous part of the save has
            // finished.
            server.awaitAsync();
            // Each round expects exactly one chest, since the fresh database started empty.
            assertEquals(1, core().chestRepository().countInstances());
        }
    }
}
