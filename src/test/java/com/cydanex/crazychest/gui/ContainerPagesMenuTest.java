/*
 * Checks the page list of a multi-page storage chest defined in chesttypes.yml. A locked page
 * shows a barrier and a level message, and an open page has a Back button in its last slot that
 * returns to the list. Closing a page also returns to the list. A second test gives 36 pages to
 * show that the list stops at 28 and leaves the bottom row to its buttons.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** Job 41: the page list of a three-page storage chest (made usable: first in chesttypes.yml). */
class ContainerPagesMenuTest extends ServerTest {

    @Test
    void listsPagesOpensOneAndComesBack() throws Exception {
        // Three pages of three rows each, with levels costing 5000 and 15000, while the page list
        // locks page 2 until level 1.
        chestTypes("types:\n  storagechest:\n    display-name: Storage\n    block-material: CHEST\n"
                + "    storage-mode: INVENTORY\n    rows: 3\n    container-pages: 3\n    levels:\n"
                + "      - {cost: 5000}\n      - {cost: 15000}\n");
        run("join Steve", "scc give Steve storagechest", "place Steve 0 65 2", "give Steve STONE 5",
                "use Steve 0 65 2", "click Steve 20", "wait 1");
        String list = run("view Steve");
        assertTrue(list.contains("view Steve: \"Pages\"") && list.contains("10: CHEST x1 \"Page 1\"")
                && list.contains("11: BARRIER x1 \"Page 2\""), list);
        assertTrue(run("click Steve 11").contains("Page 2 unlocks at level 1."));

        run("click Steve 10", "wait 1");
        String page = run("view Steve");
        // A three-row page has 27 slots, and its last one, 26, holds Back, which leaves 26 for
        // items.
        assertTrue(page.contains("\"Storage [1]\"") && page.contains("26: BARRIER x1 \"Back\""), page);
        run("click Steve 54 shift-left", "click Steve 26", "wait 1");
        list = run("view Steve");
        // A page holding items is shown as a trapped chest instead of a chest, with one of its 26
        // slots used.
        assertTrue(list.contains("10: TRAPPED_CHEST x1 \"Page 1\"") && list.contains("Slots used: 1/26"), list);

        // Closing a page, rather than using its button, also leads back to the list.
        run("click Steve 10", "wait 1", "close Steve", "wait 1");
        assertTrue(run("view Steve").contains("view Steve: \"Pages\""));
        // Slot 18 leads from the list to the chest's own menu, titled with the owner's name.
        run("click Steve 18", "wait 1");
        assertTrue(run("view Steve").contains("\"Storage - Steve\""));
    }

    @Test
    void moreThanTwentyEightPagesLeaveTheBottomRowToItsButtons() throws Exception {
        chestTypes("types:\n  storagechest:\n    display-name: Storage\n    block-material: CHEST\n"
                + "    storage-mode: INVENTORY\n    rows: 3\n    container-pages: 36\n");
        run("join Steve", "scc give Steve storagechest", "place Steve 0 65 2", "use Steve 0 65 2", "click Steve 20", "wait 1");
        String list = run("view Steve");
        // Glass fills the listed filler slots, and page 28 is the last one shown, so pages 29 to
        // 36 are not listed.
        assertTrue(list.contains("44,46-48,50-52: PURPLE_STAINED_GLASS_PANE") && list.contains("\"Page 28\"")
                && !list.contains("\"Page 29\""), list);
    }
}
