// Stand-in server (the host's part): the vanilla enchantments of Registry.ENCHANTMENT.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

/**
 * Builds the vanilla enchantments from a fixed table of key and maximum level; unlike the game's,
 * each one here carries only those two values.
 */
public final class StandInEnchantment extends Enchantment {
    private final NamespacedKey key;
    private final int maxLevel;

    private StandInEnchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
    }

    static List<Enchantment> vanilla() {
        String[] table = {
            "protection:4", "fire_protection:4", "feather_falling:4", "blast_protection:4", "projectile_protection:4",
            "respiration:3", "aqua_affinity:1", "thorns:3", "depth_strider:3", "frost_walker:2", "binding_curse:1",
            "soul_speed:3", "swift_sneak:3", "sharpness:5", "smite:5", "bane_of_arthropods:5", "knockback:2",
            "fire_aspect:2", "looting:3", "sweeping_edge:3", "efficiency:5", "silk_touch:1", "unbreaking:3",
            "fortune:3", "power:5", "punch:2", "flame:1", "infinity:1", "luck_of_the_sea:3", "lure:3", "loyalty:3",
            "impaling:5", "riptide:3", "channeling:1", "multishot:1", "quick_charge:3", "piercing:4", "density:5",
            "breach:4", "wind_burst:3", "mending:1", "vanishing_curse:1"};
        List<Enchantment> list = new ArrayList<>();
        for (String entry : table) {
            String[] parts = entry.split(":");
            list.add(new StandInEnchantment(parts[0], Integer.parseInt(parts[1])));
        }
        return list;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
