/*
 * Tests breaking plug-in chests, and keeping their blocks safe from world changes, through console
 * lines and chestAt lookups. The first test follows one chest's instance id from the block into
 * the dropped item and back into a new block, across a restart, together with its contents. The
 * second fills a UNIT-storage type and shows that a break first hands the units back into the
 * owner's inventory before the block goes. The third fires explosions, fire, fading, liquid, block
 * changes, growth and pistons at two chests and checks that both blocks stay.
 */
package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;
import com.cydanex.crazychest.item.ChestBlockItem;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 28 and 29: breaking a chest, and chest blocks the world cannot take. */
class ChestBreakTest extends ServerTest {

    @Test
    void onlyTheOwnerOrAnAdminBreaksItAndTheDroppedItemKeepsTheChest() throws Exception {
        run("join Steve", "join Alex", "scc give Steve sellchest", "place Steve 0 65 0");
        feed(0, 65, 0, "WHEAT", 20);
        UUID id = chestAt(0, 65, 0).getInstanceId();
        // Alex is refused as not the owner; Steve, the owner, is told the chest is not empty and
        // asked to sneak.
        String out = run("break Alex 0 65 0", "break Steve 0 65 0");
        assertTrue(out.contains("[Alex] [CrazyChest] This chest is not yours."), out);
        assertTrue(out.contains("[Steve] [CrazyChest] This chest still holds 20 items. Sneak and break it again"), out);
        // Neither attempt removed the chest: the same instance still sits at the spot.
        assertEquals(id, chestAt(0, 65, 0).getInstanceId());

        // As an operator, Alex may break Steve's chest, and sneaking confirms breaking a chest
        // that still holds items.
        out = run("op Alex", "break Alex 0 65 0 sneak", "block 0 65 0");
        assertTrue(out.contains("[Alex] [CrazyChest] You picked up your Sell Chest."), out);
        assertTrue(out.contains("minecraft:air at 0 65 0"), out);
        assertNull(chestAt(0, 65, 0));
        // The dropped item is found among the world's entities by the instance id that
        // ChestBlockItem reads from its stack.
        ItemStack dropped = Bukkit.getWorld("world").getEntities().stream()
                .filter(entity -> entity instanceof Item).map(entity -> ((Item) entity).getItemStack())
                .filter(stack -> ChestBlockItem.instanceId(stack).isPresent()).findFirst().orElseThrow();
        assertEquals(id, ChestBlockItem.instanceId(dropped).orElseThrow());

        // Picked up and placed again, it is the same chest with its wheat, after a restart too.
        player("Steve").getInventory().setItemInMainHand(dropped);
        assertTrue(run("place Steve 3 65 0").contains("Placed a Sell Chest."));
        server.awaitAsync();
        // After the restart, the chest is loaded from storage at its new spot, with the same id
        // and its 20 wheat.
        restart();
        ChestInstance chest = chestAt(3, 65, 0);
        assertEquals(id, chest.getInstanceId());
        assertEquals(20, core().chests().countItems(chest));
    }

    @Test
    void aUnitChestHandsItsUnitsBackBeforeItBreaks() throws Exception {
        // Adds a BARREL-block bin type with UNIT storage as the first entry under types.
        edit("chesttypes.yml", "types:\n", "types:\n  bin:\n    display-name: Bin\n    block-material: BARREL\n"
                + "    storage-mode: UNIT\n");
        run("scc reload", "join Steve", "scc give Steve bin", "place Steve 0 65 0");
        feed(0, 65, 0, "COBBLESTONE", 64);
        feed(0, 65, 0, "COBBLESTONE", 64);
        // Two feeds of 64 put 128 cobblestone in the unit slot.
        assertEquals(128, chestAt(0, 65, 0).unitSlot().getStoredWhole());

        // 2240 dirt is 35 stacks of 64, which leaves one of the 36 slots free: the break hands out
        // a single 64 and keeps the chest.
        String out = run("give Steve DIRT 2240", "break Steve 0 65 0");
        assertTrue(out.contains("[Steve] [CrazyChest] Your inventory is full: 64 items are still stored."), out);
        assertTrue(out.contains("[Steve] [CrazyChest] Took out 64 Cobblestone."), out);
        assertEquals(64, chestAt(0, 65, 0).unitSlot().getStoredWhole());

        // Emptying slot 0 makes room for the last 64, so the next break empties the bin and picks
        // it up.
        player("Steve").getInventory().setItem(0, null);
        out = run("break Steve 0 65 0");
        assertTrue(out.contains("You picked up your Bin."), out);
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), player("Steve").getInventory().getItem(0));
        // The first break's stack landed in slot 35, the one slot the dirt left free.
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), player("Steve").getInventory().getItem(35));
    }

    @Test
    void chestBlocksOutlastExplosionsFireFadingLiquidGrowthAndPistons() throws Exception {
        // A type whose block a piston could move (vanilla keeps chests and hoppers in place).
        edit("chesttypes.yml", "block-material: HOPPER", "block-material: GOLD_BLOCK");
        run("scc reload", "join Steve", "scc give Steve sellchest", "scc give Steve hopperchest",
                "place Steve 2 65 0", "slot Steve 1", "place Steve 6 65 0", "setblock 3 65 0 STONE");
        // Each line tries a different world change at or next to the two chests; the cancelled
        // ones are reported in the output.
        String out = run("explode 2 66 0 3", "explode 6 66 0 3 block", "burn 2 65 0", "fade 2 65 0",
                "flow 2 65 0", "flow 6 65 0 lava", "change 2 65 0 AIR", "grow 2 65 0", "piston 5 65 0 east",
                "piston 8 65 0 west retract", "block 2 65 0", "block 3 65 0", "block 6 65 0");
        for (String refused : new String[] {"burning cancelled", "fading cancelled", "flow cancelled", "change cancelled"}) {
            assertTrue(out.contains(refused), out);
        }
        // No piston pushed or pulled either chest block.
        assertFalse(out.contains("piston moved"), out);
        assertTrue(out.contains("minecraft:chest[facing=north,type=single] at 2 65 0"), out);
        // The explosion still took the stone beside the sell chest, so the plug-in kept its own
        // block out of the blast rather than cancelling the blast.
        assertTrue(out.contains("minecraft:air at 3 65 0"), out);
        // The hopper chest's block, now GOLD_BLOCK after the edit, survived the block explosion
        // and both pistons.
        assertTrue(out.contains("minecraft:gold_block at 6 65 0"), out);
        assertNotNull(chestAt(2, 65, 0));
        assertNotNull(chestAt(6, 65, 0));
    }
}
