/*
 * Drives the menu of a placed sell chest through clicks on fixed slot numbers: storing items,
 * selling, levelling up for money, and switching off the hologram and the chunk collector. A
 * restart then checks that the level and both switches were saved. A second test opens a storage
 * chest under a Turkish default locale to check that the mode line still finds its text.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;

import java.util.Locale;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Job 39: the chest menu of a placed sell chest. */
class ChestMenuTest extends ServerTest {

    @Test
    void sellsLevelsUpAndSwitchesHologramAndCollector() throws Exception {
        // Slot 20 is the storage button, which opens the container itself when there is only one
        // page.
        run("join Steve", "scc give Steve sellchest", "place Steve 0 65 2", "give Steve WHEAT 10",
                "give Steve DIRT 5", "use Steve 0 65 2", "click Steve 20", "wait 1");
        // One page: the storage button opens the chest's container itself.
        assertTrue(run("view Steve").contains("view Steve: \"Sell Chest\""));
        // The shift-clicks move the wheat and the dirt from the player's inventory into the chest,
        // and the menu is then reopened.
        run("click Steve 54 shift-left", "click Steve 55 shift-left", "close Steve", "use Steve 0 65 2");

        // The ten wheat sell for $20, or $2 each.
        assertTrue(run("click Steve 31").contains("[Steve] [CrazyChest] Sold 10 items for $20.00."));
        ChestInstance chest = chestAt(0, 65, 2);
        // Dirt has no price, so it stays in slot 1 of the first container.
        assertEquals(Material.DIRT, chest.getContainer(0).getItem(1).getType(), "no price: kept");
        assertTrue(run("view Steve").contains("Earned: $20.00"));

        assertTrue(run("click Steve 22").contains("You need $5,000.00 for the next level."));
        assertEquals(0, chest.getLevel());
        // At $6,000, paying the $5,000 level cost leaves the $1,000 checked below.
        run("money Steve set 6000");
        assertTrue(run("click Steve 22").contains("Your Sell Chest is now level 1."));
        assertTrue(run("money Steve").contains("Steve: $1,000.00"));
        // The button now offers the next step, 1 → 2.
        assertTrue(run("view Steve").contains("\"Level up (1 → 2)\""));

        assertTrue(run("entities").contains("Text Display"));
        // Slot 38 toggles the hologram, and its Text Display disappears at once.
        run("click Steve 38");
        assertFalse(run("entities").contains("Text Display"));
        assertTrue(run("view Steve").contains("\"Hologram: off\""));

        // Slot 24 opens the sell settings, which appear after one wait.
        run("click Steve 24", "wait 1");
        assertTrue(run("view Steve").contains("view Steve: \"Sell settings\""));
        assertTrue(run("click Steve 14").contains("Collecting from the chunks switched off."));

        run("close Steve");
        // The restart reloads the chest from storage, so the three values checked below must have
        // been saved.
        restart();
        chest = chestAt(0, 65, 2);
        assertEquals(1, chest.getLevel());
        assertFalse(chest.isHologram());
        assertFalse(chest.isCollectChunk());
    }

    @Test
    void modeLineIgnoresATurkishDefaultLocale() throws Exception {
        chestTypes("types:\n  storagechest:\n    display-name: Storage\n    block-material: CHEST\n"
                + "    storage-mode: INVENTORY\n");
        run("join Steve", "scc give Steve storagechest", "place Steve 0 65 2");
        Locale before = Locale.getDefault();
        try {
            // "INVENTORY" lower-cased by Turkish rules is "ınventory", which has no lang key.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            String out = run("use Steve 0 65 2", "view Steve");
            assertTrue(out.contains("Mode: Storage"), out);
        } finally {
            // Restoring the default keeps the Turkish locale out of later tests.
            Locale.setDefault(before);
        }
    }
}
