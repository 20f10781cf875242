/*
 * Tests placing chest items through the console, reading chat, block states and display entities
 * from what the lines print. It checks: a successful placement with its model and hologram; the
 * edition's caps on types, chests and players; per-type, per-chunk and total limits raised by
 * permission nodes. It also checks refusals for a blacklisted world, a missing permission, another
 * player's item and a duplicate. Finally, it checks that a vanilla double chest next door stays
 * joined, and that a Turkish default locale does not break mode and billboard names.
 */
package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.junit.jupiter.api.Test;

/** Job 27: placing a chest item, with every placement check ChestListener makes. */
class ChestPlaceTest extends ServerTest {

    @Test
    void aPlacedChestItemBecomesTheBlockWithItsModelAndHologram() {
        String out = run("join Steve", "scc give Steve sellchest", "place Steve 0 65 2", "block 0 65 2", "entities");
        assertTrue(out.contains("[Steve] [CrazyChest] Placed a Sell Chest."), out);
        assertTrue(out.contains("minecraft:chest[facing=north,type=single] at 0 65 2"), out);
        // The model floats over the block's centre, 1.3 above its base: x 0 + 0.5, y 65 + 1.3, z 2
        // + 0.5.
        assertTrue(out.contains("Item Display CHEST at 0.5 66.3 2.5"), out);
        // A new chest starts at level 0 of 3 with nothing earned.
        assertTrue(out.contains("Text Display \"Sell Chest (level 0/3) | Earned: $0.00 | Manual selling"), out);
        ChestInstance chest = chestAt(0, 65, 2);
        assertEquals(player("Steve").getUniqueId(), chest.getOwnerId());
        assertEquals("sellchest", chest.getTypeId());
        // Placing used up the single item in Steve's hand.
        assertTrue(player("Steve").getInventory().getItemInMainHand().getType().isAir());
    }

    @Test
    void theFreeEditionAllowsTwoTypesThreeChestsAndTwentyPlayers() {
        // Even the limit bypass stays under the licence's three chests a player.
        run("join Steve", "perm Steve shadowcrazychest.limit.bypass", "scc give Steve sellchest 4",
                "scc give Steve hopperchest", "scc give Steve unitchest");
        // The four sell chests sit in slots 0 to 3, the hopper chest in 4 and the unit chest in 5.
        // The fourth sell chest meets the per-type limit of 3, the hopper chest meets the total of
        // 3, and the unit chest is refused as a third type.
        String out = run("place Steve 0 65 0", "slot Steve 1", "place Steve 2 65 0", "slot Steve 2",
                "place Steve 4 65 0", "slot Steve 3", "place Steve 6 65 0", "slot Steve 4", "place Steve 8 65 0",
                "slot Steve 5", "place Steve 10 65 0");
        assertTrue(out.contains("You have reached the limit of 3 Sell Chest chests."), out);
        assertTrue(out.contains("You have reached your limit of 3 chests."), out);
        assertTrue(out.contains("The chest type Unit Chest is locked: this edition allows 2 types."), out);
        assertEquals(3, core().chests().countPlacedBy(player("Steve").getUniqueId()));

        // Breaking one chest frees room under the chest limits, so the player cap is what refuses
        // the next placement.
        run("break Steve 0 65 0");
        // With Steve, that makes 21 players online.
        for (int i = 1; i <= 20; i++) run("join P" + i);
        out = run("slot Steve 3", "place Steve 6 65 0");
        assertTrue(out.contains("This server has reached the limit of 20 players for this edition."), out);
        // Back at 20 players, the same placement goes through.
        out = run("quit P20", "place Steve 6 65 0");
        assertTrue(out.contains("Placed a Sell Chest."), out);
    }

    @Test
    void typeChunkAndTotalLimitsRiseWithPermissions() throws Exception {
        // The sell chest type drops to one per player and one per chunk; the config edit below
        // sets the overall per-player total to one.
        edit("chesttypes.yml", "    max-placed-per-player: 3\n    max-per-chunk: 0",
                "    max-placed-per-player: 1\n    max-per-chunk: 1");
        edit("config.yml", "  max-placed-per-player: -1", "  max-placed-per-player: 1");
        run("scc reload", "join Steve", "scc give Steve sellchest 2", "place Steve 0 65 0", "slot Steve 1");
        assertTrue(run("place Steve 2 65 0").contains("You have reached the limit of 1 Sell Chest chests."));
        // Each permission lifts one limit to 2, so the next check in line becomes the refusal, in
        // the order type, chunk, total; both spots share a chunk.
        run("perm Steve shadowcrazychest.limit.sellchest.2");
        assertTrue(run("place Steve 2 65 0").contains("This chunk already holds 1 Sell Chest chests."));
        run("perm Steve shadowcrazychest.limit.chunk.sellchest.2");
        assertTrue(run("place Steve 2 65 0").contains("You have reached your limit of 1 chests."));
        run("perm Steve shadowcrazychest.limit.total.2");
        assertTrue(run("place Steve 2 65 0").contains("Placed a Sell Chest."));
    }

    @Test
    void aTotalPermissionDoesNotLowerAnUnlimitedTotal() {
        // A total permission of 1 does not cut the config's unlimited total of -1, so Steve's
        // second chest is placed.
        run("join Steve", "perm Steve shadowcrazychest.limit.total.1", "scc give Steve sellchest 2", "place Steve 0 65 0",
                "slot Steve 1");
        String out = run("place Steve 2 65 0");
        assertTrue(out.contains("Placed a Sell Chest."), out);
    }

    @Test
    void worldTypePermissionOwnerAndDuplicatesAreChecked() throws Exception {
        // The world is blacklisted, the sell chest type requires scc.sell, and a vault type with
        // ENDERCHEST storage is added first under types.
        edit("config.yml", "  blacklisted-worlds: []", "  blacklisted-worlds: [world]");
        edit("chesttypes.yml", "storage-mode: SELL\n    permission: \"\"", "storage-mode: SELL\n    permission: scc.sell",
                "types:\n", "types:\n  vault:\n    display-name: Vault\n    storage-mode: ENDERCHEST\n");
        run("scc reload", "join Steve", "join Alex", "scc give Steve vault", "scc give Steve sellchest");
        // The vault in slot 0 is refused for its storage mode, before the world blacklist is
        // checked.
        assertTrue(run("place Steve 0 65 0").contains("Only in the full edition: ender chests"));
        // The sell chest in slot 1 then meets the world blacklist.
        String out = run("slot Steve 1", "place Steve 0 65 0");
        assertTrue(out.contains("Chests cannot be placed in this world."), out);

        edit("config.yml", "  blacklisted-worlds: [world]", "  blacklisted-worlds: []");
        run("scc reload");
        // With the world allowed again, the missing scc.sell permission is what stops Steve.
        assertTrue(run("place Steve 0 65 0").contains("[Steve] [CrazyChest] You do not have permission to do that."));
        // Alex holds a copy of Steve's chest item: not his to place, and once placed, a duplicate.
        player("Alex").getInventory().setItemInMainHand(player("Steve").getInventory().getItem(1).clone());
        run("perm Alex scc.sell", "perm Steve scc.sell");
        // The copy names Steve as its owner, so Alex is refused even though he has the permission.
        assertTrue(run("place Alex 4 65 0").contains("[Alex] [CrazyChest] This chest is not yours."));
        assertTrue(run("place Steve 0 65 0").contains("Placed a Sell Chest."));
        run("op Alex");
        // As an operator, Alex passes the owner check, but the item's instance is already placed
        // at 0 65 0.
        assertTrue(run("place Alex 4 65 0").contains("This chest is already placed at world 0 65 0."));
        assertNull(chestAt(4, 65, 0));
    }

    @Test
    void placingBesideAVanillaDoubleChestLeavesItWhole() {
        // Two vanilla chests at x 1 and 2 join into a double chest before the plug-in chest goes
        // at x 0.
        String out = run("join Steve", "give Steve CHEST 2", "place Steve 1 65 0", "place Steve 2 65 0",
                "scc give Steve sellchest", "place Steve 0 65 0", "block 0 65 0", "block 1 65 0",
                "block 2 65 0");
        // The plug-in chest stays single, and the pair keeps its left and right halves.
        assertTrue(out.contains("chest[facing=north,type=single] at 0 65 0"), out);
        assertTrue(out.contains("chest[facing=north,type=left] at 1 65 0"), out);
        assertTrue(out.contains("chest[facing=north,type=right] at 2 65 0"), out);
    }

    @Test
    void aTurkishServerKeepsModeNamesAndBillboards() throws Exception {
        // A lower-case billboard name must still be read as VERTICAL.
        edit("chesttypes.yml", "billboard: FIXED", "billboard: vertical");
        run("scc reload", "join Steve");
        Locale before = Locale.getDefault();
        // Under tr-TR, upper-casing a dotless-i-free 'i' yields a dotted capital İ, which is what
        // this locale puts to the test; the finally block restores the old default for the tests
        // that follow.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            String out = run("scc give Steve unitchest", "scc give Steve sellchest", "inv Steve", "slot Steve 1",
                    "place Steve 0 65 0");
            assertTrue(out.contains("| Mode: Unit storage"), out);
            assertFalse(out.contains("[lang:") || out.contains("Invalid billboard"), out);
        } finally {
            Locale.setDefault(before);
        }
        // The placed model shows that the lower-case setting became Display.Billboard.VERTICAL.
        assertTrue(Bukkit.getWorld("world").getEntities().stream().anyMatch(entity -> entity instanceof ItemDisplay model
                && model.getBillboard() == Display.Billboard.VERTICAL));
    }
}
