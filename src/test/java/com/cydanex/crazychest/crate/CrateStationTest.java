/*
 * Plays a full round with crate stations registered on chest blocks. A right-click on the basic
 * station opens its menu, and a left-click or a sneaking right-click previews it. The magic
 * station spins its prize above the block with the lid open. Breaking a station is refused to a
 * non-operator but removes it for an operator. Finally, a chest placed next to a station must stay
 * single and not join it.
 */
package com.cydanex.crazychest.crate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Crate stations in the world: clicked, previewed, broken, and a chest placed beside one (job 37). */
class CrateStationTest extends ServerTest {

    @Test
    void stationsOpenPreviewAndOnlyAdminsBreakThem() throws Exception {
        run("join Steve", "op Steve", "join Alex", "setblock 3 65 0 CHEST", "setblock 3 65 3 CHEST",
                "key give Alex basic 1", "key give Alex magic 1", "give Alex CHEST 1");
        Location menuStation = new Location(server.server().world(), 3, 65, 0);
        core().crates().registerBlock(menuStation, "basic");
        core().crates().registerBlock(new Location(server.server().world(), 3, 65, 3), "magic");

        // The right-click spends the basic key and opens the spinning menu.
        String menu = run("use Alex 3 65 0", "view Alex");
        assertTrue(menu.contains("view Alex: \"Opening Basic Crate\""), "MENU style: " + menu);
        assertTrue(run("hit Alex 3 65 0", "view Alex").contains("view Alex: \"Basic Crate\""), "left-click previews");
        // Sneaking turns the right-click into a preview instead of an opening.
        assertTrue(run("close Alex", "use Alex 3 65 0 sneak", "view Alex").contains("view Alex: \"Basic Crate\""));
        run("close Alex", "wait 110"); // the basic spin ends (a running one would be resumed)
        Thread.sleep(400); // the double-open guard

        String world = run("use Alex 3 65 3", "entities", "block 3 65 3", "view Alex");
        assertTrue(world.contains("Item Display"), "WORLD style spins above the block: " + world);
        assertTrue(world.contains("lid open"), world);
        // WORLD style opens no menu screen.
        assertFalse(world.contains("Opening Magic Crate"), world);
        String won = run("wait 130", "entities", "block 3 65 3");
        // The rare prize (drawn one time in ten) is announced, and its winner reads the announcement.
        assertTrue(won.matches("(?s).*\\[Alex\\] \\[CrazyChest\\] (You won .*|Alex won Magic Netherite) from Magic Crate!.*"), won);
        // After the spin, the display entity is removed and the lid is closed again.
        assertFalse(won.contains("Item Display") || won.contains("lid open"), won);

        String refused = run("break Alex 3 65 0", "block 3 65 0");
        assertTrue(refused.contains("[Alex] [CrazyChest] This crate cannot be broken."), refused);
        // The refused break leaves the chest block in place.
        assertTrue(refused.contains("minecraft:chest"), refused);
        String broken = run("break Steve 3 65 0", "block 3 65 0", "entities");
        assertTrue(broken.contains("[Steve] [CrazyChest] The crate was removed."), broken);
        assertTrue(broken.contains("minecraft:air at 3 65 0"), broken);
        // The station's hologram text is removed along with it.
        assertFalse(broken.contains("Basic Crate | Right-click"), broken);
        assertTrue(core().crates().crateAt(menuStation).isEmpty());

        String beside = run("slot Alex 0", "place Alex 4 65 3", "block 4 65 3", "block 3 65 3");
        // Both chests face north and are single, so the placed chest did not merge with the
        // station into a double chest.
        assertTrue(beside.contains("chest[facing=north,type=single] at 4 65 3"), beside);
        assertTrue(beside.contains("chest[facing=north,type=single] at 3 65 3"), beside);
    }
}
