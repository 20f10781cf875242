/*
 * Walks a sell chest's settings pages with scripted clicks. It turns on deleting unsellable items,
 * adds and removes wheat on the whitelist, blacklists dirt, sets diamonds to Keep, and reads the
 * sales log after a sell. The restart at the end checks that each of these choices was saved with
 * the chest.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.Disposition;

import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Job 42: sell settings, the whitelist and blacklist, the rules and the sales log of a sell chest. */
class SellSettingsMenuTest extends ServerTest {

    @Test
    void editsFiltersRulesAndShowsTheSales() throws Exception {
        run("join Steve", "scc give Steve sellchest", "place Steve 0 65 2", "give Steve WHEAT 10",
                "give Steve DIRT 3", "give Steve DIAMOND 2", "use Steve 0 65 2", "click Steve 24", "wait 1");
        assertTrue(run("click Steve 12").contains("Unsellable items are now deleted."));

        run("click Steve 20", "wait 1", "click Steve 81");
        // Clicking 49 after the click on 81 adds wheat; clicking its icon at 10 removes it again.
        assertTrue(run("click Steve 49").contains("Added Wheat to the whitelist."));
        String list = run("view Steve");
        assertTrue(list.contains("10: WHEAT x1 \"Wheat\"") && list.contains("Price: $2.00"), list);
        assertTrue(run("click Steve 10").contains("Removed Wheat from the whitelist."));
        // Wheat is added back here, which is why the whitelist holds it after the restart.
        run("click Steve 49", "click Steve 46", "wait 1", "click Steve 24", "wait 1", "click Steve 82");
        assertTrue(run("click Steve 49").contains("Added Dirt to the blacklist."));

        run("click Steve 46", "wait 1", "click Steve 21", "wait 1", "click Steve 83", "click Steve 49");
        // The diamond rule reads Keep only after the second click on 49.
        assertTrue(run("click Steve 49").contains("Diamond: Keep"));
        assertTrue(run("view Steve").contains("10: DIAMOND x1 \"Diamond\""));

        // Ten wheat at $2.00 each make the $20.00 that the sales log must show.
        feed(0, 65, 2, "WHEAT", 10);
        run("click Steve 46", "wait 1", "click Steve 27", "wait 1", "click Steve 31");
        // Async work is awaited so that the sale is done before the log page is opened.
        server.awaitAsync();
        run("click Steve 24", "wait 1", "click Steve 23", "wait 1");
        String sales = run("view Steve");
        assertTrue(sales.contains("10: WHEAT x1 \"Wheat\"") && sales.contains("Amount: 10")
                && sales.contains("Earned: $20.00"), sales);

        run("close Steve");
        restart();
        ChestInstance chest = chestAt(0, 65, 2);
        assertEquals(Set.of(Material.WHEAT), chest.getFilters().whitelist());
        assertEquals(Set.of(Material.DIRT), chest.getFilters().blacklist());
        assertEquals(Disposition.KEEP, chest.getRules().ruleFor(Material.DIAMOND));
        assertTrue(chest.isVoidUnsellable());
    }
}
