/*
 * Checks money flowing through the economy bridge: sale payouts, level-up charges, refused
 * withdrawals, number formatting, and what happens when the economy plug-in is disabled, enabled
 * again or switched off in config.yml. Balances are read back with the money command, whose output
 * run returns.
 */
package com.cydanex.crazychest.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.UUID;

import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

/** The economy through the Vault stand-in (job 45), its refusals and its loss. */
class EconomyBridgeTest extends ServerTest {

    @Test
    void salesPayTheOwnerAndLevelUpsChargeThroughVault() {
        run("join Alex", "scc give Alex sellchest", "place Alex 0 64 2", "money Alex set 6000");
        // The chest is placed against the block at y 64, so it stands at 0 65 2, which is where
        // the diamonds are fed.
        feed(0, 65, 2, "DIAMOND", 2);
        String out = run("use Alex 0 65 2", "view Alex", "click Alex 31", "money Alex", "click Alex 22",
                "money Alex", "click Alex 22", "money Alex");
        assertTrue(out.contains("| Cost: $5,000.00"), out);
        // Two diamonds at $100 each pay $200.00, taking $6,000 to $6,200.00.
        assertTrue(out.contains("[Alex] [CrazyChest] Sold 2 items for $200.00.\n"), out);
        assertTrue(out.contains("Alex: $6,200.00"), out);
        assertTrue(out.contains("[Alex] [CrazyChest] Your Sell Chest is now level 1."), out);
        assertTrue(out.contains("[Alex] [CrazyChest] You need $15,000.00 for the next level."), out);
        // The first level costs $5,000.00 and leaves $1,200.00; the second click asks $15,000.00
        // and is refused, so the final balance is unchanged.
        assertTrue(out.endsWith("Alex: $1,200.00\n"), out);
        assertEquals(1, chestAt(0, 65, 2).getLevel());
    }

    @Test
    void withdrawRefusesWhatTheWalletCannotCover() {
        run("join Alex", "money Alex set 50");
        EconomyBridge economy = core().economy();
        UUID alex = player("Alex").getUniqueId();
        // More than the balance, zero and a negative amount are all refused, and the $50 stays
        // untouched.
        assertFalse(economy.withdraw(alex, 100, "test"));
        assertFalse(economy.withdraw(alex, 0, "test"));
        assertFalse(economy.withdraw(alex, -5, "test"));
        assertEquals(50.0, economy.balance(alex));
        assertTrue(economy.withdraw(alex, 20, "test"));
        assertEquals(30.0, economy.balance(alex));
        // With the economy hooked, amounts use its $ format whatever the language.
        assertEquals("$1,234.50", economy.formatIn("it", 1234.5));
    }

    @Test
    void withoutAnEconomyNothingIsSoldOrChargedAndAmountsArePlain() throws Exception {
        run("join Alex", "scc give Alex sellchest", "place Alex 0 64 2", "money Alex set 50");
        feed(0, 65, 2, "DIAMOND", 2);
        EconomyBridge economy = core().economy();
        PluginManager plugins = server.server().getPluginManager();
        plugins.disablePlugin(plugins.getPlugin("Vault"));
        String out = run("as Alex scc sellall");
        assertTrue(out.contains("[Alex] [CrazyChest] Nothing to sell."), out);
        // With no economy the number follows the Italian locale: dot grouping, a comma before the
        // decimals and no currency sign.
        assertEquals("1.234,5", economy.formatIn("it", 1234.5));
        assertFalse(economy.withdraw(player("Alex").getUniqueId(), 1, "test"));
        // Vault back: hooked again, the chest still holds its diamonds and sells them.
        plugins.enablePlugin(plugins.getPlugin("Vault"));
        // The economy is hooked again without a reload.
        assertTrue(run("as Alex scc sellall").contains("Sold 2 items for $200.00."));
        // The master switch off: the same, after a reload.
        edit("config.yml", "  enabled: true\n  # AUTO", "  enabled: false\n  # AUTO");
        run("scc reload");
        assertFalse(economy.isAvailable());
        assertFalse(economy.deposit(player("Alex").getUniqueId(), 5, "test"));
        // $50 plus the $200 sale makes $250.00, and the refused deposit of 5 leaves it there.
        assertEquals("Alex: $250.00", run("money Alex").strip());
    }
}
