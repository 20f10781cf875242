/*
 * Exercises the players' /scc commands on the scripted server: help filtered by permission, stats
 * and top read back from saved sales, sellall paying the owner, and the per-player language
 * setting. The shared sales() setup gives two owners one chest each, feeds them, sells and saves.
 * The stats and top tests therefore read totals that have passed through storage rather than only
 * through memory.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** The players' part of /scc: help, stats, top, sellall and lang (jobs 6-10). */
class ChestCommandTest extends ServerTest {

    /** Alex sells 10 wheat ($20) from a sell chest, Steve 3 diamonds ($300) from a hopper chest; saved. */
    private void sales() {
        // A chest placed against the block at y 64 stands at y 65, which is where the feed calls
        // and chestAt address it. Steve is op so that he can later read another player's stats.
        run("join Steve", "join Alex", "op Steve", "scc give Alex sellchest", "place Alex 0 64 2",
                "scc give Steve hopperchest", "place Steve 3 64 2");
        server.awaitAsync(); // the new chests' first writes land before their sales are saved
        feed(0, 65, 2, "WHEAT", 10);
        feed(3, 65, 2, "DIAMOND", 3);
        // The fixed totals give the prices: 10 wheat for $20 is $2 each, and 3 diamonds for $300
        // is $100 each.
        run("as Alex scc sellall", "as Steve scc sellall", "scc save");
        server.awaitAsync();
    }

    @Test
    void helpListsTheAdminPartForAdminsOnly() {
        String out = run("join Steve", "join Alex", "op Steve", "as Alex scc", "as Alex scc nonsense",
                "as Steve scc help");
        // Both the bare "scc" and the unknown subcommand print the help, so the players' line
        // appears exactly twice for Alex.
        assertEquals(2, out.split("\\[Alex] /scc sellall - ", -1).length - 1, out);
        assertFalse(out.contains("[Alex] /scc give"), out);
        assertTrue(out.contains("[Steve] /scc sellall - "), out);
        assertTrue(out.contains("[Steve] /scc give <player> <type> [amount]"), out);
    }

    @Test
    void statsShowOwnTotalsAndAnotherPlayersToAnAdmin() {
        sales();
        // Alex quits before Steve's lookup, so the admin path has to read an offline player, and
        // the lowercase "alex" checks that name matching ignores case.
        String out = run("as Alex scc stats Steve", "quit Alex", "as Steve scc stats alex",
                "as Steve scc stats Nobody", "scc stats");
        // A player naming someone else still sees their own totals.
        assertTrue(out.contains("[Alex] Chest stats of Alex"), out);
        assertTrue(out.contains("[Alex] Chests placed: 1 (owned: 1)"), out);
        assertTrue(out.contains("[Alex] Earnings: $20.00 (last 24h: $20.00)"), out);
        assertTrue(out.contains("[Alex] Items sold: 10"), out);
        // An admin reads an offline player's, named in any case.
        assertTrue(out.contains("[Steve] Chest stats of alex"), out);
        assertTrue(out.contains("[Steve] Earnings: $20.00 (last 24h: $20.00)"), out);
        assertTrue(out.contains("[Steve] [CrazyChest] Player Nobody not found."), out);
        // The console's "scc stats" names nobody and has no stats of its own, so it gets the
        // players-only refusal.
        assertTrue(out.contains("[CrazyChest] Only players can do that."), out);
    }

    @Test
    void topRanksOwnersByEarnings() {
        assertTrue(run("scc top").contains("No sales yet."));
        sales();
        String out = run("scc top");
        // Ranking compares the positions of the lines: Steve's $300 has to print before Alex's
        // $20.
        assertTrue(out.indexOf("#1 Steve - $300.00 (3 items, 1 chests)") < out.indexOf("#2 Alex - $20.00 (10 items"), out);
        // A numeric argument limits the ranks shown to that count, while a word that is not a
        // number still lists at least the second rank.
        String one = run("scc top 1");
        assertTrue(one.contains("#1 Steve") && !one.contains("#2"), one);
        assertTrue(run("scc top many").contains("#2 Alex"));
    }

    @Test
    void sellAllSellsEverySellAndHopperChestAndPaysTheOwner() {
        // After the sell chest is placed from slot 0, "slot Alex 1" selects the hopper chest item,
        // so the second place puts down the other type.
        run("join Alex", "scc give Alex sellchest", "scc give Alex hopperchest", "place Alex 0 64 2", "slot Alex 1",
                "place Alex 3 64 2");
        feed(0, 65, 2, "WHEAT", 10);
        feed(3, 65, 2, "DIAMOND", 3);
        String out = run("as Alex scc sellall", "money Alex", "as Alex scc sellall", "scc sellall");
        // Both chests belong to Alex, so one sellall reports the total: 10 wheat plus 3 diamonds
        // is 13 items, and $20 plus $300 is $320.
        assertTrue(out.contains("[Alex] [CrazyChest] Sold 13 items for $320.00."), out);
        assertTrue(out.contains("[Alex] Powered by ShadowCrazyChest"), out);
        assertTrue(out.contains("Alex: $320.00"), out);
        // The second sellall finds both chests already empty.
        assertTrue(out.contains("[Alex] [CrazyChest] Nothing to sell."), out);
        assertTrue(out.contains("[CrazyChest] Only players can do that."), out);
        assertTrue(chestAt(0, 65, 2).getContainers().get(0).isEmpty());
    }

    @Test
    void langListsSetsAndResetsThePlayersLanguage() {
        run("join Alex");
        server.awaitAsync(); // the join reads the stored choice off the main thread
        // "IT" in upper case is accepted and stored as "it". The give that follows shows the
        // permission refusal in Italian, and "xx" is rejected.
        String out = run("as Alex scc lang", "as Alex scc lang IT", "as Alex scc give",
                "as Alex scc lang xx");
        assertTrue(out.contains("[Alex] Languages (current: English)"), out);
        assertTrue(out.contains("[Alex] it - Italiano (") && out.contains("[Alex] en - English (100%)"), out);
        assertTrue(out.contains("[Alex] [CrazyChest] Language set to Italiano."), out);
        assertTrue(out.contains("[Alex] [CrazyChest] Non hai il permesso per farlo."), out);
        assertTrue(out.contains("[Alex] [CrazyChest] Unknown language: xx"), out);
        assertEquals("it", core().playerRepository().locale(player("Alex").getUniqueId()));
        // "auto" drops the stored choice, so the same refusal prints in English again.
        out = run("as Alex scc lang auto", "as Alex scc give");
        assertTrue(out.contains("[Alex] [CrazyChest] Your language now follows your game client."), out);
        assertTrue(out.contains("[Alex] [CrazyChest] You do not have permission to do that."), out);
    }
}
