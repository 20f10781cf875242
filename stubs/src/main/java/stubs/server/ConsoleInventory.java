// Stand-in server (the host's part): console verbs of the inventories and items area.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ConsoleInventory {
    private ConsoleInventory() {
    }

    /** give, click, drag, close, view, inv, craft (see PROJECT.md, "The console"). */
    static void register(Console console) {
        console.register("give", "give <player> <material> [amount]", args -> {
            StandInPlayer player = console.player(args[0]);
            Material material = Material.matchMaterial(args[1]);
            if (material == null || !material.isItem() || material.isAir()) throw new IllegalArgumentException("no item " + args[1]);
            int amount = args.length > 2 ? Console.integer(args[2]) : 1;
            if (amount < 1) throw new IllegalArgumentException("amount below 1");
            int dropped = 0;
            for (ItemStack left : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
                dropped += left.getAmount();
            }
            console.say("gave " + player.getName() + " " + amount + " " + material.name()
                    + (dropped > 0 ? " (" + dropped + " dropped: inventory full)" : ""));
        });
        console.register("click", "click <player> <raw slot|outside> [left|right|shift-left|shift-right|double]", args -> {
            StandInPlayer player = console.player(args[0]);
            int raw = args[1].equalsIgnoreCase("outside") ? InventoryView.OUTSIDE : Console.integer(args[1]);
            ClickType type = args.length > 2 ? clickType(args[2]) : ClickType.LEFT;
            InventoryClickEvent event = StandInClicks.click(player, raw, type);
            console.say("click " + player.getName() + " " + args[1] + " " + type + ": " + event.getAction()
                    + (event.isCancelled() ? " (cancelled)" : ""));
        });
        console.register("drag", "drag <player> <left|right> <raw slot>...", args -> {
            StandInPlayer player = console.player(args[0]);
            if (!args[1].equalsIgnoreCase("left") && !args[1].equalsIgnoreCase("right")) throw new IllegalArgumentException();
            List<Integer> slots = new ArrayList<>();
            for (int i = 2; i < args.length; i++) slots.add(Console.integer(args[i]));
            if (slots.isEmpty()) throw new IllegalArgumentException("no slot");
            boolean cancelled = StandInClicks.drag(player, args[1].equalsIgnoreCase("right"), slots).isCancelled();
            console.say("drag " + player.getName() + " " + slots + (cancelled ? " (cancelled)" : ""));
        });
        console.register("close", "close <player>", args -> {
            StandInPlayer player = console.player(args[0]);
            InventoryView view = player.getOpenInventory();
            player.closeInventory();
            console.say(player.getName() + " closed " + (view.getType() == InventoryType.CRAFTING ? "the own inventory screen"
                    : "\"" + StandInText.strip(view.getTitle()) + "\""));
        });
        console.register("view", "view <player>", args -> view(console, console.player(args[0])));
        console.register("inv", "inv <player>", args -> {
            StandInPlayer player = console.player(args[0]);
            StandInPlayerInventory inventory = player.getInventory();
            console.say("inv " + player.getName() + " (held slot " + inventory.getHeldItemSlot()
                    + "; 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand):");
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < inventory.getSize(); i++) items.add(inventory.getItem(i));
            print(console, items, 0, items.size());
            console.say("  cursor: " + describe(player.getItemOnCursor()));
        });
        console.register("craft", "craft <player> <nine materials or ->", args -> craft(console, args));
    }

    private static ClickType clickType(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift-left", "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> throw new IllegalArgumentException("no click " + word);
        };
    }

    /** The open view: its title, then each non-empty slot by raw slot (equal stacks share a line), then the cursor. */
    private static void view(Console console, StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        console.say("view " + player.getName() + ": \"" + StandInText.strip(view.getTitle()) + "\" (" + view.getType()
                + ", raw 0-" + (top.getSize() - 1) + " top, " + top.getSize() + "-" + (view.countSlots() - 1) + " player)");
        List<ItemStack> items = new ArrayList<>();
        for (int raw = 0; raw < view.countSlots(); raw++) items.add(view.getItem(raw));
        print(console, items, 0, top.getSize());
        console.say("  -- player --");
        print(console, items, top.getSize(), view.countSlots());
        console.say("  cursor: " + describe(player.getItemOnCursor()));
    }

    /** One line per distinct stack: its slots (as ranges), material, amount, name; then its lore lines. */
    private static void print(Console console, List<ItemStack> items, int from, int to) {
        boolean[] done = new boolean[to];
        for (int i = from; i < to; i++) {
            ItemStack item = items.get(i);
            if (done[i] || item == null) continue;
            StringBuilder where = new StringBuilder();
            int runStart = -1;
            for (int j = i; j <= to; j++) {
                boolean same = j < to && !done[j] && item.equals(items.get(j));
                if (same) {
                    done[j] = true;
                    if (runStart < 0) runStart = j;
                } else if (runStart >= 0) {
                    if (where.length() > 0) where.append(',');
                    where.append(runStart);
                    if (j - 1 > runStart) where.append('-').append(j - 1);
                    runStart = -1;
                }
            }
            console.say("  " + where + ": " + describe(item));
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasLore()) {
                for (String line : meta.getLore()) console.say("      | " + StandInText.strip(line));
            }
        }
    }

    /** MATERIAL xN "name", or "-" for nothing. */
    static String describe(ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) return "-";
        String text = item.getType().name() + " x" + item.getAmount();
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        return meta != null && meta.hasDisplayName() ? text + " \"" + StandInText.strip(meta.getDisplayName()) + "\"" : text;
    }

    /**
     * Opens a crafting table for the player and lays one item of each named material, taken from
     * the player's inventory, on its 3x3 grid ("-" leaves a cell empty); the grid is worked out
     * (PrepareItemCraftEvent) and the result printed. The table stays open: `click <player> 0`
     * takes the result, `close` gives the grid back.
     */
    private static void craft(Console console, String[] args) {
        StandInPlayer player = console.player(args[0]);
        if (args.length != 10) throw new IllegalArgumentException("nine cells needed");
        Material[] cells = new Material[9];
        for (int i = 0; i < 9; i++) {
            if (args[i + 1].equals("-")) continue;
            cells[i] = Material.matchMaterial(args[i + 1]);
            if (cells[i] == null) throw new IllegalArgumentException("no material " + args[i + 1]);
        }
        StandInCraftingInventory grid = new StandInCraftingInventory(InventoryType.WORKBENCH, null);
        InventoryView view = player.openInventory(grid);
        if (view == null) {
            console.say("craft " + player.getName() + ": the crafting table did not open (cancelled)");
            return;
        }
        StandInPlayerInventory inventory = player.getInventory();
        for (int i = 0; i < 9; i++) {
            if (cells[i] == null) continue;
            int slot = inventory.first(cells[i]);
            if (slot < 0) {
                player.closeInventory();
                throw new IllegalArgumentException(player.getName() + " has no " + cells[i].name());
            }
            ItemStack stack = inventory.getItem(slot);
            grid.setItem(i + 1, StandInClicks.copy(stack, 1));
            inventory.setItem(slot, StandInClicks.copy(stack, stack.getAmount() - 1));
        }
        StandInClicks.prepareCraft(player, (StandInInventoryView) view);
        String recipe = grid.getRecipe() instanceof org.bukkit.Keyed keyed ? keyed.getKey().toString() : null;
        ItemStack result = grid.getResult();
        console.say("craft " + player.getName() + ": " + (recipe == null ? "no recipe matches"
                : result == null ? "recipe " + recipe + ", result refused" : "recipe " + recipe + " -> " + describe(result)));
    }
}
