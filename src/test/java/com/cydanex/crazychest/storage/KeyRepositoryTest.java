/*
 * Tests the virtual key store. Twelve concurrent single-key takes against a balance of five must
 * succeed exactly five times and leave zero. A spend with no key must fail without counting an
 * opening. Crate ids given in upper case under a Turkish default locale must still match the
 * lower-case id.
 */
package com.cydanex.crazychest.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/** Virtual keys taken and spent in one statement each, and crate ids stored whatever the server locale. */
class KeyRepositoryTest extends ServerTest {

    @Test
    void concurrentTakesNeverGoBelowZeroAndAFailedSpendCountsNoOpening() throws Exception {
        KeyRepository keys = core().keyRepository();
        UUID owner = UUID.randomUUID();
        assertFalse(keys.take(owner, "basic", 1), "no row yet");
        keys.give(owner, "basic", 5);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Callable<Boolean>> takes = new ArrayList<>();
        // Each take uses BASIC while the keys were given as basic, so this also checks that ids
        // match regardless of case.
        for (int i = 0; i < 12; i++) takes.add(() -> keys.take(owner, "BASIC", 1));
        int taken = 0;
        // invokeAll returns only when every task is done, so each get() here returns without
        // waiting.
        for (Future<Boolean> take : pool.invokeAll(takes)) taken += take.get() ? 1 : 0;
        pool.shutdown();
        // Five successes out of twelve tries: the other seven are refused rather than pushing the
        // balance below zero.
        assertEquals(5, taken);
        assertEquals(0, keys.amount(owner, "basic"));

        assertFalse(keys.spend(owner, "basic"));
        assertEquals(0, keys.opened(owner, "basic"));
        keys.give(owner, "basic", 1);
        assertTrue(keys.spend(owner, "basic"));
        assertEquals(1, keys.opened(owner, "basic"));
    }

    @Test
    void crateIdsAreLowerCasedTheSameWayUnderATurkishLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            run("join Steve", "key set Steve BASIC 3");
            assertEquals(3, core().crates().virtualKeys(player("Steve").getUniqueId(), "basic"));
            assertTrue(run("key balance Steve").contains("Basic Crate (basic): 3"));
        } finally {
            // The default locale is put back so later tests in the same JVM run under the usual
            // one.
            Locale.setDefault(before);
        }
    }
}
