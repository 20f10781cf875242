/*
 * Resolves %shadowchest_...% tokens through PlaceholderAPI after a shared setup in which one
 * player sells. It checks the values, the case handling, malformed tokens, and lookups with no
 * player or with an offline one. Each papi command prints one resolved line, so the assertions
 * match lines by their newlines.
 */
package com.cydanex.crazychest.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The %shadowchest_...% placeholders through the PlaceholderAPI stand-in (job 46) and their token rules. */
class CrazyChestExpansionTest extends ServerTest {

    /** Alex sells 64 wheat and 20 diamonds ($2,128) from a sell chest and holds 3 basic keys; saved. */
    private void sales() {
        // Marco joins with the it_it locale and owns nothing, giving a viewer with no earnings.
        run("join Alex", "join Marco it_it", "scc give Alex sellchest", "place Alex 0 64 2", "key give Alex basic 3");
        feed(0, 65, 2, "WHEAT", 64);
        feed(0, 65, 2, "DIAMOND", 20);
        // Saving and then awaiting async work makes sure the sale is counted before any token is
        // read.
        run("as Alex scc sellall", "scc save");
        server.awaitAsync();
    }

    @Test
    void placeholdersShowThePlayersChestsKeysEarningsAndTheLeaderboard() {
        sales();
        String out = run("papi Alex %shadowchest_chests_placed%/%shadowchest_chests_owned%/%shadowchest_keys_basic%",
                "papi Alex %shadowchest_earnings%/%shadowchest_earnings_raw%/%shadowchest_earnings_short%"
                        + "/%shadowchest_earnings_today%/%shadowchest_sold%/%shadowchest_sold_short%",
                "papi Marco %shadowchest_earnings%/%shadowchest_top_1_name%/%shadowchest_top_1_earnings%"
                        + "/%shadowchest_top_1_sold%/%shadowchest_top_2_name%/%shadowchest_top_2_sold%",
                "papi Marco %shadowchest_global_booster%/%shadowchest_global_booster_time%");
        assertTrue(out.startsWith("1/1/3\n"), out);
        // 64 wheat at $2 plus 20 diamonds at $100 make $2,128, the short form of which is 2.1K. 64
        // + 20 gives 84 items sold, and today's earnings equal the total.
        assertTrue(out.contains("\n$2,128.00/2128.0/2.1K/$2,128.00/84/84\n"), out);
        // Only Alex has sold, so rank 2 falls back to "-" and 0, and Marco's own earnings show as
        // $0.00 in the $ format despite his Italian locale.
        assertTrue(out.contains("\n$0.00/Alex/$2,128.00/84/-/0\n"), out);
        assertTrue(out.contains("\n1/0s\n"), out);
    }

    @Test
    void tokensAreParsedCaseBlindAndMalformedOnesStayAsWritten() {
        sales();
        String malformed = "%shadowchest_top_0_name% %shadowchest_top_51_sold% %shadowchest_top_x_name% "
                + "%shadowchest_top_name% %shadowchest_top_1_foo% %shadowchest_nothing%";
        String out = run("papi Alex %shadowchest_TOP_1_NAME%/%shadowchest_Keys_BASIC%", "papi Alex " + malformed);
        // Ranks 0 and 51, a rank that is not a number, a missing rank, an unknown field and an
        // unknown token all come back unchanged.
        assertTrue(out.startsWith("Alex/3\n" + malformed + "\n"), out);
        // No viewer: per-player tokens are empty, the shared ones still resolve; an offline viewer is served.
        assertEquals("/1/-", PlaceholderAPI.setPlaceholders(null,
                "%shadowchest_chests_placed%/%shadowchest_global_booster%/%shadowchest_top_2_name%"));
        java.util.UUID alex = player("Alex").getUniqueId();
        run("quit Alex");
        // Alex is looked up by UUID after quitting, and his saved values are still served.
        assertEquals("1/$2,128.00", PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(alex),
                "%shadowchest_chests_placed%/%shadowchest_earnings%"));
    }
}
