// Stand-in for the Paper API (org.bukkit.enchantments.Enchantment): entries of Registry.ENCHANTMENT.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public abstract class Enchantment implements Keyed {
    public abstract int getMaxLevel();
}
