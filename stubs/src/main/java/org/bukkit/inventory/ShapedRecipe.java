// Stand-in for the Paper API (org.bukkit.inventory.ShapedRecipe).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows;
    private Map<Character, RecipeChoice> ingredients = new HashMap<>();

    /**
     * The result is not checked here, while Paper rejects an air or empty result with
     * IllegalArgumentException.
     */
    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.output = new ItemStack(result);
    }

    /** One to three rows of one to three characters; a space is an empty slot. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        int lastLen = -1;
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            if (lastLen != -1 && lastLen != row.length()) throw new IllegalArgumentException("Crafting recipes must be rectangular");
            lastLen = row.length();
        }
        this.rows = shape.clone();
        Map<Character, RecipeChoice> newIngredients = new HashMap<>();
        for (String row : shape) {
            for (char c : row.toCharArray()) newIngredients.put(c, ingredients.get(c));
        }
        newIngredients.remove(' ');
        this.ingredients = newIngredients;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> result = new LinkedHashMap<>();
        for (Map.Entry<Character, RecipeChoice> entry : ingredients.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().clone());
        }
        return result;
    }

    public String[] getShape() {
        return rows.clone();
    }

    @Override
    public ItemStack getResult() {
        return output.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
