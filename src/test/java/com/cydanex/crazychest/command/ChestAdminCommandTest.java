/*
 * Checks the admin-only /scc subcommands through scripted runs, matching the printed text. It
 * checks that give hands out separate chest instances that count toward the owner's stored totals.
 * It checks that the free edition refuses the booster and editor commands with its full-edition
 * notice. It checks that give rejects a missing permission, unknown players and types, and bad
 * amounts. Each expected line relies on the exact wording and on the "[name]" prefix that marks
 * what a player receives.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The admins' part of /scc: give, the boosters and the editors (jobs 11-13), and the give checks. */
class ChestAdminCommandTest extends ServerTest {

    @Test
    void giveHandsOutChestItemsEachANewInstance() {
        String out = run("join Alex", "scc give Alex sellchest 2", "inv Alex");
        assertTrue(out.contains("[CrazyChest] Gave 2x Sell Chest to Alex."), out);
        assertTrue(out.contains("[Alex] [CrazyChest] You received a Sell Chest."), out);
        // Each chest item's listing carries "| #id"; finding two different ids shows that the two
        // items are separate instances, not one id given twice.
        Matcher ids = Pattern.compile("\\| #(\\w+)").matcher(out);
        assertTrue(ids.find());
        String first = ids.group(1);
        assertTrue(ids.find() && !ids.group(1).equals(first), out);
        server.awaitAsync(); // the new instances are written off the main thread
        // Alex has placed nothing, yet his totals count both chests, so giving an item already
        // registers an owned instance.
        assertEquals(2, core().chestRepository().totalsOf(player("Alex").getUniqueId()).chests());
    }

    @Test
    void boostersAreRefusedByTheFreeEdition() {
        String out = run("join Alex", "scc givebooster Alex 2 30m", "scc booster 2 30m", "scc booster clear",
                "inv Alex", "as Alex scc givebooster Alex 2 30m");
        // Splitting with limit -1 keeps trailing pieces, so n matches give n+1 pieces. The three
        // refusals come from the console's givebooster, booster and booster clear; Alex's own
        // attempt fails on permission before the edition check.
        assertEquals(3, out.split("\\[CrazyChest] Only in the full edition: boosters", -1).length - 1, out);
        assertTrue(out.contains("inv Alex (held slot 0; 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand):\n"
                + "  cursor: -"), out);
        // The global multiplier stays at its neutral 1.0, so the refused booster command left no
        // effect behind.
        assertEquals(1.0, core().boosters().getConfiguredMultiplier());
        assertTrue(out.contains("[Alex] [CrazyChest] You do not have permission to do that."), out);
    }

    @Test
    void editorsAreRefusedByTheFreeEdition() {
        String out = run("join Steve", "join Alex", "op Steve", "as Steve scc editor", "as Steve scc crates",
                "as Steve crate editor", "view Steve", "as Alex scc editor", "scc crates");
        // The three refusals are Steve's scc editor, scc crates and crate editor. Alex is stopped
        // by permission first, and the console's scc crates gets the players-only message.
        assertEquals(3, out.split("\\[Steve] \\[CrazyChest] Only in the full edition: in-game editor", -1).length - 1,
                out);
        // Steve's open view is still his own crafting screen, so no editor menu was opened.
        assertTrue(out.contains("view Steve: \"Crafting\""), out);
        assertTrue(out.contains("[Alex] [CrazyChest] You do not have permission to do that."), out);
        assertTrue(out.contains("[CrazyChest] Only players can do that."), out);
    }

    @Test
    void giveChecksItsArguments() {
        String out = run("join Alex", "as Alex scc give Alex sellchest", "scc give Alex", "scc give Nobody sellchest",
                "scc give Alex nochest", "scc give Alex sellchest 0", "scc give Alex sellchest 65",
                "scc give Alex sellchest -3");
        assertTrue(out.contains("[Alex] [CrazyChest] You do not have permission to do that."), out);
        assertTrue(out.contains("[CrazyChest] Usage: /scc give <player> <type> [amount]"), out);
        assertTrue(out.contains("[CrazyChest] Player Nobody not found."), out);
        assertTrue(out.contains("[CrazyChest] Unknown chest type: nochest"), out);
        // Amounts of 0, 65 and -3 are all rejected as invalid numbers, and no Gave line appears
        // for any bad call.
        assertTrue(out.contains("[CrazyChest] Invalid number: 0") && out.contains("[CrazyChest] Invalid number: 65")
                && out.contains("[CrazyChest] Invalid number: -3"), out);
        assertFalse(out.contains("Gave"), out);
        // A full inventory: the chest item drops at the player's feet; an offline player gets none.
        out = run("give Alex STONE 2304", "scc give Alex sellchest", "entities", "quit Alex", "scc give Alex sellchest");
        assertTrue(out.contains("Item CHEST x1 \"Sell Chest (level 0)\""), out);
        // After the quit, the same name is reported as not found, so give only reaches online
        // players.
        assertTrue(out.contains("[CrazyChest] Player Alex not found."), out);
    }
}
