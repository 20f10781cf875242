/*
 * Loads a crate of five rewards from YAML and applies them straight to a player with apply,
 * without any opening. The effects are then read from the chat transcript, the economy,
 * experience, key balances, the inventory and the world's entities. It covers money, experience
 * and levels, console commands with the %player%, %crate% and %uuid% placeholders, a display item
 * given as the prize, a serialized ItemStack, and an enchantment list with a bad entry.
 */
package com.cydanex.crazychest.crate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** What a reward hands over: payouts of each kind, console commands, a display-only grant, items that do not fit. */
class CrateRewardTest extends ServerTest {

    @Test
    void payoutsCommandsAndDisplayOnlyGrantsAreDelivered() throws Exception {
        crates("""
                crates:
                  gifts:
                    display-name: "Gifts"
                    rewards:
                      - id: pay
                        amount: 40
                        xp: 30
                        xp-levels: 2
                        payouts: {xp: 7}
                        commands: ["key give %player% %crate% 2", "key balance %uuid%"]
                      - id: shown
                        display: {material: NAME_TAG, name: "&bTag"}
                      - id: kept
                        keep-name: true
                        display: {material: NAME_TAG, name: "&bTag"}
                      - id: serialized
                        display: {"==": org.bukkit.inventory.ItemStack, type: EMERALD, amount: 2}
                      - id: enchanted
                        items: [{material: DIAMOND_SWORD, enchantments: ["sharp ness:2", "unbreaking:3"]}]
                """);
        run("join Steve");
        Player steve = player("Steve");
        Crate gifts = core().crates().getCrate("gifts").orElseThrow();
        // A serialized stack is read whole; an enchantment name that is no key is skipped alone.
        ItemStack serialized = gifts.getRewards().get(3).getDisplay();
        assertEquals(Material.EMERALD, serialized.getType());
        assertEquals(2, serialized.getAmount());
        // "sharp ness" is not a valid key and is dropped, while unbreaking:3 is still applied.
        assertEquals(Map.of(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking")), 3),
                gifts.getRewards().get(4).getItems().get(0).getEnchantments());

        core().crates().apply(steve, gifts, gifts.getRewards().get(0));
        // The reward's commands are seen in the output of the wait that follows.
        String out = run("wait 1");
        assertTrue(server.server().transcript().contains("[Steve] [CrazyChest] You won Gold Ingot ($40.00, 7 XP, 2 levels) from Gifts!"),
                server.server().transcript().toString());
        assertTrue(run("money Steve").contains("$40.00"), "amount stands for money");
        assertEquals(7, steve.getTotalExperience(), "payouts: overrides the xp shortcut");
        // The 7 experience points reach level 1, and xp-levels adds 2 more.
        assertEquals(1 + 2, steve.getLevel());
        // %player% and %crate% were filled in, so the command gave two gifts keys.
        assertEquals(2, core().crates().virtualKeys(steve.getUniqueId(), "gifts"));
        assertFalse(out.contains("[Steve] [CrazyChest] You received"), "a reward's command delivers quietly");
        // %uuid% is replaced by the player's UUID, which the key command answers with a not-found
        // message.
        assertTrue(out.contains("Player " + steve.getUniqueId() + " not found."), out);

        core().crates().apply(steve, gifts, gifts.getRewards().get(1));
        assertTrue(run("inv Steve").contains("0: NAME_TAG x1\n"), "the display itself, its plain name dropped");
        // 2240 stone is 35 stacks of 64, which fills every storage slot left beside the name tag,
        // so the next item cannot fit.
        run("give Steve STONE 2240");
        core().crates().apply(steve, gifts, gifts.getRewards().get(2));
        assertTrue(run("entities").contains("Item NAME_TAG x1 \"Tag\""), "kept name; dropped at the feet when full");
    }
}
