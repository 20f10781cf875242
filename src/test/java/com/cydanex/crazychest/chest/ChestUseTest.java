/*
 * Tests using a placed chest. A right-click opens the mode's menu, and a sneaking right-click
 * opens the raw container. A booster item is turned away, and a vanilla hopper feeds the chest
 * through the type's blacklist. Results are read from the console output, the player's open view
 * and the chest's container.
 */
package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.item.BoosterItem;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 30, 31 and 32: opening a chest, a booster on it, and a vanilla hopper feeding it. */
class ChestUseTest extends ServerTest {

    /**
     * The upper inventory of the player's open view, which assertSame compares with the chest's
     * own container object.
     */
    private Inventory top(String name) {
        return player(name).getOpenInventory().getTopInventory();
    }

    @Test
    void rightClickOpensTheMenuOfTheChestsModeAndOnlyForItsOwner() {
        run("join Steve", "join Alex", "scc give Steve sellchest", "scc give Steve hopperchest", "place Steve 0 65 0",
                "slot Steve 1", "place Steve 4 65 0");
        // A plain right-click shows the sell menu, titled with the owner's name.
        String out = run("use Steve 0 65 0", "view Steve", "close Steve");
        assertTrue(out.contains("view Steve: \"Sell Chest - Steve\""), out);
        assertTrue(out.contains("GOLD_INGOT x1 \"Sell now\""), out);
        // Sneaking opens the chest's storage inventory itself rather than a menu.
        run("use Steve 0 65 0 sneak");
        assertSame(chestAt(0, 65, 0).getContainer(0), top("Steve"));

        out = run("close Steve", "use Steve 4 65 0", "view Steve", "close Steve");
        assertTrue(out.contains("view Steve: \"Hopper (level 0) 1/3\""), out);
        run("use Steve 4 65 0 sneak");
        assertSame(chestAt(4, 65, 0).getContainer(0), top("Steve"));

        assertTrue(run("use Alex 0 65 0").contains("[Alex] [CrazyChest] This chest is not yours."));
        // CRAFTING is the view type when no inventory is open, so Alex was shown nothing.
        assertEquals(InventoryType.CRAFTING, player("Alex").getOpenInventory().getType());
    }

    @Test
    void aBoosterIsRefusedByTheFreeEdition() {
        run("join Steve", "op Steve", "scc give Steve sellchest", "place Steve 0 65 0");
        assertTrue(run("as Steve scc givebooster Steve 2 1h").contains("[Steve] [CrazyChest] Only in the full edition: boosters"));
        // The item a full edition would hand out, used on the chest.
        player("Steve").getInventory().setItemInMainHand(BoosterItem.create(core().lang(), player("Steve"), 2.0, 3600, 1));
        String out = run("use Steve 0 65 0");
        assertTrue(out.contains("[Steve] [CrazyChest] Only in the full edition: boosters"), out);
        // The nether star stays in hand, so the refusal did not use up the booster.
        assertEquals(Material.NETHER_STAR, player("Steve").getInventory().getItemInMainHand().getType());
        // The chest gains no booster and opens no menu.
        assertFalse(chestAt(0, 65, 0).hasActiveBooster());
        assertEquals(InventoryType.CRAFTING, player("Steve").getOpenInventory().getType());
    }

    @Test
    void aVanillaHopperFeedsTheChestThroughItsFilters() throws Exception {
        // The sell chest type gets STONE on its blacklist and instant-sell switched on.
        edit("chesttypes.yml", "    boosters: true\n", "    boosters: true\n    blacklist: [STONE]\n",
                "instant-sell: false", "instant-sell: true");
        run("scc reload", "join Steve", "scc give Steve sellchest", "place Steve 0 65 0", "setblock 0 66 0 HOPPER",
                "drop 0 67 0 WHEAT 20", "drop 0 67 0 STONE 5", "hopper 0 66 0", "hopper 0 66 0 0 65 0");
        // One tick lets the hopper's transfer reach the chest.
        server.tick(1);
        // Stored, not sold: instant selling belongs to the full edition.
        Inventory chest = chestAt(0, 65, 0).getContainer(0);
        assertEquals(new ItemStack(Material.WHEAT, 20), chest.getItem(0));
        assertTrue(run("money Steve").contains("Steve: $0.00"));

        // A second transfer offers the stone, which the blacklist turns away.
        run("hopper 0 66 0 0 65 0");
        server.tick(1);
        assertFalse(chest.contains(Material.STONE));
        // The stone stays in the hopper as its one remaining stack.
        assertTrue(run("block 0 66 0").contains("1 stacks inside"));
    }
}
