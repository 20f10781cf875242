/*
 * Calls the plug-in's public openCrate methods directly, as another plug-in would, after getting
 * the core through the plugin manager. The test covers four cases: a crate beyond the edition's
 * crate limit, a normal opening into the menu, a WORLD-style opening at a station block, and a
 * player with no key. After each case it checks the chat message or the keys left.
 */
package com.cydanex.crazychest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.crate.Crate;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import stubs.server.StandInPlayer;

/** The public calls other plug-ins use (job 48): core() and openCrate(Player, Crate[, Block]). */
class PluginOpenCrateTest extends ServerTest {

    @Test
    void openCrateOpensTheMenuOrPlaysAtTheStationAfterItsChecks() {
        // Steve holds one basic key and one vote key, Alex one magic key, and Amy none; the chest
        // at 2 65 0 serves as the station.
        run("join Steve", "join Alex", "join Amy", "key give Steve basic 1", "key give Steve vote 1",
                "key give Alex magic 1", "setblock 2 65 0 CHEST");
        ShadowCrazyChestPlugin plugin = (ShadowCrazyChestPlugin) Bukkit.getPluginManager().getPlugin("ShadowCrazyChest");
        CrazyChestCore core = plugin.core();
        Crate basic = core.crates().getCrate("basic").orElseThrow();

        // The third crate is locked in the Free edition; its key stays.
        plugin.openCrate(player("Steve"), core.crates().getCrate("vote").orElseThrow());
        assertTrue(((StandInPlayer) player("Steve")).messages()
                .contains("[CrazyChest] The crate Vote Crate is locked: this edition allows 2 crates."));
        plugin.openCrate(player("Steve"), basic);
        assertTrue(run("view Steve").contains("view Steve: \"Opening Basic Crate\""));
        // The key is taken as soon as the menu opens.
        assertEquals(0, core.keyRepository().amount(player("Steve").getUniqueId(), "basic"));
        // The refused vote crate left its key in place.
        assertEquals(1, core.keyRepository().amount(player("Steve").getUniqueId(), "vote"));

        // A WORLD-style crate with a station plays in the world, then delivers.
        plugin.openCrate(player("Alex"), core.crates().getCrate("magic").orElseThrow(),
                server.server().world().getBlockAt(2, 65, 0));
        assertTrue(run("entities").contains("Item Display"));
        // 200 ticks let the world animation finish and hand over the prize.
        String out = run("wait 200");
        assertTrue(out.contains(" from Magic Crate!"), out);
        assertEquals(0, core.keyRepository().amount(player("Alex").getUniqueId(), "magic"));

        plugin.openCrate(player("Amy"), basic);
        // Without a key, the refusal is sent as a chat message.
        assertTrue(((StandInPlayer) player("Amy")).messages().contains("[CrazyChest] You have no key for Basic Crate."));
    }
}
