package com.cydanex.crazychest.chest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

/**
 * A cached view of the server recipe book, read from {@link Bukkit#recipeIterator()}.
 *
 * <p>Two things are extracted: furnace smelting results per input material, and shaped recipes
 * that compact 9 or 4 of a single ingredient into one block.</p>
 */
public final class HopperRecipes {

    /** A ×9 (or ×4) compaction into a block, read from a shaped recipe of one ingredient. */
    public record Compact(Material ingredient, int count) {
    }

    /**
     * These are static caches guarded by the class lock. A null smelting map means the cache has
     * not been built yet.
     */
    private static Map<Material, ItemStack> smelting;
    private static Map<Material, Compact> compacts;
    /** Ingredient → the block it compacts into. */
    private static Map<Material, Material> compactedInto;

    private HopperRecipes() {
    }

    /** Forgets the cached read; the next lookup walks the recipe book again. */
    public static synchronized void reset() {
        // Nulling smelting is what makes the next ensure() walk the recipe book again.
        smelting = null;
        compacts = null;
        compactedInto = null;
    }

    /** Builds the cache on first use. */
    private static synchronized void ensure() {
        if (smelting != null) {
            return;
        }
        Map<Material, ItemStack> smelted = new EnumMap<>(Material.class);
        Map<Material, Compact> compact = new EnumMap<>(Material.class);
        Map<Material, Material> reverse = new EnumMap<>(Material.class);

        Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            Recipe recipe;
            try {
                recipe = it.next();
            } catch (Throwable skip) {
                // One recipe that fails to load must not break the whole cache.
                continue;
            }
            if (recipe instanceof FurnaceRecipe furnace) {
                ItemStack result = furnace.getResult();
                if (result == null || result.getType().isAir()) {
                    continue;
                }
                // A smelting input can offer several materials; each maps to the same product.
                // First recipe wins.
                for (Material input : materialsOf(furnace.getInputChoice())) {
                    // The result is cloned so the cached product is a separate copy from the
                    // recipe's own stack.
                    smelted.putIfAbsent(input, result.clone());
                }
                continue;
            }
            if (recipe instanceof ShapedRecipe shaped) {
                ItemStack result = shaped.getResult();
                // Only recipes that give exactly one block item are considered for compaction.
                if (result == null || result.getAmount() != 1 || !result.getType().isBlock()) {
                    continue;
                }
                // Every slot of the shape must resolve to the same single material.
                Material ingredient = null;
                int count = 0;
                boolean compactable = true;
                for (String row : shaped.getShape()) {
                    for (char key : row.toCharArray()) {
                        // Shape characters with no choice entry resolve to no options, so shapes
                        // with empty slots never count as compactions.
                        RecipeChoice choice = shaped.getChoiceMap().get(key);
                        List<Material> options = choice == null ? List.of() : materialsOf(choice);
                        // A slot that accepts several materials disqualifies the recipe, because
                        // one ingredient must fill every slot.
                        if (options.size() != 1) {
                            compactable = false;
                            break;
                        }
                        if (ingredient == null) {
                            ingredient = options.get(0);
                        } else if (ingredient != options.get(0)) {
                            compactable = false;
                            break;
                        }
                        count++;
                    }
                    if (!compactable) {
                        break;
                    }
                }
                // 9 is a full 3×3 grid and 4 is a full 2×2 grid. Recipes whose result is their own
                // ingredient are excluded.
                if (compactable && ingredient != null && (count == 9 || count == 4)
                        && ingredient != result.getType()) {
                    // The first recipe found wins in each map. If an ingredient compacts into
                    // several blocks, blockOf keeps only the first of them.
                    compact.putIfAbsent(result.getType(), new Compact(ingredient, count));
                    reverse.putIfAbsent(ingredient, result.getType());
                }
            }
        }
        // Publish only once all three maps are complete; smelting goes last since it marks the
        // cache as built.
        compacts = compact;
        compactedInto = reverse;
        smelting = smelted;
    }

    private static List<Material> materialsOf(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.MaterialChoice materials) {
            return materials.getChoices();
        }
        // Exact choices are reduced to their materials, so any extra item data on those stacks is
        // ignored here.
        if (choice instanceof RecipeChoice.ExactChoice exact) {
            List<Material> out = new ArrayList<>();
            for (ItemStack stack : exact.getChoices()) {
                if (stack != null) {
                    out.add(stack.getType());
                }
            }
            return out;
        }
        return List.of();
    }

    /**
     * What smelting the given stack yields, scaled by its amount, or {@code null} when nothing does.
     */
    public static ItemStack smelted(ItemStack ingredient) {
        if (ingredient == null || ingredient.getType().isAir()) {
            return null;
        }
        ensure();
        ItemStack product = smelting.get(ingredient.getType());
        if (product == null) {
            return null;
        }
        ItemStack out = product.clone();
        // The product scales with the input amount. For example, 16 ores that each give 1 ingot
        // produce 16. A recipe amount of 0 counts as 1.
        out.setAmount(Math.max(1, product.getAmount()) * ingredient.getAmount());
        return out;
    }

    /** The compaction recipe that produces {@code block}, or {@code null} when there is none. */
    public static Compact compactOf(Material block) {
        if (block == null) {
            return null;
        }
        ensure();
        return compacts.get(block);
    }

    /** The block that {@code ingredient} compacts into, or {@code null} when there is none. */
    public static Material blockOf(Material ingredient) {
        if (ingredient == null) {
            return null;
        }
        ensure();
        return compactedInto.get(ingredient);
    }
}
