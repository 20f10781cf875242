/*
 * Builds crates from YAML strings with Crate.fromConfig and checks roll and chanceOf directly.
 * Each reward's share is its weight over the total. A reward with a permission is left out for
 * players lacking it and for a null player, and a roll with no allowed reward gives null.
 * rewards-per-open makes one opening draw several times.
 */
package com.cydanex.crazychest.crate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Crate rolls: weights and chances, rewards held back by a permission, null rolls, rewards per open. */
class CrateRollTest extends ServerTest {

    /**
     * Parses the YAML as a single crate named test, without going through the plugin's crate file.
     */
    private static Crate crate(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        return Crate.fromConfig("test", config, Logger.getLogger("test"));
    }

    /**
     * Rolls 2000 times and counts the results by reward id, with null rolls counted under "null".
     */
    private static Map<String, Integer> rolls(Crate crate, Player player) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < 2000; i++) {
            CrateReward reward = crate.roll(player);
            counts.merge(reward == null ? "null" : reward.getId(), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    void weightsGiveTheChancesAndPermissionsDecideWhoCanWin() throws Exception {
        Crate crate = crate("""
                rewards:
                  - {id: common, weight: 6, items: [STONE]}
                  - {id: old, chance: 3, items: [DIRT]}
                  - {id: zero, weight: 0, items: [SAND]}
                  - {id: vip, weight: 10, permission: crates.vip, items: [DIAMOND]}
                """);
        // Weights 6, 3, 1 and 10 total 20, giving 30, 15, 5 and 50 percent; chanceOf takes no
        // player, so the vip reward counts here.
        assertEquals(30.0, crate.chanceOf(crate.getRewards().get(0)), 1e-9);
        assertEquals(15.0, crate.chanceOf(crate.getRewards().get(1)), 1e-9, "chance is read when weight is absent");
        assertEquals(5.0, crate.chanceOf(crate.getRewards().get(2)), 1e-9, "a weight below 1 counts as 1");
        assertEquals(50.0, crate.chanceOf(crate.getRewards().get(3)), 1e-9);

        run("join Steve", "join Alex", "perm Alex crates.vip");
        Map<String, Integer> steve = rolls(crate, player("Steve"));
        assertFalse(steve.containsKey("vip"), steve.toString());
        // Without vip the weights are 6:3:1, so about 1200, 600 and 200 of the 2000 rolls are
        // expected.
        assertTrue(steve.get("common") > steve.get("old") && steve.get("old") > steve.get("zero"), steve.toString());
        // With the permission, vip holds half the weight, about 1000 of 2000, so 700 leaves a wide
        // margin.
        assertTrue(rolls(crate, player("Alex")).get("vip") > 700);
        // A null player is treated like one holding no permission.
        assertFalse(rolls(crate, null).containsKey("vip"));
    }

    @Test
    void aCrateNobodyMayWinRollsNullAndOneWithoutRewardsIsEmpty() throws Exception {
        Crate locked = crate("rewards: [{permission: crates.vip, items: [DIAMOND]}]");
        run("join Steve");
        assertFalse(locked.isEmpty());
        // Its one reward is out of reach, so the crate is not empty, yet every roll is null.
        assertNull(locked.roll(player("Steve")));
        assertNull(locked.roll(null));
        // An entry that is not a map is skipped, leaving no rewards.
        Crate empty = crate("rewards: [not-a-map]");
        assertTrue(empty.isEmpty());
        assertNull(empty.roll(player("Steve")));
    }

    @Test
    void eachOpeningDrawsRewardsPerOpenTimes() throws Exception {
        // A rewards-per-open below 1 is read as 1.
        assertEquals(1, crate("rewards-per-open: 0\nrewards: [{items: [STONE]}]").getRewardsPerOpen());
        crates("""
                crates:
                  triple:
                    rewards-per-open: 3
                    duration: 1s
                    rewards: [{id: gem, items: [DIAMOND]}]
                """);
        // The one-second duration lets the opening finish within the wait.
        String out = run("join Steve", "key give Steve triple 1", "as Steve crate open triple", "wait 80");
        // Splitting with limit -1 gives one more piece than there are matches, so three wins make
        // four pieces.
        assertEquals(3, out.split("You won Diamond", -1).length - 1, out);
        assertTrue(run("inv Steve").contains("0: DIAMOND x3"));
        // Each of the three draws is stored as its own history entry.
        assertEquals(3, core().keyRepository().history(player("Steve").getUniqueId(), 10).size());
    }
}
