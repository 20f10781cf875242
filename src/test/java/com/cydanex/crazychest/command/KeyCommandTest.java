/*
 * Tests /key on the scripted server: the keys menu, balance listings, admin changes to virtual key
 * counts, and physical key items. Counts are read back through the crate service for online
 * players, and through the player repository's name lookup for an offline one. Key items are
 * checked in the printed inventory and through physicalKeys. The last test shows that opening a
 * crate spends a key item before a virtual key, and that key items can be neither placed nor used
 * in crafting.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** /key as players and admins type it: the keys menu, balances, virtual and physical keys (jobs 23-26). */
class KeyCommandTest extends ServerTest {

    /**
     * Virtual keys only; key items are not included in this count.
     */
    private int keys(String player, String crate) {
        return core().crates().virtualKeys(player(player).getUniqueId(), crate);
    }

    @Test
    void keyOpensTheKeysMenuWithEveryCrateLeadingToItsPreview() {
        String menu = run("join Steve", "key give Steve magic 2", "as Steve key", "view Steve");
        assertTrue(menu.contains("view Steve: \"Your keys\""), menu);
        // Each crate gets a key icon; magic at slot 11 shows its 2 virtual keys, and vote at 12 is
        // listed even with none.
        assertTrue(menu.contains("11: TRIPWIRE_HOOK x1 \"Magic Crate keys\"\n      | Keys: 2\n      |  Virtual: 2"), menu);
        assertTrue(menu.contains("12: TRIPWIRE_HOOK x1 \"Vote Crate keys\""), menu);
        // Slot 10 holds the basic crate's icon, and clicking it opens that crate's preview.
        assertTrue(run("click Steve 10", "wait 1", "view Steve").contains("view Steve: \"Basic Crate\""));
        assertTrue(run("key").contains("[CrazyChest] Only players can do that."));
    }

    @Test
    void balanceListsOwnKeysAndAnotherPlayersForAdmins() {
        assertTrue(run("join Alex", "as Alex key balance").contains("[Alex] [CrazyChest] Alex has no keys."));
        String own = run("key give Alex basic 3", "as Alex key balance");
        assertTrue(own.contains("[Alex] Keys of Alex\n[Alex] Basic Crate (basic): 3"), own);
        // Reading another player's keys needs admin rights, while the console gets the same
        // listing without a player prefix.
        assertTrue(run("as Alex key list Steve").contains("[Alex] [CrazyChest] You do not have permission"));
        assertTrue(run("key list Alex").contains("Keys of Alex\nBasic Crate (basic): 3"));
        assertTrue(run("key balance Nobody").contains("Player Nobody not found."));
    }

    @Test
    void giveGiveallTakeAndSetChangeVirtualKeys() {
        run("join Alex", "quit Alex", "join Steve");
        server.awaitAsync(); // the players' rows are written off the main thread
        String given = run("key give Alex basic 2");
        assertTrue(given.contains("[CrazyChest] Gave 2 Basic Crate keys to Alex."), "an offline known player");
        // giveall reaches only online players: Steve alone counts as one, and offline Alex's magic
        // keys stay at 0.
        String all = run("key giveall magic 3");
        assertTrue(all.contains("[Steve] [CrazyChest] You received 3 Magic Crate keys."), all);
        assertTrue(all.contains("[CrazyChest] Gave 3 Magic Crate keys to 1 players."), all);
        assertEquals(0, core().crates().virtualKeys(core().playerRepository().uuidOf("Alex"), "magic"));

        // Taking more keys than are held is refused and leaves the count at 3.
        assertTrue(run("key take Steve magic 5").contains("Steve does not have that many keys."));
        assertEquals(3, keys("Steve", "magic"));
        // 3 minus 2 leaves 1, and set then overwrites the count with 9 whatever it was before.
        assertTrue(run("key take Steve magic 2").contains("Took 2 magic keys from Steve."));
        assertEquals(1, keys("Steve", "magic"));
        assertTrue(run("key set Steve magic 9").contains("Set Steve's magic keys to 9."));
        assertEquals(9, keys("Steve", "magic"));

        assertTrue(run("key give Steve nope 1").contains("Unknown crate: nope"));
        assertTrue(run("key give Nobody basic 1").contains("Player Nobody not found."));
        assertTrue(run("key take").contains("Usage: /key take <player> <crate> <amount>"));
        assertTrue(run("as Steve key give Steve basic 5").contains("[Steve] [CrazyChest] You do not have permission"));
        // Steve's own give attempt, made without op, left his basic keys at 0.
        assertEquals(0, keys("Steve", "basic"));
    }

    @Test
    void givephysicalGivesKeyItemsThatAreSpentFirstAndCannotBePlacedOrCrafted() {
        // The two key items land in slot 0, and the one virtual key is kept apart from them.
        String given = run("join Steve", "key givephysical Steve basic 2", "key give Steve basic 1", "inv Steve");
        assertTrue(given.contains("[CrazyChest] Gave 2 Basic Crate key items to Steve."), given);
        assertTrue(given.contains("0: TRIPWIRE_HOOK x2 \"Basic Key\"\n      | Opens a Basic Crate."), given);
        assertTrue(run("key givephysical Alex basic 1").contains("Player Alex not found."), "online players only");

        // A chest-type block placed against y 64 would appear at y 65; the cancelled placement
        // leaves air there.
        assertTrue(run("slot Steve 0", "place Steve 2 64 0").contains("placement cancelled"));
        assertTrue(run("block 2 65 0").contains("minecraft:air"));
        run("give Steve STICK 3", "give Steve IRON_INGOT 1", "give Steve STRING 2");
        // The grid is a crossbow recipe with a key item as its tripwire hook. The result is
        // refused, and both key items stay in slot 0.
        String craft = run("craft Steve STICK IRON_INGOT STICK STRING TRIPWIRE_HOOK STRING - STICK -", "close Steve");
        assertTrue(craft.contains("recipe minecraft:crossbow, result refused"), craft);
        assertTrue(run("inv Steve").contains("0: TRIPWIRE_HOOK x2 \"Basic Key\""));

        // The open spends one of the two key items while the virtual count stays at 1, so no stack
        // of two remains.
        run("as Steve crate open basic");
        assertEquals(1, core().crates().physicalKeys(player("Steve"), "basic"), "the key item went first");
        assertEquals(1, keys("Steve", "basic"));
        assertFalse(run("inv Steve").contains("TRIPWIRE_HOOK x2"));
    }
}
