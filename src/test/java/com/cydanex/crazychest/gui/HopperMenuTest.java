/*
 * Drives a hopper chest's menu as one player through scripted commands, then checks what a restart
 * kept. Filters are set by clicking a column after the click on 81, a target is linked by pressing
 * the link button and then right-clicking a block, and page two's level button charges the player.
 * Each run call returns the printed text, which the assertions search for messages and icon lines.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.HopperFilter;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Job 43: the hopper menu: filter columns, link targets and the level-up. */
class HopperMenuTest extends ServerTest {

    @Test
    void setsFilterColumnsLinksATargetAndLevelsUp() throws Exception {
        run("join Steve", "scc give Steve hopperchest", "place Steve 0 65 2", "setblock 4 65 2 CHEST",
                "give Steve COBBLESTONE 5", "give Steve IRON_ORE 5", "use Steve 0 65 2", "click Steve 81");
        // Click 10 takes the material readied by the click on 81 and stores it as filter 0.
        assertTrue(run("click Steve 10").contains("Filter set to Cobblestone."));
        assertTrue(run("click Steve 82 shift-left").contains("Filter set to Iron Ore."));
        // After the restart filter 0 reads BLACKLIST and inactive, which is what these two clicks
        // set.
        run("click Steve 28", "click Steve 37");

        assertTrue(run("click Steve 19").contains("Right-click the block to link."));
        assertTrue(run("use Steve 4 65 2").contains("Linked to 4 65 2."));
        // The menu reopens a tick after the link, so the view is read only after one tick of
        // waiting.
        run("wait 1");
        assertTrue(run("view Steve").contains("| Sends to 4 65 2"), "the menu opens again");

        run("click Steve 53", "wait 1");
        assertTrue(run("view Steve").contains("| Unlocks at level 1"), "page 2: columns 8-14 locked");
        assertTrue(run("click Steve 47").contains("You need $2,500.00 for the next level."));
        // The level costs $2,500.00, so $3,000 leaves $500.00, as the next assertion checks.
        run("money Steve set 3000");
        assertTrue(run("click Steve 47").contains("Your Hopper Chest is now level 1."));
        assertTrue(run("money Steve").contains("Steve: $500.00"));
        assertTrue(run("view Steve").contains("10: ITEM_FRAME x1 \"Filter 8\""), "column 8 unlocked");

        run("close Steve");
        // restart reloads the chest from storage, so the asserts below read the saved state, not
        // the menu.
        restart();
        ChestInstance chest = chestAt(0, 65, 2);
        assertEquals(1, chest.getLevel());
        HopperFilter first = chest.filter(0);
        HopperFilter second = chest.filter(1);
        assertEquals(Material.COBBLESTONE, first.getMaterial());
        assertEquals("4 65 2", first.targetText());
        assertEquals(HopperFilter.Mode.BLACKLIST, first.getMode());
        assertFalse(first.isActive());
        assertEquals(Material.IRON_ORE, second.getMaterial());
        // Only filter 0 was linked, so filter 1 has no target.
        assertFalse(second.hasTarget());
    }
}
