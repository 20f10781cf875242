/*
 * Tests /crate end to end on the scripted server: help and list by permission, opening with keys,
 * the preview menu, crate stations bound to blocks, and reloading the crate file. Tests that need
 * a known outcome first load PRIZES in place of the bundled crates, so a spin can only land on the
 * one reward a player may win. The open test follows a single key from the refusals, through the
 * moving spin strip, to the paid reward and its history entry. The station test restarts the
 * server to show that a station and its hologram are kept.
 */
package com.cydanex.crazychest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.storage.KeyRepository;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** /crate as players and admins type it: help, list, open, preview, stations and reload (jobs 18-22). */
class CrateCommandTest extends ServerTest {

    /** One sure reward (items, money, a command); the other reward only shows in the spin. */
    static final String PRIZES = """
            crates:
              prize:
                display-name: "Prize"
                duration: 1s
                rewards:
                  - id: all
                    items: [{material: DIAMOND, amount: 2}]
                    money: 250
                    commands: ["key give %player% vip 3"]
                  - id: shown
                    permission: nobody.has.this
                    items: [GOLD_BLOCK]
              vip:
                display-name: "VIP"
                permission: crates.vip
                rewards:
                  - items: [EMERALD]
            """;

    /**
     * Counts only the virtual keys kept per player; key items in the inventory are counted
     * separately by physicalKeys and together by totalKeys.
     */
    private int keys(String player, String crate) {
        return core().crates().virtualKeys(player(player).getUniqueId(), crate);
    }

    @Test
    void helpShowsTheAdminPartToAdminsAndTheListMarksCratesBeyondTheFreeTwo() {
        String admin = run("join Steve", "op Steve", "as Steve crate");
        assertTrue(admin.contains("[Steve] /crate open <crate>"), admin);
        assertTrue(admin.contains("[Steve] /crate setblock <crate>"), admin);
        String player = run("join Alex", "as Alex crate");
        assertTrue(player.contains("[Alex] /crate list"), player);
        assertFalse(player.contains("setblock"), player);

        // Each crate line shows the reward count and this player's keys. Vote is marked locked
        // because the free edition serves only two of the three crates.
        String list = run("key give Alex basic 2", "as Alex crate list");
        assertTrue(list.contains("[Alex] basic - Basic Crate (4 rewards, your keys: 2)\n"), list);
        assertTrue(list.contains("[Alex] magic - Magic Crate (3 rewards, your keys: 0)\n"), list);
        assertTrue(list.contains("[Alex] vote - Vote Crate (2 rewards, your keys: 0) [locked]\n"), list);
    }

    @Test
    void openSpendsAKeyAnimatesAndDeliversTheLoggedRewardOrIsRefused() throws Exception {
        crates(PRIZES);
        run("join Steve");
        assertTrue(run("as Steve crate open nope").contains("[Steve] [CrazyChest] Unknown crate: nope"));
        assertTrue(run("as Steve crate open prize").contains("[Steve] [CrazyChest] You have no key for Prize."));
        Thread.sleep(400); // each attempt starts the 400 ms double-open guard
        run("key give Steve vip 1");
        // The vip crate needs crates.vip, which Steve lacks, so holding its key does not let him
        // open it.
        assertTrue(run("as Steve crate open vip").contains("[Steve] [CrazyChest] You do not have permission"));
        Thread.sleep(400);
        // 2304 stone fills all 36 main slots; the open is refused for lack of room, and the next
        // line shows the key was not spent.
        run("key give Steve prize 2", "give Steve STONE 2304");
        assertTrue(run("as Steve crate open prize").contains("[Steve] [CrazyChest] Make room in your inventory first."));
        assertEquals(2, keys("Steve", "prize"));
        player("Steve").getInventory().clear();
        Thread.sleep(400);

        // The key is spent as the spin starts, taking prize keys from 2 to 1 before any reward is
        // chosen.
        String start = run("as Steve crate open prize", "view Steve");
        assertTrue(start.contains("view Steve: \"Opening Prize\""), start);
        assertEquals(1, keys("Steve", "prize"));
        // Three snapshots of the strip row, six apart; the Set drops equal frames, so more than
        // one distinct entry proves the row moved.
        Set<String> frames = Set.of(strip(start), strip(run("wait 6", "view Steve")), strip(run("wait 6", "view Steve")));
        assertTrue(frames.size() > 1, "the strip moves: " + frames);

        // Only "all" can be won, since "shown" needs a permission nobody has. It pays 2 diamonds
        // and $250 and runs "key give %player% vip 3", which takes Steve's vip keys from 1 to 4.
        String end = run("wait 80");
        assertTrue(end.contains("[Steve] [CrazyChest] You won Diamond ($250.00) from Prize!"), end);
        assertTrue(run("inv Steve").contains("0: DIAMOND x2"));
        assertTrue(run("money Steve").contains("Steve: $250.00"));
        assertEquals(1 + 3, keys("Steve", "vip"), "the reward's console command ran");
        // History is asked for up to 5 entries, and the single spin leaves exactly one, naming the
        // crate id and the reward id.
        List<KeyRepository.LogEntry> log = core().keyRepository().history(player("Steve").getUniqueId(), 5);
        assertEquals(1, log.size());
        assertEquals("prize", log.get(0).crate());
        assertEquals("all", log.get(0).reward());
    }

    /** The strip row (slots 9-17) of a printed view. */
    private static String strip(String view) {
        // Keeps the printed slot lines for 9 through 17; the word boundary stops the pattern from
        // also matching longer numbers that start with those digits.
        return view.lines().filter(l -> l.matches("  (9|1[0-7])\\b.*")).toList().toString();
    }

    @Test
    void previewListsRewardsWithChancesAndKeysAndOpensFromIt() {
        run("join Steve");
        String preview = run("as Steve crate preview basic", "view Steve");
        assertTrue(preview.contains("view Steve: \"Basic Crate\""), preview);
        assertTrue(preview.contains("10: IRON_INGOT x16"), preview);
        assertTrue(preview.contains("| Chance: 50% (weight 50)"), preview);
        assertTrue(preview.contains("| Payout: $500.00"), preview);
        assertTrue(preview.contains("| Total: 0"), preview);
        // With no key at all, the preview has no quick-open button.
        assertFalse(preview.contains("Open Basic Crate"), "no quick open without a key");
        assertTrue(run("as Steve crate preview nope").contains("Unknown crate: nope"));

        run("key give Steve basic 1", "key givephysical Steve basic 1");
        preview = run("as Steve crate preview basic", "view Steve");
        // The total adds the one key item and the one virtual key, giving 2.
        assertTrue(preview.contains("| Total: 2\n      | Key items: 1\n      | Virtual: 1"), preview);
        assertTrue(preview.contains("23: TRIPWIRE_HOOK x1 \"Open Basic Crate\""), preview);
        // Clicking the quick-open button at slot 23 starts a spin, and the total drops from 2 to
        // 1.
        String opened = run("click Steve 23", "wait 1", "view Steve");
        assertTrue(opened.contains("view Steve: \"Opening Basic Crate\""), opened);
        assertEquals(1, core().crates().totalKeys(player("Steve"), "basic"));
    }

    @Test
    void setblockAndRemoveblockManageStationsWithTheirHologram() throws Exception {
        run("join Steve", "op Steve", "setblock 3 65 0 CHEST");
        // Without a looked-at block there is no target, so setblock refuses even with a valid
        // crate.
        assertTrue(run("as Steve crate setblock basic").contains("[Steve] [CrazyChest] Look at a block first."));
        assertTrue(run("as Steve crate setblock").contains("Usage: /crate setblock <crate>"));
        String set = run("look Steve 3 65 0", "as Steve crate setblock basic", "entities");
        assertTrue(set.contains("[Steve] [CrazyChest] This block is now the crate Basic Crate."), set);
        assertTrue(set.contains("Text Display \"Basic Crate | Right-click to open"), set);
        // Alex is not op, so removing the station is refused and it stays for the restart check.
        assertTrue(run("join Alex", "look Alex 3 65 0", "as Alex crate removeblock").contains("[Alex] [CrazyChest] You do not have permission"));

        // Waits for the station's background write before the restart, so the reloaded server
        // finds it in storage.
        server.awaitAsync();
        restart();
        assertTrue(run("wait 40", "entities").contains("Text Display \"Basic Crate | Right-click to open"), "kept and shown again");

        String removed = run("join Steve", "look Steve 3 65 0", "as Steve crate removeblock", "entities");
        assertTrue(removed.contains("[Steve] [CrazyChest] The crate was removed."), removed);
        assertFalse(removed.contains("Text Display"), removed);
        // Steve still looks at the same block, which is now no longer a station.
        assertTrue(run("as Steve crate removeblock").contains("This block is not a crate."));
    }

    @Test
    void reloadReadsCratesYmlAgainForAdminsOnly() throws Exception {
        // crates() reloads the crate file and returns the reload output, which is checked before
        // the new list.
        String reload = crates(PRIZES);
        assertTrue(reload.contains("[CrazyChest] Configuration reloaded."), reload);
        String list = run("crate list");
        assertTrue(list.contains("prize - Prize (2 rewards, your keys: 0)"), list);
        // The bundled basic crate is gone from the list, so PRIZES replaced the crate set rather
        // than adding to it.
        assertFalse(list.contains("basic"), list);
        assertTrue(run("join Alex", "as Alex crate reload").contains("[Alex] [CrazyChest] You do not have permission"));
    }
}
