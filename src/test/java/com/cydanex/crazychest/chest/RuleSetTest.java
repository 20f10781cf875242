package com.cydanex.crazychest.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** What a chest does with a material: its rule, or by price when the rule is AUTO. */
class RuleSetTest {

    @Test
    void autoSellsWhatHasAPriceAndKeepsTheRestWhileExplicitRulesWin() {
        RuleSet rules = new RuleSet();
        assertEquals(Disposition.SELL, rules.decide(Material.WHEAT, true));
        assertEquals(Disposition.KEEP, rules.decide(Material.WHEAT, false));
        rules.set(Material.WHEAT, Disposition.VOID);
        assertEquals(Disposition.VOID, rules.decide(Material.WHEAT, true));

        // Backwards from AUTO is VOID; forwards from VOID is AUTO again, which is not stored.
        assertEquals(Disposition.VOID, rules.cycle(Material.DIRT, false));
        assertEquals(Disposition.AUTO, rules.cycle(Material.DIRT, true));
        rules.cycle(Material.WHEAT, true);
        assertTrue(rules.isEmpty());
    }
}
