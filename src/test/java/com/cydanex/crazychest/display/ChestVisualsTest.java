package com.cydanex.crazychest.display;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** Job 35: a chest's model and hologram over its whole life. */
class ChestVisualsTest extends ServerTest {

    private static final String MODEL = "Item Display CHEST at 0.5 66.3 0.5";

    @Test
    void theModelAndHologramFollowTheChestAndItsChunk() throws Exception {
        edit("config.yml", "update-interval: 2s", "update-interval: 1s");
        run("scc reload", "join Steve", "scc give Steve sellchest", "place Steve 0 65 0");
        String out = run("entities");
        assertTrue(out.contains(MODEL), out);
        assertTrue(out.contains("Text Display \"Sell Chest (level 0/3) | Earned: $0.00 | Manual selling"
                + " | Filled: 0/27 (0%)\" at 0.5 66.8 0.5"), out);

        // The hologram is refreshed on the tick while a player is near.
        feed(0, 65, 0, "WHEAT", 20);
        Thread.sleep(1100);
        assertTrue(run("wait 20", "entities").contains("Filled: 1/27 (3%)"));

        // Nobody within 64 blocks: no refresh.
        run("tp Steve 100 65 100");
        feed(0, 65, 0, "BREAD", 5);
        Thread.sleep(1100);
        assertTrue(run("wait 20", "entities").contains("Filled: 1/27 (3%)"));

        // Display entities do not outlive their chunk; they come back, up to date, with it.
        out = run("chunk unload 0 0", "entities");
        assertFalse(out.contains("Display"), out);
        out = run("chunk load 0 0", "entities");
        assertTrue(out.contains(MODEL), out);
        assertTrue(out.contains("Filled: 2/27 (7%)"), out);

        out = run("tp Steve 0 65 3", "break Steve 0 65 0 sneak", "entities");
        assertTrue(out.contains("You picked up your Sell Chest."), out);
        assertFalse(out.contains("Display"), out);
    }
}
