/*
 * Checks that a collecting sell chest takes in drops from broken blocks, mob drops and, when
 * enabled, items lying on the ground. It applies the chest's keep and void rules and collects only
 * within its radius of chunks. Each test edits chesttypes.yml, reloads, places a chest at 0 65 0,
 * then reads the chest's first container and counts the items left in the world.
 */
package com.cydanex.crazychest.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.Disposition;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 33: a collecting SELL chest takes in the drops around it, by its rules and radius. */
class CollectorListenerTest extends ServerTest {

    /**
     * Counts item entities in the world; zero means every drop was taken in.
     */
    private long groundItems() {
        return Bukkit.getWorld("world").getEntities().stream().filter(entity -> entity instanceof Item).count();
    }

    private Inventory box() {
        return chestAt(0, 65, 0).getContainer(0);
    }

    @Test
    void aSellChestTakesInBlockMobAndGroundDrops() throws Exception {
        edit("chesttypes.yml", "collect-ground-items: false", "collect-ground-items: true");
        run("scc reload", "join Steve", "scc give Steve sellchest", "place Steve 0 65 0");
        String out = run("break Steve 3 64 3", "kill 5 65 5 ROTTEN_FLESH 3 by Steve", "drop 6 65 6 BONE 4");
        // "0 drops" means the block's drop went straight into the chest instead of to the ground.
        assertTrue(out.contains("Steve broke GRASS_BLOCK at 3 64 3 (0 drops)"), out);
        // Both real time and server ticks are advanced before the bone on the ground is expected
        // in the chest.
        Thread.sleep(600);
        server.tick(10);
        // The grass block yields dirt, which comes first; flesh and bone fill the next slots in
        // the order they arrived.
        assertEquals(new ItemStack(Material.DIRT), box().getItem(0));
        assertEquals(new ItemStack(Material.ROTTEN_FLESH, 3), box().getItem(1));
        assertEquals(new ItemStack(Material.BONE, 4), box().getItem(2));
        assertEquals(0, groundItems());
    }

    @Test
    void theChestsRulesKeepOrVoidAndInstantSellingIsRefused() throws Exception {
        edit("chesttypes.yml", "instant-sell: false", "instant-sell: true");
        run("scc reload", "join Steve", "scc give Steve sellchest", "place Steve 0 65 0");
        ChestInstance chest = chestAt(0, 65, 0);
        chest.getRules().set(Material.DIRT, Disposition.VOID);
        chest.setVoidUnsellable(true);
        run("break Steve 3 64 3", "kill 5 65 5 STICK 2", "kill 5 65 5 ROTTEN_FLESH 3");
        // Dirt (ruled void) and sticks (no price) are gone; priced flesh is kept, not sold on Free.
        assertEquals(new ItemStack(Material.ROTTEN_FLESH, 3), box().getItem(0));
        // Filled slots are counted as the content length minus the nulls; one means only the flesh
        // was kept.
        assertEquals(1, box().getContents().length - java.util.Collections.frequency(
                java.util.Arrays.asList(box().getContents()), null));
        assertEquals(0, groundItems());
        // Instant selling is on in the config, yet nothing is paid.
        assertTrue(run("money Steve").contains("Steve: $0.00"));
    }

    @Test
    void onlyChunksInTheRadiusOfAnActiveCollectorAreSwept() throws Exception {
        run("join Steve", "scc give Steve sellchest", "place Steve 0 65 0", "drop 2 65 2 BONE 1");
        String out = run("break Steve 17 64 0");
        // With the default radius of 0, only the chest's own chunk collects; x 17 lies in chunk 1
        // (17 / 16 = 1), so the drop stays.
        assertTrue(out.contains("(1 drops)"), out);

        edit("chesttypes.yml", "collect-radius-chunks: 0", "collect-radius-chunks: 1",
                "collect-mob-drops: true", "collect-mob-drops: false");
        run("scc reload");
        // Radius 1 reaches chunk 1, so this drop is taken in, while x 33 lies in chunk 2 and stays
        // out.
        assertTrue(run("break Steve 17 64 1").contains("(0 drops)"));
        assertTrue(run("break Steve 33 64 0").contains("(1 drops)"));
        // Mob drops are now off, so the kill leaves its drop on the ground.
        assertTrue(run("kill 5 65 5 ROTTEN_FLESH 3").contains("(1 drops)"));
        chestAt(0, 65, 0).setCollectChunk(false);
        // With setCollectChunk off, even a break in chunk 0 drops as usual.
        assertTrue(run("break Steve 3 64 3").contains("(1 drops)"));

        // Ground items are not collected by default.
        Thread.sleep(600);
        server.tick(10);
        assertEquals(new ItemStack(Material.DIRT), box().getItem(0));
        // Only the dirt from 17 64 1 was collected; the bone at 2 65 2 stayed on the ground.
        assertEquals(null, box().getItem(1));
    }
}
