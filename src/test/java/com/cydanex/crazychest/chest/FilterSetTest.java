/*
 * Unit tests of FilterSet on its own, with no server. They check how accepts weighs the material
 * blacklist, the material whitelist and the custom whitelist, and how the toggle methods add, move
 * and remove entries.
 */
package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** A chest's whitelist and blacklist. */
class FilterSetTest {

    @Test
    void theBlacklistWinsAndAWhitelistAdmitsOnlyItsEntries() {
        FilterSet filters = new FilterSet();
        assertTrue(filters.accepts(Material.STONE), "empty lists accept everything");
        filters.toggleBlacklist(Material.STONE);
        assertFalse(filters.accepts(Material.STONE));
        assertTrue(filters.accepts(Material.DIRT));

        // toggleWhitelist returns true when it adds an entry; once the whitelist has any entry,
        // unlisted materials are refused.
        assertTrue(filters.toggleWhitelist(Material.WHEAT));
        assertFalse(filters.accepts(Material.DIRT));
        assertTrue(filters.accepts(Material.WHEAT));
        // Put on the whitelist, stone leaves the blacklist.
        assertTrue(filters.toggleWhitelist(Material.STONE));
        assertTrue(filters.accepts(Material.STONE));
        assertFalse(filters.blacklist().contains(Material.STONE));
        assertFalse(filters.toggleWhitelist(Material.WHEAT), "a second toggle removes it");
    }

    @Test
    void aCustomWhitelistAloneMakesMaterialsWhitelistOnly() {
        FilterSet filters = new FilterSet();
        filters.toggleCustomWhitelist("Oraxen:Ruby");
        // Custom ids are stored in lower case.
        assertTrue(filters.customWhitelist().contains("oraxen:ruby"));
        assertFalse(filters.accepts(Material.STONE));
        filters.clearWhitelist();
        // clearWhitelist also empties the custom list, since stone is accepted again.
        assertTrue(filters.accepts(Material.STONE));
    }
}
