// Stand-in for the Paper API (org.bukkit.inventory.Recipe).
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
