/*
 * Checks SellEngine in two steps. The first covers how unitPrice combines a type's own prices,
 * prices.yml, the chest's level and whether the owner is online. The second covers what one
 * sellContainers pass sells, keeps, voids or leaves under rules, filters and a per-pass cap, and
 * also checks that items a pass voids stay gone after a save and a restart.
 */
package com.cydanex.crazychest.sell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.Disposition;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Prices, multipliers and what a sell pass leaves in a sell chest. */
class SellEngineTest extends ServerTest {

    @Test
    void pricesTakeTheTypesOwnPriceAndTheLevelAndOfflineMultipliers() throws Exception {
        // Adds a material-prices entry to the type by appending it after the boosters line.
        edit("chesttypes.yml", "    boosters: true\n", "    boosters: true\n    material-prices: {WHEAT: 3.0}\n");
        run("scc reload", "join Steve", "scc give Steve sellchest", "place Steve 0 65 2");
        ChestInstance chest = chestAt(0, 65, 2);
        SellEngine sell = core().sell();
        assertEquals(3.0, sell.unitPrice(chest, Material.WHEAT), 1e-9, "the type's price wins over prices.yml");
        assertEquals(100.0, sell.unitPrice(chest, Material.DIAMOND), 1e-9, "prices.yml");
        assertEquals(0.0, sell.unitPrice(chest, Material.DIRT), 1e-9, "no price anywhere");

        chest.setLevel(2);
        // 3.0 × 1.25 = 3.75.
        assertEquals(3.75, sell.unitPrice(chest, Material.WHEAT), 1e-9, "level 2 sells at 1.25x");
        run("perm Steve shadowcrazychest.multiplier.vip");
        assertEquals(3.75, sell.unitPrice(chest, Material.WHEAT), 1e-9, "Free: no permission multipliers");
        run("quit Steve");
        // 3.75 × 0.5 = 1.875 once the owner is offline.
        assertEquals(1.875, sell.unitPrice(chest, Material.WHEAT), 1e-9, "owner offline: offline-multiplier 0.5");
    }

    @Test
    void aPassSellsWhatRulesAndFiltersAllowAndItsVoidsStayVoid() throws Exception {
        // Caps a pass at 16 items.
        edit("chesttypes.yml", "max-items-per-cycle: 0", "max-items-per-cycle: 16");
        run("scc reload", "join Steve", "scc give Steve sellchest", "place Steve 0 65 2");
        ChestInstance chest = chestAt(0, 65, 2);
        chest.getRules().set(Material.DIAMOND, Disposition.KEEP);
        chest.getRules().set(Material.COBBLESTONE, Disposition.VOID);
        chest.getRules().set(Material.DIRT, Disposition.SELL);
        chest.getFilters().toggleBlacklist(Material.IRON_INGOT);
        Inventory box = chest.getContainer(0);
        // Seven stacks of ten, one per slot, with wheat in slots 0, 5 and 6.
        Material[] stacks = {Material.WHEAT, Material.DIAMOND, Material.COBBLESTONE, Material.DIRT,
                Material.IRON_INGOT, Material.WHEAT, Material.WHEAT};
        for (int slot = 0; slot < stacks.length; slot++) {
            box.setItem(slot, new ItemStack(stacks[slot], 10));
        }
        // Wheat stacks sell until the 16 cap is crossed: the second is sold whole, the third is left.
        SellEngine.SellResult result = core().sell().sellContainers(chest);
        // 10 + 10 wheat sold at $2.00 each gives 20 items and $40.00; diamonds are KEEP, dirt is
        // SELL but has no price, and iron is blacklisted.
        assertEquals(20, result.amount());
        assertEquals(40.0, result.earned(), 1e-9);
        assertTrue(run("money Steve").contains("$40.00"));
        assertFalse(box.contains(Material.COBBLESTONE), "VOID");
        assertTrue(box.contains(Material.DIAMOND) && box.contains(Material.DIRT) && box.contains(Material.IRON_INGOT)
                && box.contains(Material.WHEAT), "KEEP, SELL without a price, refused by the filter, over the cap");

        run("scc save");
        server.awaitAsync();
        chest.setVoidUnsellable(true);
        chest.getRules().set(Material.WHEAT, Disposition.KEEP);
        // With wheat now KEEP nothing is sold, so the result is empty, yet voiding unsellable
        // items still removes the blacklisted iron.
        assertTrue(core().sell().sellContainers(chest).isEmpty());
        assertFalse(box.contains(Material.IRON_INGOT), "refused by the filter: voided");
        // Dirt ruled SELL is not voided even though it has no price.
        assertTrue(box.contains(Material.DIAMOND) && box.contains(Material.DIRT) && box.contains(Material.WHEAT),
                "a priced KEEP and an unpriced SELL stay");
        restart();
        // The restart reloads from storage, which shows that the removal was kept.
        assertFalse(chestAt(0, 65, 2).getContainer(0).contains(Material.IRON_INGOT), "the void was saved");
    }
}
