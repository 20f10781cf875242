// Stand-in server (the host's part): what a client's click or drag in an open window does: the
// InventoryClickEvent/InventoryDragEvent, and when it is not cancelled, the vanilla move; a changed
// crafting grid gets its result and the PrepareItemCraftEvent.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public final class StandInClicks {
    private StandInClicks() {
    }

    /**
     * One click on a raw slot of the player's open view (InventoryView.OUTSIDE: outside the
     * window). LEFT/RIGHT pick up, place or swap; SHIFT_LEFT/SHIFT_RIGHT move the stack to the other
     * part of the window; DOUBLE_CLICK is the second click of a double click: it gathers stacks
     * similar to the cursor into it. The event carries the action the client would report; the
     * move is worked out afterwards from what the slots hold then, as on the real server.
     */
    public static InventoryClickEvent click(StandInPlayer player, int rawSlot, ClickType click) {
        StandInInventoryView view = (StandInInventoryView) player.getOpenInventory();
        if (rawSlot != InventoryView.OUTSIDE && (rawSlot < 0 || rawSlot >= view.countSlots())) {
            throw new IllegalArgumentException("raw slot " + rawSlot + " is not in the open view (0-" + (view.countSlots() - 1) + ")");
        }
        ItemStack[] grid = matrix(view);
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click,
                actionFor(view, rawSlot, click));
        player.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return event;
        switch (click) {
            case LEFT, RIGHT -> pickup(player, view, rawSlot, click == ClickType.RIGHT);
            case SHIFT_LEFT, SHIFT_RIGHT -> quickMove(player, view, rawSlot);
            case DOUBLE_CLICK -> collect(player, view, rawSlot);
            default -> {
            }
        }
        // Taking the result has worked the grid out already.
        if (grid != null && !result(view, rawSlot) && !Arrays.equals(grid, matrix(view))) prepareCraft(player, view);
        return event;
    }

    /** The InventoryAction the client would report for the click, from the slot and cursor now. */
    static InventoryAction actionFor(StandInInventoryView view, int rawSlot, ClickType click) {
        ItemStack cursor = cursor(view.getPlayer());
        if (rawSlot == InventoryView.OUTSIDE) {
            if (cursor == null || click.isShiftClick() || click == ClickType.DOUBLE_CLICK) return InventoryAction.NOTHING;
            return click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        ItemStack current = view.getItem(rawSlot);
        if (click.isShiftClick()) return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        if (click == ClickType.DOUBLE_CLICK) {
            if (cursor == null || cursor.getAmount() >= cursor.getMaxStackSize()) return InventoryAction.NOTHING;
            for (int raw = 0; raw < view.countSlots(); raw++) {
                if (!result(view, raw) && cursor.isSimilar(view.getItem(raw))) return InventoryAction.COLLECT_TO_CURSOR;
            }
            return InventoryAction.NOTHING;
        }
        boolean right = click.isRightClick();
        if (result(view, rawSlot)) return current != null && (cursor == null || cursor.isSimilar(current)
                && cursor.getAmount() + current.getAmount() <= cursor.getMaxStackSize()) ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
        if (current == null) {
            return cursor == null ? InventoryAction.NOTHING : right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        if (cursor == null) return right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        if (current.isSimilar(cursor)) {
            int toPlace = Math.min(right ? 1 : cursor.getAmount(), max(view, rawSlot, current) - current.getAmount());
            if (toPlace == 1) return InventoryAction.PLACE_ONE;
            if (toPlace == cursor.getAmount()) return InventoryAction.PLACE_ALL;
            return toPlace > 0 ? InventoryAction.PLACE_SOME : InventoryAction.NOTHING;
        }
        return cursor.getAmount() <= max(view, rawSlot, cursor) ? InventoryAction.SWAP_WITH_CURSOR : InventoryAction.NOTHING;
    }

    /**
     * Drags the cursor stack over raw slots: left spreads it evenly, right puts one in each.
     * Slots that cannot take it are left out, as the client does.
     */
    public static InventoryDragEvent drag(StandInPlayer player, boolean right, Collection<Integer> rawSlots) {
        StandInInventoryView view = (StandInInventoryView) player.getOpenInventory();
        ItemStack cursor = cursor(player);
        if (cursor == null) throw new IllegalArgumentException("the cursor is empty");
        List<Integer> slots = new ArrayList<>();
        for (int raw : rawSlots) {
            if (raw < 0 || raw >= view.countSlots()) throw new IllegalArgumentException("raw slot " + raw + " is not in the open view");
            ItemStack there = view.getItem(raw);
            if (!result(view, raw) && !slots.contains(raw) && (there == null || there.isSimilar(cursor))) slots.add(raw);
        }
        if (slots.isEmpty()) throw new IllegalArgumentException("no slot there can take the cursor");
        int each = right ? 1 : Math.max(1, cursor.getAmount() / slots.size());
        int left = cursor.getAmount();
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : slots) {
            if (left <= 0) break;
            ItemStack there = view.getItem(raw);
            int has = there == null ? 0 : there.getAmount();
            int put = Math.min(left, Math.min(each, max(view, raw, cursor) - has));
            if (put <= 0) continue;
            added.put(raw, copy(cursor, has + put));
            left -= put;
        }
        ItemStack[] grid = matrix(view);
        InventoryDragEvent event = new InventoryDragEvent(view, left > 0 ? copy(cursor, left) : null, cursor.clone(), right, added);
        player.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return event;
        added.forEach(view::setItem);
        player.setItemOnCursor(event.getCursor());
        if (grid != null && !Arrays.equals(grid, matrix(view))) prepareCraft(player, view);
        return event;
    }

    /**
     * A changed crafting grid: the matching recipe's result goes into the result slot, then
     * PrepareItemCraftEvent (whose handlers may change or clear the result).
     */
    static void prepareCraft(StandInPlayer player, StandInInventoryView view) {
        StandInCraftingInventory grid = (StandInCraftingInventory) view.getTopInventory();
        int width = grid.getType() == InventoryType.WORKBENCH ? 3 : 2;
        Recipe recipe = StandInRecipes.match(grid.getMatrix(), width, player.getServer().recipeIterator());
        grid.setRecipe(recipe);
        grid.setResult(recipe == null ? null : recipe.getResult());
        player.getServer().getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
    }

    // ---- the vanilla moves ----

    private static void pickup(StandInPlayer player, StandInInventoryView view, int raw, boolean right) {
        ItemStack cursor = cursor(player);
        if (raw == InventoryView.OUTSIDE) {
            if (cursor == null) return;
            int drop = right ? 1 : cursor.getAmount();
            player.getWorld().dropItemNaturally(player.getLocation(), copy(cursor, drop));
            player.setItemOnCursor(copy(cursor, cursor.getAmount() - drop));
            return;
        }
        ItemStack slot = view.getItem(raw);
        if (result(view, raw)) {
            if (slot != null && (cursor == null || cursor.isSimilar(slot)
                    && cursor.getAmount() + slot.getAmount() <= cursor.getMaxStackSize())) {
                player.setItemOnCursor(copy(slot, slot.getAmount() + (cursor == null ? 0 : cursor.getAmount())));
                craft(player, view);
            }
            return;
        }
        if (slot == null) {
            if (cursor == null) return;
            int put = Math.min(right ? 1 : cursor.getAmount(), max(view, raw, cursor));
            view.setItem(raw, copy(cursor, put));
            player.setItemOnCursor(copy(cursor, cursor.getAmount() - put));
        } else if (cursor == null) {
            int take = right ? (slot.getAmount() + 1) / 2 : slot.getAmount();
            player.setItemOnCursor(copy(slot, take));
            view.setItem(raw, copy(slot, slot.getAmount() - take));
        } else if (slot.isSimilar(cursor)) {
            int put = Math.min(right ? 1 : cursor.getAmount(), max(view, raw, slot) - slot.getAmount());
            if (put <= 0) return;
            view.setItem(raw, copy(slot, slot.getAmount() + put));
            player.setItemOnCursor(copy(cursor, cursor.getAmount() - put));
        } else if (cursor.getAmount() <= max(view, raw, cursor)) {
            player.setItemOnCursor(slot.clone());
            view.setItem(raw, cursor);
        }
    }

    /** Shift-click: the stack goes to the other part of the window, into similar stacks first. */
    private static void quickMove(StandInPlayer player, StandInInventoryView view, int raw) {
        if (raw < 0) return;
        ItemStack item = view.getItem(raw);
        if (item == null) return;
        int top = view.getTopInventory().getSize();
        int all = view.countSlots();
        boolean own = view.getType() == InventoryType.CRAFTING;
        if (result(view, raw)) {
            // Crafts again and again while the result fits into the player's inventory.
            int from = own ? 9 : top;
            while (item != null && fits(view, from, own ? 45 : all, item)) {
                moveInto(view, item.clone(), from, own ? 45 : all, true);
                craft(player, view);
                item = view.getItem(raw);
            }
            return;
        }
        int hotbar = own ? 36 : top + 27;
        if (own) {
            if (raw < 9 || raw == 45) move(view, raw, item, 9, 45, false);
            else if (raw < 36) move(view, raw, item, 36, 45, false);
            else move(view, raw, item, 9, 36, false);
        } else if (view.getType() == InventoryType.WORKBENCH) {
            if (raw < top) {
                move(view, raw, item, top, all, false);
            } else {
                item = move(view, raw, item, 1, top, false);
                if (item == null) return;
                if (raw < hotbar) move(view, raw, item, hotbar, all, false);
                else move(view, raw, item, top, hotbar, false);
            }
        } else if (raw < top) {
            move(view, raw, item, top, all, true);
        } else {
            move(view, raw, item, 0, top, false);
        }
    }

    /** Moves the slot's stack into raw slots from..to-1; the slot keeps what did not fit (returned). */
    private static ItemStack move(StandInInventoryView view, int raw, ItemStack item, int from, int to, boolean backwards) {
        ItemStack rest = moveInto(view, item.clone(), from, to, backwards);
        view.setItem(raw, rest);
        return rest;
    }

    /** Vanilla's moveItemStackTo: tops up similar stacks, then fills empty slots; what is left (or null). */
    private static ItemStack moveInto(StandInInventoryView view, ItemStack item, int from, int to, boolean backwards) {
        for (int pass = 0; pass < 2 && item.getAmount() > 0; pass++) {
            for (int i = 0; i < to - from && item.getAmount() > 0; i++) {
                int raw = backwards ? to - 1 - i : from + i;
                if (result(view, raw)) continue;
                ItemStack there = view.getItem(raw);
                int room = max(view, raw, item) - (there == null ? 0 : there.getAmount());
                if ((pass == 0 ? there == null || !there.isSimilar(item) : there != null) || room <= 0) continue;
                int put = Math.min(room, item.getAmount());
                view.setItem(raw, copy(item, (there == null ? 0 : there.getAmount()) + put));
                item.setAmount(item.getAmount() - put);
            }
        }
        return item.getAmount() > 0 ? item : null;
    }

    /** Whether the whole stack fits into raw slots from..to-1. */
    private static boolean fits(StandInInventoryView view, int from, int to, ItemStack item) {
        int room = 0;
        for (int raw = from; raw < to; raw++) {
            ItemStack there = view.getItem(raw);
            if (there == null || there.isSimilar(item)) room += max(view, raw, item) - (there == null ? 0 : there.getAmount());
        }
        return room >= item.getAmount();
    }

    /** The second click of a double click: similar stacks join the cursor, part stacks first. */
    private static void collect(StandInPlayer player, StandInInventoryView view, int raw) {
        ItemStack cursor = cursor(player);
        if (cursor == null || raw < 0 || (view.getItem(raw) != null && !result(view, raw))) return;
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < view.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                ItemStack there = view.getItem(slot);
                if (result(view, slot) || !cursor.isSimilar(there) || pass == 0 && there.getAmount() >= there.getMaxStackSize()) continue;
                int take = Math.min(cursor.getMaxStackSize() - cursor.getAmount(), there.getAmount());
                cursor.setAmount(cursor.getAmount() + take);
                view.setItem(slot, copy(there, there.getAmount() - take));
            }
        }
        player.setItemOnCursor(cursor);
    }

    /** The result was taken: one of each ingredient is used up and the grid is worked out again. */
    private static void craft(StandInPlayer player, StandInInventoryView view) {
        StandInCraftingInventory grid = (StandInCraftingInventory) view.getTopInventory();
        for (int i = 1; i < grid.getSize(); i++) {
            ItemStack ingredient = grid.getItem(i);
            if (ingredient != null) grid.setItem(i, copy(ingredient, ingredient.getAmount() - 1));
        }
        prepareCraft(player, view);
    }

    // ---- helpers ----

    private static boolean result(StandInInventoryView view, int raw) {
        return view.getSlotType(raw) == SlotType.RESULT && view.getTopInventory() instanceof StandInCraftingInventory;
    }

    /** How many of the item the slot holds at most. */
    private static int max(StandInInventoryView view, int raw, ItemStack item) {
        return Math.min(view.getInventory(raw).getMaxStackSize(), item.getMaxStackSize());
    }

    /** The cursor stack, or null when it is empty. */
    private static ItemStack cursor(StandInPlayer player) {
        ItemStack cursor = player.getItemOnCursor();
        return cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0 ? null : cursor;
    }

    /** A copy with another amount; null for none. */
    static ItemStack copy(ItemStack stack, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** A copy of the crafting grid of the view, or null when it has none. */
    private static ItemStack[] matrix(StandInInventoryView view) {
        if (!(view.getTopInventory() instanceof StandInCraftingInventory grid)) return null;
        ItemStack[] copy = grid.getMatrix();
        for (int i = 0; i < copy.length; i++) copy[i] = copy[i] == null ? null : copy[i].clone();
        return copy;
    }
}
