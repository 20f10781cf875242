package com.cydanex.crazychest.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.junit.jupiter.api.Test;

/** The crate opening menu as a screen (job 44; the preview and keys menus are in CrateCommandTest and KeyCommandTest). */
class CrateMenusTest extends ServerTest {

    @Test
    void theOpeningMenuKeepsSpinningWhenClosedResumesAndClosesItselfAfterTheReward() throws Exception {
        run("join Steve", "key give Steve basic 2");
        String open = run("as Steve crate open basic", "view Steve");
        assertTrue(open.contains("4,22: HOPPER x1 \"▼ Your prize ▼\""), open);
        String click = run("click Steve 13", "view Steve");
        assertTrue(click.contains("click Steve 13 LEFT: PICKUP_ALL (cancelled)") && click.contains("cursor: -"), click);
        // A double-click gathering diamonds onto the cursor would take the strip's diamonds too.
        click = run("give Steve DIAMOND 2", "click Steve 54 right", "click Steve 55 double");
        assertTrue(click.contains("click Steve 55 DOUBLE_CLICK: COLLECT_TO_CURSOR (cancelled)"), click);

        run("close Steve", "wait 20");
        Thread.sleep(400); // the double-open guard
        assertTrue(run("as Steve crate open basic", "view Steve").contains("view Steve: \"Opening Basic Crate\""));
        assertEquals(1, core().crates().virtualKeys(player("Steve").getUniqueId(), "basic"), "resumed, no key spent");
        String end = run("wait 110", "view Steve");
        // The rare prize (drawn one time in twenty) is announced, and its winner reads the announcement.
        assertEquals(1, end.split("\\[Steve\\] \\[CrazyChest\\] (You won|Steve won Bonus Basic Key)", -1).length - 1, end);
        assertFalse(end.contains("Opening Basic Crate"), "keys.auto-close closes the screen: " + end);
    }
}
