package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Keys;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The "Back" button placed in the last slot of a container page. One item is
 * built and cloned on use; it is told apart from real items by its GUI-action
 * PDC marker.
 */
public final class PagesBack {

    private static final String ACTION = "pages-back";

    /**
     * Built at class load so is() and item() work before init() runs; init() replaces it.
     */
    private static ItemStack item = plain();

    private PagesBack() {
    }

    /** Fallback item used until {@link #init(Lang)} runs. */
    private static ItemStack plain() {
        return new ItemBuilder(Material.BARRIER)
                .rawName("\u00a7c\u00a7lBack")
                .pdc(Keys.GUI_ACTION, PersistentDataType.STRING, ACTION)
                .hideAttributes()
                .build();
    }

    /** Builds the shared back item from the lang texts. */
    public static void init(Lang lang) {
        // Same PDC marker as plain(), so buttons placed before init() are still recognised.
        item = new ItemBuilder(Material.BARRIER)
                .rawName(lang.shared("gui.container-pages.back-name"))
                .rawLore(lang.sharedList("gui.container-pages.back-lore"))
                .pdc(Keys.GUI_ACTION, PersistentDataType.STRING, ACTION)
                .hideAttributes()
                .build();
    }

    /** A defensive copy of the back item; callers may mutate it freely. */
    public static ItemStack item() {
        return item.clone();
    }

    /** Whether a stack is the back button rather than a real item. */
    public static boolean is(ItemStack stack) {
        // Recognised by the PDC marker alone, not material or name, so changing the lang texts
        // does not break detection.
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        String action = stack.getItemMeta().getPersistentDataContainer()
                .get(Keys.GUI_ACTION, PersistentDataType.STRING);
        return ACTION.equals(action);
    }

    /** The reserved slot: always the last one in the page. */
    public static int slot(Inventory inventory) {
        // A 54-slot page reserves slot 53.
        return inventory.getSize() - 1;
    }

    /**
     * Places the back item in the reserved slot, first moving whatever item
     * was already sitting there into the first free slot so it is never
     * overwritten. Returns false for a missing or too small inventory, or when
     * there is no free slot left for the displaced item.
     */
    public static boolean place(Inventory inventory) {
        if (inventory == null || inventory.getSize() < 9) {
            return false;
        }
        int last = slot(inventory);
        ItemStack current = inventory.getItem(last);
        // A back button already in the slot is simply overwritten.
        if (current != null && !current.getType().isAir() && !is(current)) {
            int free = -1;
            for (int i = 0; i < last; i++) {
                ItemStack slotItem = inventory.getItem(i);
                if (slotItem == null || slotItem.getType().isAir()) {
                    free = i;
                    break;
                }
            }
            if (free < 0) {
                // Nothing has been changed at this point: the displaced item stays put and no
                // button is placed.
                return false;
            }
            inventory.setItem(free, current);
        }
        inventory.setItem(last, item());
        return true;
    }

    /**
     * A copy of {@code contents} with the back item nulled out, so the button
     * itself is never treated as a stored item.
     */
    public static ItemStack[] strip(ItemStack[] contents) {
        if (contents == null) {
            return null;
        }
        // A shallow copy: the array is new, but the stacks are shared with contents.
        ItemStack[] copy = contents.clone();
        for (int i = 0; i < copy.length; i++) {
            if (is(copy[i])) {
                copy[i] = null;
            }
        }
        return copy;
    }
}
