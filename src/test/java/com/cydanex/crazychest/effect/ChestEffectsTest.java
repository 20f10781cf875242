package com.cydanex.crazychest.effect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** Job 36: a sell chest's idle ring, collect burst and sell burst, as the stand-in prints them. */
class ChestEffectsTest extends ServerTest {

    @Test
    void idleCollectAndSellEffectsArePlayedAtTheChest() {
        run("join Steve", "effects on", "scc give Steve sellchest", "place Steve 0 65 0");
        String out = run("wait 20");
        assertTrue(out.contains("(particle happy_villager x1 at "), out);

        out = run("break Steve 2 64 2");
        assertTrue(out.contains("(particle portal x4 at 0 65 0)"), out);

        feed(0, 65, 0, "WHEAT", 20);
        out = run("use Steve 0 65 0", "click Steve 31");
        assertTrue(out.contains("[Steve] [CrazyChest] Sold 20 items for $40.00."), out);
        assertTrue(out.contains("(particle happy_villager x8 at 0 65 0)"), out);
        assertTrue(out.contains("(sound minecraft:entity.experience_orb.pickup at 0 65 0)"), out);

        // The idle ring is drawn only for chests a player is near (40 blocks).
        out = run("close Steve", "tp Steve 50 65 0", "wait 20");
        assertFalse(out.contains("(particle"), out);
    }
}
