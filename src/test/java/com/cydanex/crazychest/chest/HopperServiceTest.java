/*
 * Tests hopper chests in a running server: first, linking one to a block through its menu's link
 * button. It then tests HopperService.push, called by hand with the chest and its type, which
 * returns how many items it moved. push sends items to a whitelist column's target, then to a
 * blacklist column's target, and otherwise to the chest's link, within a budget per pass. The
 * autosmelt and compact perks rework the buffer before routing.
 */
package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 38 (linking a hopper chest) and how HopperService routes its buffer. */
class HopperServiceTest extends ServerTest {

    /**
     * A block on the row the tests use: y 65, z 0.
     */
    private static Location at(int x) {
        return new Location(Bukkit.getWorld("world"), x, 65, 0);
    }

    /**
     * The inventory at that spot, as HopperService finds it.
     */
    private Inventory chest(int x) {
        return core().hoppers().inventoryAt(at(x));
    }

    @Test
    void theLinkButtonThenARightClickLinksTheHopperChest() {
        run("join Steve", "scc give Steve hopperchest", "place Steve 4 65 0", "setblock 8 65 0 CHEST",
                "setblock 6 65 0 STONE");
        // Slot 46 is the link button. The stone is refused, and so is the hopper chest's own
        // block, which makes the two refusals counted below.
        String out = run("use Steve 4 65 0", "click Steve 46", "use Steve 6 65 0", "use Steve 4 65 0", "click Steve 46",
                "use Steve 4 65 0");
        assertTrue(out.contains("[Steve] [CrazyChest] Right-click the block to link."), out);
        assertTrue(out.contains("[Steve] [CrazyChest] That block cannot be linked."), out);
        assertEquals(2, out.split("That block cannot be linked", -1).length - 1, out);
        // The failed attempts leave the chest unlinked.
        assertNull(chestAt(4, 65, 0).getLinkLocation());

        out = run("use Steve 4 65 0", "click Steve 46", "use Steve 8 65 0");
        assertTrue(out.contains("[Steve] [CrazyChest] Linked to 8 65 0."), out);
        server.tick(1);
        out = run("view Steve");
        assertTrue(out.contains("view Steve: \"Hopper (level 0) 1/3\""), out);
        assertTrue(out.contains("| Target: 8 65 0"), out);
        assertEquals(at(8), chestAt(4, 65, 0).getLinkLocation());
    }

    @Test
    void pushRoutesByWhitelistThenBlacklistThenTheDefaultLinkWithinItsBudget() {
        run("join Steve", "scc give Steve hopperchest", "place Steve 4 65 0", "setblock 8 65 0 CHEST",
                "setblock 10 65 0 CHEST", "setblock 12 65 0 CHEST");
        ChestInstance hopper = chestAt(4, 65, 0);
        HopperFilter onlyIron = hopper.filter(0);
        onlyIron.setItem(new ItemStack(Material.IRON_INGOT));
        onlyIron.setTarget(at(8));
        HopperFilter allButDirt = hopper.filter(1);
        allButDirt.setItem(new ItemStack(Material.DIRT));
        allButDirt.setMode(HopperFilter.Mode.BLACKLIST);
        allButDirt.setTarget(at(10));
        hopper.setLink("world", 12, 65, 0);
        hopper.getContainer(0).addItem(new ItemStack(Material.IRON_INGOT, 10), new ItemStack(Material.COBBLESTONE, 64),
                new ItemStack(Material.DIRT, 7));

        // 64 items a pass at level 0: the dirt waits for the next one.
        assertEquals(64, core().hoppers().push(hopper, core().chests().typeOf(hopper)));
        assertEquals(new ItemStack(Material.IRON_INGOT, 10), chest(8).getItem(0));
        assertEquals(new ItemStack(Material.COBBLESTONE, 54), chest(10).getItem(0));
        // The second pass moves the last 10 cobblestone, then sends the 7 dirt, which no column
        // claims, to the link at x 12: 10 + 7 = 17.
        assertEquals(17, core().hoppers().push(hopper, core().chests().typeOf(hopper)));
        assertEquals(new ItemStack(Material.COBBLESTONE, 64), chest(10).getItem(0));
        assertEquals(new ItemStack(Material.DIRT, 7), chest(12).getItem(0));
    }

    @Test
    void autosmeltAndCompactPerksWorkTheBufferBeforeRouting() {
        run("join Steve", "scc give Steve hopperchest", "place Steve 4 65 0", "setblock 8 65 0 CHEST");
        ChestInstance hopper = chestAt(4, 65, 0);
        hopper.addPerk("autosmelt");
        hopper.addPerk("compact");
        HopperFilter blocks = hopper.filter(0);
        blocks.setItem(new ItemStack(Material.IRON_BLOCK));
        blocks.setTarget(at(8));
        hopper.setLink("world", 8, 65, 0);
        Inventory buffer = hopper.getContainer(0);
        buffer.addItem(new ItemStack(Material.RAW_IRON, 20));

        // 20 raw iron smelt to 20 ingots, 18 pack into 2 blocks; the 2 left wait for more.
        assertEquals(2, core().hoppers().push(hopper, core().chests().typeOf(hopper)));
        assertEquals(new ItemStack(Material.IRON_BLOCK, 2), chest(8).getItem(0));
        assertEquals(new ItemStack(Material.IRON_INGOT, 2), buffer.getItem(buffer.first(Material.IRON_INGOT)));

        // Switched off, the perk leaves the ore as it is.
        hopper.togglePerk("autosmelt");
        buffer.addItem(new ItemStack(Material.RAW_GOLD, 3));
        core().hoppers().push(hopper, core().chests().typeOf(hopper));
        // Raw gold, claimed by no column, goes through the link to the same chest at x 8, next to
        // the blocks.
        assertEquals(new ItemStack(Material.RAW_GOLD, 3), chest(8).getItem(1));
    }
}
