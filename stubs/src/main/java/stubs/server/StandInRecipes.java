// Stand-in server (the host's part): a small set of vanilla recipes for Bukkit.recipeIterator():
// furnace smelting and 3x3/2x2 crafting (compactions into blocks, a few mixed shapes), and the
// matching of a crafting grid against them.
package stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;

/**
 * Builds a fixed list of vanilla recipes and finds the first shaped one that a crafting grid
 * matches; the list is far smaller than the game's recipe set.
 */
final class StandInRecipes {
    private StandInRecipes() {
    }

    private static final String SMELTING = "RAW_IRON IRON_INGOT, IRON_ORE IRON_INGOT, DEEPSLATE_IRON_ORE IRON_INGOT, "
            + "RAW_GOLD GOLD_INGOT, GOLD_ORE GOLD_INGOT, DEEPSLATE_GOLD_ORE GOLD_INGOT, RAW_COPPER COPPER_INGOT, "
            + "COPPER_ORE COPPER_INGOT, ANCIENT_DEBRIS NETHERITE_SCRAP, DIAMOND_ORE DIAMOND, EMERALD_ORE EMERALD, "
            + "COAL_ORE COAL, LAPIS_ORE LAPIS_LAZULI, REDSTONE_ORE REDSTONE, NETHER_QUARTZ_ORE QUARTZ, SAND GLASS, "
            + "RED_SAND GLASS, COBBLESTONE STONE, STONE SMOOTH_STONE, CLAY_BALL BRICK, NETHERRACK NETHER_BRICK, "
            + "CACTUS GREEN_DYE, KELP DRIED_KELP, POTATO BAKED_POTATO, BEEF COOKED_BEEF, PORKCHOP COOKED_PORKCHOP, "
            + "CHICKEN COOKED_CHICKEN, MUTTON COOKED_MUTTON, RABBIT COOKED_RABBIT, COD COOKED_COD, SALMON COOKED_SALMON";
    private static final String NINE = "IRON_INGOT IRON_BLOCK, GOLD_INGOT GOLD_BLOCK, DIAMOND DIAMOND_BLOCK, "
            + "EMERALD EMERALD_BLOCK, COAL COAL_BLOCK, REDSTONE REDSTONE_BLOCK, LAPIS_LAZULI LAPIS_BLOCK, "
            + "COPPER_INGOT COPPER_BLOCK, NETHERITE_INGOT NETHERITE_BLOCK, RAW_IRON RAW_IRON_BLOCK, "
            + "RAW_GOLD RAW_GOLD_BLOCK, RAW_COPPER RAW_COPPER_BLOCK, IRON_NUGGET IRON_INGOT, GOLD_NUGGET GOLD_INGOT, "
            + "WHEAT HAY_BLOCK, MELON_SLICE MELON, SLIME_BALL SLIME_BLOCK, BONE_MEAL BONE_BLOCK, "
            + "DRIED_KELP DRIED_KELP_BLOCK, NETHER_WART NETHER_WART_BLOCK";
    private static final String FOUR = "QUARTZ QUARTZ_BLOCK, SNOWBALL SNOW_BLOCK, CLAY_BALL CLAY, "
            + "AMETHYST_SHARD AMETHYST_BLOCK, HONEYCOMB HONEYCOMB_BLOCK, STRING WHITE_WOOL, BRICK BRICKS, "
            + "NETHER_BRICK NETHER_BRICKS, GLOWSTONE_DUST GLOWSTONE, STONE STONE_BRICKS, SAND SANDSTONE";

    static List<Recipe> vanilla() {
        List<Recipe> recipes = new ArrayList<>();
        for (String[] pair : pairs(SMELTING)) {
            // Every smelting recipe here yields 0.1 experience and takes 200 ticks, while the
            // game's experience varies by recipe (smelting iron gives 0.7).
            recipes.add(new FurnaceRecipe(key(pair[1] + "_from_smelting_" + pair[0]), new ItemStack(Material.valueOf(pair[1])),
                    Material.valueOf(pair[0]), 0.1f, 200));
        }
        // Only the nine plain logs make charcoal here; the game accepts the whole logs tag,
        // including stripped logs and wood.
        recipes.add(new FurnaceRecipe(key("charcoal"), new ItemStack(Material.CHARCOAL), new RecipeChoice.MaterialChoice(
                Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG, Material.JUNGLE_LOG, Material.ACACIA_LOG,
                Material.DARK_OAK_LOG, Material.MANGROVE_LOG, Material.CHERRY_LOG, Material.PALE_OAK_LOG), 0.15f, 200));
        for (String[] pair : pairs(NINE)) recipes.add(compact(pair, "###", "###", "###"));
        for (String[] pair : pairs(FOUR)) recipes.add(compact(pair, "##", "##"));
        // Only six plank kinds make a chest here, and the stick recipe below accepts oak planks
        // alone, where the game takes any planks.
        recipes.add(new ShapedRecipe(key("chest"), new ItemStack(Material.CHEST)).shape("###", "# #", "###")
                .setIngredient('#', new RecipeChoice.MaterialChoice(Material.OAK_PLANKS, Material.SPRUCE_PLANKS,
                        Material.BIRCH_PLANKS, Material.JUNGLE_PLANKS, Material.ACACIA_PLANKS, Material.DARK_OAK_PLANKS)));
        recipes.add(new ShapedRecipe(key("hopper"), new ItemStack(Material.HOPPER)).shape("I I", "ICI", " I ")
                .setIngredient('I', Material.IRON_INGOT).setIngredient('C', Material.CHEST));
        recipes.add(new ShapedRecipe(key("stick"), new ItemStack(Material.STICK, 4)).shape("#", "#")
                .setIngredient('#', Material.OAK_PLANKS));
        recipes.add(new ShapedRecipe(key("crossbow"), new ItemStack(Material.CROSSBOW)).shape("#&#", "~$~", " # ")
                .setIngredient('#', Material.STICK).setIngredient('&', Material.IRON_INGOT)
                .setIngredient('~', Material.STRING).setIngredient('$', Material.TRIPWIRE_HOOK));
        return recipes;
    }

    /**
     * The first shaped recipe the grid (width x width, row by row, null for empty) matches, or
     * null. As in the game the shape may sit anywhere in the grid and may be mirrored left-right.
     */
    static ShapedRecipe match(ItemStack[] grid, int width, Iterator<Recipe> recipes) {
        while (recipes.hasNext()) {
            if (!(recipes.next() instanceof ShapedRecipe shaped)) continue;
            String[] shape = shaped.getShape();
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            for (int dy = 0; dy + shape.length <= width; dy++) {
                for (int dx = 0; dx + shape[0].length() <= width; dx++) {
                    if (fits(grid, width, shape, choices, dx, dy, false) || fits(grid, width, shape, choices, dx, dy, true)) {
                        return shaped;
                    }
                }
            }
        }
        return null;
    }

    private static boolean fits(ItemStack[] grid, int width, String[] shape, Map<Character, RecipeChoice> choices,
                                int dx, int dy, boolean mirror) {
        int w = shape[0].length();
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < width; x++) {
                ItemStack cell = grid[y * width + x];
                boolean inside = x >= dx && x < dx + w && y >= dy && y < dy + shape.length;
                char symbol = inside ? shape[y - dy].charAt(mirror ? w - 1 - (x - dx) : x - dx) : ' ';
                RecipeChoice choice = symbol == ' ' ? null : choices.get(symbol);
                if (choice == null ? cell != null : cell == null || !choice.test(cell)) return false;
            }
        }
        return true;
    }

    private static ShapedRecipe compact(String[] pair, String... shape) {
        return new ShapedRecipe(key(pair[1] + "_from_" + pair[0]), new ItemStack(Material.valueOf(pair[1])))
                .shape(shape).setIngredient('#', Material.valueOf(pair[0]));
    }

    private static List<String[]> pairs(String table) {
        List<String[]> out = new ArrayList<>();
        for (String pair : table.split(",\\s*")) out.add(pair.trim().split(" "));
        return out;
    }

    private static NamespacedKey key(String name) {
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }
}
