/*
 * Checks the periodic chest tick. A hopper chest pulls in items dropped beside it and pushes them
 * into a linked chest, a chest is worked only once its level's interval has passed, and
 * auto-selling is refused. The second test moves lastSellMillis back to place a chest just before
 * or just after its interval, then runs 20 ticks and checks what moved or whether the stamp was
 * renewed.
 */
package com.cydanex.crazychest.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 34: the chest tick, a HOPPER chest's pull and push and a SELL chest's (refused) auto-sell. */
class ChestTickTaskTest extends ServerTest {

    @Test
    void aHopperChestPullsAndPushesOnItsTickWhileTheSellChestIsNotAutoSold() throws Exception {
        // edit takes old and new text in pairs, so both the 15 s and the 5 s intervals drop to 1 s
        // and one second of waiting is enough.
        edit("chesttypes.yml", "interval: 15s", "interval: 1s", "interval: 5s", "interval: 1s");
        run("scc reload", "join Steve", "scc give Steve sellchest", "scc give Steve hopperchest", "place Steve 0 65 0",
                "slot Steve 1", "place Steve 4 65 0", "setblock 8 65 0 CHEST", "use Steve 4 65 0", "click Steve 46",
                "use Steve 8 65 0", "setblock 0 66 0 HOPPER", "drop 0 67 0 WHEAT 20", "hopper 0 66 0",
                "hopper 0 66 0 0 65 0", "drop 5 65 1 COBBLESTONE 10", "drop 9 65 1 DIRT 10");
        // Real time has to pass the 1 s interval, because turns are measured against the system
        // clock.
        Thread.sleep(1100);
        String out = run("wait 20", "block 8 65 0", "entities");
        // The cobblestone dropped beside the hopper chest ended up in the chest at 8 65 0 it was
        // linked to, while the dirt beside that plain chest stayed on the ground.
        assertEquals(new ItemStack(Material.COBBLESTONE, 10),
                core().hoppers().inventoryAt(new Location(Bukkit.getWorld("world"), 8, 65, 0)).getItem(0));
        assertTrue(out.contains("Item DIRT x10 at 9.5 65.5 1.5"), out);
        // Auto-selling is the full edition's: the wheat waits to be sold by hand.
        assertEquals(new ItemStack(Material.WHEAT, 20), chestAt(0, 65, 0).getContainer(0).getItem(0));
        assertTrue(out.contains("| Manual selling |"), out);
        assertTrue(run("money Steve").contains("Steve: $0.00"));
    }

    @Test
    void aChestIsWorkedOnlyOnceItsLevelsIntervalHasPassedAndWhileItsTypeIsLicensed() throws Exception {
        run("join Steve", "scc give Steve hopperchest", "scc give Steve sellchest", "place Steve 4 65 0",
                "slot Steve 1", "place Steve 0 65 0", "drop 5 65 1 COBBLESTONE 10");
        ChestInstance hopper = chestAt(4, 65, 0);
        hopper.setLastSellMillis(System.currentTimeMillis() - 4000);
        // 4 s ago is short of the hopper's 5 s interval, so nothing is pulled.
        server.tick(20);
        assertNull(hopper.getContainer(0).getItem(0));
        hopper.setLastSellMillis(System.currentTimeMillis() - 5000);
        server.tick(20);
        assertEquals(new ItemStack(Material.COBBLESTONE, 10), hopper.getContainer(0).getItem(0));
        // A worked turn renews the stamp to about now.
        assertTrue(System.currentTimeMillis() - hopper.getLastSellMillis() < 2000);

        // Level 3 sells every 9 s (15 s x 0.6): the tick stamps its turn, though Free sells nothing.
        ChestInstance sell = chestAt(0, 65, 0);
        sell.setLevel(3);
        long notYet = System.currentTimeMillis() - 8000;
        sell.setLastSellMillis(notYet);
        server.tick(20);
        // 8 s is short of 9 s, so the stamp is left as it was.
        assertEquals(notYet, sell.getLastSellMillis());
        sell.setLastSellMillis(System.currentTimeMillis() - 9000);
        server.tick(20);
        assertTrue(System.currentTimeMillis() - sell.getLastSellMillis() < 2000);

        // A type pushed out of the licence's first two is no longer ticked.
        edit("chesttypes.yml", "types:\n", "types:\n  bin:\n    storage-mode: UNIT\n");
        run("scc reload", "drop 5 65 1 DIRT 3");
        // A minute is past any interval here, so only the licence check can keep the hopper idle.
        hopper.setLastSellMillis(System.currentTimeMillis() - 60000);
        server.tick(20);
        assertNull(hopper.getContainer(0).getItem(1));
    }
}
