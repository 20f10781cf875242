/*
 * Opens a hopper chest's perks page, buys Autosmelt, switches it off, and checks after a restart
 * that both the ownership and the off state were saved. The $10,000.00 price is refused with no
 * money, then paid from $12,000, which leaves $2,000.00.
 */
package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.chest.ChestInstance;

import org.junit.jupiter.api.Test;

/** Job 43: the perks menu of a hopper chest: a perk bought, then switched off. */
class PerksMenuTest extends ServerTest {

    @Test
    void buysAPerkAndSwitchesIt() throws Exception {
        run("join Steve", "scc give Steve hopperchest", "place Steve 0 65 2", "use Steve 0 65 2",
                "click Steve 48", "wait 1");
        assertTrue(run("view Steve").contains("10: EMERALD x1 \"Autosmelt\""));
        assertTrue(run("click Steve 10").contains("You need $10,000.00 to buy this perk."));
        run("money Steve set 12000");
        assertTrue(run("click Steve 10").contains("Perk Autosmelt bought for $10,000.00."));
        assertTrue(run("money Steve").contains("Steve: $2,000.00"));
        // A second click on a perk already owned switches it rather than buying it again.
        assertTrue(run("click Steve 10").contains("Perk Autosmelt switched off."));
        run("click Steve 18", "wait 1");
        assertTrue(run("view Steve").contains("| Owned: 1/2"), "back in the hopper menu");

        run("close Steve");
        restart();
        ChestInstance chest = chestAt(0, 65, 2);
        assertTrue(chest.hasPerk("autosmelt"));
        assertFalse(chest.isPerkActive("autosmelt"));
        // The other perk, compact, was never bought.
        assertFalse(chest.hasPerk("compact"));
    }
}
