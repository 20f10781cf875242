/*
 * Exercises key spending on crates. consumeKey takes key items from the inventory before virtual
 * keys and records each opening in the key repository. A second opening attempt within 400 ms is
 * dropped. Openings refused at a busy station, left mid-spin, or with nothing the player may win
 * hand back one virtual key. The tests sleep 400 ms between openings so that the guard does not
 * swallow the next one.
 */
package com.cydanex.crazychest.crate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Which key an opening spends, the 400 ms double-open guard, and the refunds of openings that fail or stop. */
class CrateKeySpendTest extends ServerTest {

    /**
     * Reads, through the crate manager, the virtual key balance a player holds for a crate.
     */
    private int keys(UUID player, String crate) {
        return core().crates().virtualKeys(player, crate);
    }

    @Test
    void keyItemsGoFirstFromTheLowestSlotThenVirtualKeysEachCountingAnOpening() {
        run("join Steve", "key give Steve basic 1");
        Player steve = player("Steve");
        Crate basic = core().crates().getCrate("basic").orElseThrow();
        // Two stacks in slots 7 and 3, plus the one virtual key, make four keys in all.
        steve.getInventory().setItem(7, CrateKeyItem.create(basic, 1));
        steve.getInventory().setItem(3, CrateKeyItem.create(basic, 2));

        // The first spend takes from slot 3, the lower slot, leaving one of its two keys.
        assertTrue(core().crates().consumeKey(steve, "basic"));
        assertEquals(1, steve.getInventory().getItem(3).getAmount());
        assertTrue(core().crates().consumeKey(steve, "basic"));
        assertNull(steve.getInventory().getItem(3));
        // Crate names match regardless of case.
        assertTrue(core().crates().consumeKey(steve, "BASIC"));
        assertNull(steve.getInventory().getItem(7));
        // Both item stacks are used up (2 + 1 spent), and the virtual key is still there.
        assertEquals(1, keys(steve.getUniqueId(), "basic"));
        assertTrue(core().crates().consumeKey(steve, "basic"));
        // With all four keys spent, the fifth call fails.
        assertFalse(core().crates().consumeKey(steve, "basic"));
        // Opening counts are written off the main thread, so the test waits before reading the
        // total of 4.
        server.awaitAsync();
        assertEquals(4, core().keyRepository().opened(steve.getUniqueId(), "basic"));
    }

    @Test
    void aSecondOpeningWithin400MillisecondsIsIgnored() throws Exception {
        run("join Steve");
        // Even a refused attempt starts the 400 ms guard, so the open right after it is ignored
        // and the new key stays unspent.
        assertTrue(run("as Steve crate open basic").contains("You have no key for Basic Crate."));
        String quick = run("key give Steve basic 1", "as Steve crate open basic", "view Steve");
        assertFalse(quick.contains("Opening Basic Crate"), quick);
        assertEquals(1, keys(player("Steve").getUniqueId(), "basic"));
        // Once the guard has passed, the same open goes through and spends the key.
        Thread.sleep(400);
        assertTrue(run("as Steve crate open basic", "view Steve").contains("view Steve: \"Opening Basic Crate\""));
        assertEquals(0, keys(player("Steve").getUniqueId(), "basic"));
    }

    @Test
    void openingsThatStopOrCannotStartGiveOneVirtualKeyBack() throws Exception {
        // Both players get one magic key, and a chest is placed at 3 65 3 to become the station.
        run("join Steve", "join Alex", "key give Alex magic 1", "key give Steve magic 1", "setblock 3 65 3 CHEST");
        UUID steve = player("Steve").getUniqueId();
        UUID alex = player("Alex").getUniqueId();
        Location station = new Location(server.server().world(), 3, 65, 3);
        core().crates().registerBlock(station, "magic");
        // Magic opens in WORLD style, so the first player's opening shows an Item Display spinning
        // above the station.
        assertTrue(run("use Alex 3 65 3", "entities").contains("Item Display"));
        // The second player is refused while the station is busy and keeps the key.
        assertTrue(run("use Steve 3 65 3").contains("[Steve] [CrazyChest] Magic Crate is being opened by someone else."));
        assertEquals(1, keys(steve, "magic"), "refused at a busy station");
        // The opener quits during the spin, and after the wait their key is back.
        run("quit Alex", "wait 2");
        assertEquals(1, keys(alex, "magic"), "the opener left mid-spin");

        // A crate whose only reward the player may not win rolls nothing.
        crates("""
                crates:
                  hidden:
                    rewards: [{permission: nobody.has.this, items: [DIAMOND]}]
                  spot:
                    open-style: WORLD
                    rewards: [{permission: nobody.has.this, items: [DIAMOND]}]
                """);
        core().crates().registerBlock(station, "spot");
        run("key give Steve spot 1");
        // The hidden key is given as an item, to check that a spent item is refunded too.
        player("Steve").getInventory().addItem(CrateKeyItem.create(core().crates().getCrate("hidden").orElseThrow(), 1));
        // Lets the 400 ms guard from the earlier station use pass.
        Thread.sleep(400);
        assertTrue(run("as Steve crate open hidden").contains("[Steve] [CrazyChest] hidden has no rewards."));
        assertEquals(0, core().crates().physicalKeys(player("Steve"), "hidden"));
        assertEquals(1, keys(steve, "hidden"), "the key item comes back as a virtual key");
        Thread.sleep(400);
        // The WORLD-style spot crate fails the same way when used at its station, and its virtual
        // key is returned.
        assertTrue(run("use Steve 3 65 3").contains("spot has no rewards."));
        assertEquals(1, keys(steve, "spot"));
    }
}
