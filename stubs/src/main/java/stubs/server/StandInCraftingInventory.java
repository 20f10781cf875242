// Stand-in server (the host's part): a crafting grid: slot 0 the result, then the 2x2 (player) or 3x3 matrix.
package stubs.server;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public final class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    private Recipe recipe;

    /** type CRAFTING (the player's 2x2 grid) or WORKBENCH (3x3). */
    public StandInCraftingInventory(InventoryType type, InventoryHolder holder) {
        super(type, type.getDefaultSize(), type.getDefaultTitle(), holder);
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    /** The recipe the matrix matched when the grid was last worked out (StandInClicks.prepareCraft), or null. */
    @Override
    public Recipe getRecipe() {
        return recipe;
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
