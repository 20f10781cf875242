/*
 * Replays a short player session from start to finish. An operator gives himself a sell chest,
 * places it and opens it. The chat echo, the menu title with the owner's name and the GOLD_INGOT
 * sell button are then read from what the console printed.
 */
package com.cydanex.crazychest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The README's sample session: a chest given, placed, opened and viewed. */
class SampleSessionTest extends ServerTest {

    @Test
    void givenChestIsPlacedAndItsMenuOpens() {
        String out = run("join Steve", "op Steve", "scc give Steve sellchest",
                "place Steve 0 65 2", "use Steve 0 65 2", "view Steve");
        assertTrue(out.contains("[Steve] [CrazyChest] Placed a Sell Chest."), out);
        assertTrue(out.contains("view Steve: \"Sell Chest - Steve\""), out);
        assertTrue(out.contains("GOLD_INGOT x1 \"Sell now\""), out);
    }
}
