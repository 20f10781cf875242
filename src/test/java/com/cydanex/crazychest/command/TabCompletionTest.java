/*
 * Checks the completions offered for the scc, crate and key commands, first to a plain player and
 * then to the same player after being made an operator. Each "tab <player> <line>" request yields
 * one "tab:" line, and the requests in one run come back in argument order, so each text block
 * lists its expectations in that order.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** Job 17: completing scc, crate and key, as a player and as an admin. */
class TabCompletionTest extends ServerTest {

    @Test
    void completesByPermission() {
        run("join Steve");
        // The trailing space asks for the options of the next word; without op only the
        // player-level subcommands are offered.
        assertEquals("""
                tab: stats, top, sellall, lang, help
                tab: open, preview, list
                tab: balance
                """, run("tab Steve scc ", "tab Steve crate ", "tab Steve key "));
        run("op Steve");
        // The last request completes the prefix "m" of a crate name, so only magic is offered,
        // while "key give " lists the online players.
        assertEquals("""
                tab: stats, top, sellall, lang, help, give, givebooster, booster, editor, crates, status, types, license, save, reload
                tab: sellchest, hopperchest, unitchest, storagechest, enderchest
                tab: 1, 8, 16, <amount>
                tab: open, preview, list, editor, setblock, removeblock, reload
                tab: basic, magic, vote
                tab: balance, give, givephysical, giveall, take, set
                tab: Steve
                tab: magic
                """, run("tab Steve scc ", "tab Steve scc give Steve ", "tab Steve scc give Steve sellchest ",
                "tab Steve crate ", "tab Steve crate open ", "tab Steve key ", "tab Steve key give ",
                "tab Steve key giveall m"));
    }
}
