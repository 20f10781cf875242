// Stand-in for the Paper API (org.bukkit.inventory.CraftingInventory).
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();
    ItemStack[] getMatrix();
    void setResult(ItemStack newResult);
    Recipe getRecipe();
}
