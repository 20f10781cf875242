/*
 * Unit tests of HopperFilter, one filter column of a hopper chest. They check how claims depends
 * on the mode, the item and the active flag. They also check how parse and serialize handle a
 * stored line whose mode and target cannot be read.
 */
package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** One filter column of a hopper chest. */
class HopperFilterTest {

    @Test
    void claimsByItsModeOnlyWhenConfiguredAndActive() {
        HopperFilter filter = new HopperFilter();
        ItemStack cobble = new ItemStack(Material.COBBLESTONE);
        ItemStack dirt = new ItemStack(Material.DIRT);
        // The first toggle switches the new column to blacklist mode.
        filter.toggleMode();
        assertFalse(filter.claims(dirt), "an empty blacklist column claims nothing");
        filter.toggleMode();
        filter.setItem(cobble);
        assertTrue(filter.claims(cobble));
        assertFalse(filter.claims(dirt));
        filter.toggleMode();
        assertFalse(filter.claims(cobble));
        assertTrue(filter.claims(dirt));
        // Switched inactive, the column claims nothing, even in blacklist mode.
        filter.toggleActive();
        assertFalse(filter.claims(dirt));
    }

    @Test
    void aDamagedStoredColumnKeepsItsItemAndDropsItsTarget() {
        // SIDEWAYS is not a mode, so the column falls back to WHITELIST; the target's y reads "x",
        // not a number, so the target is dropped.
        HopperFilter filter = HopperFilter.parse("DIRT;;SIDEWAYS;1;world;4;x;2");
        assertEquals(Material.DIRT, filter.getMaterial());
        assertEquals(HopperFilter.Mode.WHITELIST, filter.getMode());
        assertTrue(filter.isActive());
        assertFalse(filter.hasTarget());
        // With no target, serialize writes an empty world and zeros for x, y and z.
        assertEquals("DIRT;;WHITELIST;1;;0;0;0", filter.serialize());
    }
}
