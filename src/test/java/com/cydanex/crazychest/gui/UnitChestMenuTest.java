/*
 * Uses a chest type in UNIT storage mode to check four things about its single slot: it takes a
 * stack from the cursor, refuses a second material, gives items back one at a time or all at once,
 * and keeps its count across a restart.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** Job 40: the unit chest menu, with the unit type made usable (first in chesttypes.yml). */
class UnitChestMenuTest extends ServerTest {

    @Test
    void depositsFromTheCursorAndWithdraws() throws Exception {
        chestTypes("types:\n  unitchest:\n    display-name: Unit\n    block-material: BARREL\n    storage-mode: UNIT\n");
        run("join Steve", "scc give Steve unitchest", "place Steve 3 65 2", "give Steve IRON_INGOT 100",
                "give Steve GOLD_INGOT 3", "use Steve 3 65 2");
        assertTrue(run("view Steve").contains("13: LIGHT_GRAY_STAINED_GLASS x1 \"Empty\""));

        run("click Steve 54");
        assertTrue(run("click Steve 13").contains("[Steve] [CrazyChest] Stored 64 Iron Ingot."));
        String view = run("view Steve");
        // All 64 went in, and the cursor is empty afterwards.
        assertTrue(view.contains("13: IRON_INGOT x64 \"Iron Ingot x64\"") && view.contains("cursor: -"), view);
        run("click Steve 56");
        // With iron stored, the slot refuses gold.
        assertTrue(run("click Steve 13").contains("only stores Iron Ingot"));
        run("click Steve 56");

        assertTrue(run("click Steve 13").contains("Took out 1 Iron Ingot."));
        // 64 stored minus the one taken out leaves 63.
        assertEquals(63, chestAt(3, 65, 2).unitSlot().getStoredWhole());
        run("close Steve");
        restart();
        assertEquals(63, chestAt(3, 65, 2).unitSlot().getStoredWhole());
        run("join Steve", "use Steve 3 65 2");
        // A right-click takes out all 63 at once, and the emptied slot shows its "Unit storage"
        // label again.
        assertTrue(run("click Steve 13 right").contains("Took out 63 Iron Ingot."));
        assertTrue(run("view Steve").contains("\"Unit storage\""));
    }
}
