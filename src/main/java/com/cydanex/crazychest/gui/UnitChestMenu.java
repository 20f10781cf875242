/*
 * Shows a chest instance's unit slot, a CounterPage holding one material as a number, in the
 * centre of a three-row menu, and moves items between it and the player. Each build and each
 * action looks the instance up again by id through core.chests().getOrLoad. Stored amounts change
 * only through depositUnit and withdrawUnit, followed by a refresh. A click on the centre deposits
 * the cursor stack or withdraws by click type. A shift-click in the player's own inventory sweeps
 * in each plain stack of the material. Both deposit paths refuse items with meta and any material
 * other than the one already configured.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The unit-chest slot. The whole surface is condensed into one centre
 * slot: put an item in and it is taken, click to withdraw (left one,
 * shift a stack, right or middle everything). Needs edit access.
 */
public final class UnitChestMenu extends Menu {

    /**
     * Slot 13 is the middle of a 3 × 9 inventory.
     */
    private static final int SLOT_ITEM = 13;

    private final UUID instanceId;

    private UnitChestMenu(CrazyChestCore core, Player viewer, UUID instanceId) {
        super(core, viewer);
        this.instanceId = instanceId;
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        new UnitChestMenu(core, viewer, instanceId).open();
    }

    @Override
    protected String title() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        // A missing instance or an unconfigured slot both give the empty title.
        CounterPage slot = instance == null ? null : instance.unitSlot();
        if (slot == null || !slot.isConfigured()) {
            return text("gui.unit.title-empty");
        }
        return text("gui.unit.title",
                "%material%", Numbers.prettify(slot.getMaterial().name()),
                "%stored%", lang.compact(viewer, slot.getStoredWhole()));
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        // A missing instance leaves the menu with no items placed.
        if (instance == null) {
            return;
        }
        fill(Icons.FILLER_DARK);
        set(SLOT_ITEM, icon(instance.unitSlot()), e -> onCentre(e, instance));
    }

    private ItemStack icon(CounterPage slot) {
        if (!slot.isConfigured()) {
            return Icons.of(lang, viewer, Material.LIGHT_GRAY_STAINED_GLASS, "gui.unit.empty");
        }
        int stored = slot.getStoredWhole();
        // Held at least 1 so the stacks count below never divides by zero.
        int max = Math.max(1, slot.getMaterial().getMaxStackSize());
        // The shown amount is clamped to 1..max. For example, 200 stored with a max stack of 64
        // shows 64 items and 200 / 64 = 3 stacks.
        return new ItemBuilder(slot.getMaterial())
                .amount(Math.max(1, Math.min(max, stored)))
                .rawName(lang.name(viewer, "gui.unit.item",
                        "%material%", Numbers.prettify(slot.getMaterial().name()),
                        "%stored%", lang.integer(viewer, stored)))
                .rawLore(lang.lore(viewer, "gui.unit.item",
                        "%material%", Numbers.prettify(slot.getMaterial().name()),
                        "%stored%", lang.integer(viewer, stored),
                        "%stacks%", lang.integer(viewer, stored / max)))
                .hideAttributes()
                .build();
    }

    /** A held item goes in wholesale; an empty cursor pulls from the slot. */
    private void onCentre(InventoryClickEvent event, ChestInstance instance) {
        // The permission check comes first, so a viewer without edit access can neither deposit
        // nor withdraw.
        if (!mayEdit(instance)) {
            return;
        }
        ItemStack held = event.getCursor();
        if (held != null && !held.getType().isAir()) {
            // Only plain materials belong in a resource counter - the slot
            // would trade them for pure numbers, meta and all.
            if (held.hasItemMeta()) {
                message("chest.unit-has-meta");
                error();
                return;
            }
            // The whole cursor stack is offered. The cursor is cleared only through the callback,
            // after depositUnit reports something stored.
            deposit(instance, held.getType(), held.getAmount(),
                    () -> event.getView().setCursor(null));
            return;
        }

        CounterPage slot = instance.unitSlot();
        // Nothing is withdrawn from an unconfigured or empty slot; the player gets an error
        // message instead.
        if (!slot.isConfigured() || slot.getStoredWhole() <= 0) {
            message("chest.unit-empty");
            error();
            return;
        }
        int max = Math.max(1, slot.getMaterial().getMaxStackSize());
        // Shift takes one stack and right or middle takes Integer.MAX_VALUE, which withdraw then
        // caps at the stored amount; any other click takes one item.
        int wanted = switch (event.getClick()) {
            case SHIFT_LEFT, SHIFT_RIGHT -> max;
            case RIGHT, MIDDLE -> Integer.MAX_VALUE;   // everything
            default -> 1;
        };
        withdraw(instance, slot, wanted);
    }

    /**
     * Shift-clicking an item inside the player inventory sweeps all plain
     * ones of that material into the slot. Only the matching stacks move.
     */
    @Override
    public void onPlayerInventoryShiftClick(InventoryClickEvent event) {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        ItemStack clicked = event.getCurrentItem();
        if (instance == null || clicked == null || clicked.getType().isAir()) {
            return;
        }
        if (!mayEdit(instance)) {
            return;
        }
        CounterPage slot = instance.unitSlot();
        Material material = clicked.getType();
        // An unconfigured slot accepts whatever material was clicked. A configured one refuses
        // every other material.
        if (slot.isConfigured() && slot.getMaterial() != material) {
            message("chest.unit-wrong-material",
                    "%material%", Numbers.prettify(slot.getMaterial().name()));
            error();
            return;
        }
        int moved = 0;
        // Indices 0 to 35 are the main inventory and hotbar of a Bukkit PlayerInventory, so armour
        // and off-hand are never swept.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = viewer.getInventory().getItem(i);
            // Stacks with meta are left in place, including the clicked one, so only plain stacks
            // of the material count.
            if (stack == null || stack.getType() != material || stack.hasItemMeta()) {
                continue;
            }
            moved += stack.getAmount();
            viewer.getInventory().setItem(i, null);
        }
        // Zero moved means every matching stack had meta, hence the has-meta message.
        if (moved <= 0) {
            message("chest.unit-has-meta");
            error();
            return;
        }
        // Plain stacks are cleared from the inventory first, and then their summed amount is
        // deposited in one call.
        core.chests().depositUnit(instance, material, moved);
        message("chest.unit-deposited", "%amount%", lang.integer(viewer, moved),
                "%material%", Numbers.prettify(material.name()));
        click();
        refresh();
    }

    /** @param onDone takes the dropped stack only once it is actually stored */
    private void deposit(ChestInstance instance, Material material, int amount, Runnable onDone) {
        CounterPage slot = instance.unitSlot();
        if (slot.isConfigured() && slot.getMaterial() != material) {
            message("chest.unit-wrong-material",
                    "%material%", Numbers.prettify(slot.getMaterial().name()));
            error();
            return;
        }
        // depositUnit's result counts what was stored. Zero or less leaves the cursor untouched,
        // because onDone never runs.
        if (core.chests().depositUnit(instance, material, amount) <= 0) {
            error(); // nothing was stored
            return;
        }
        onDone.run();
        // The message reports the amount that was offered.
        message("chest.unit-deposited", "%amount%", lang.integer(viewer, amount),
                "%material%", Numbers.prettify(material.name()));
        click();
        refresh();
    }

    private void withdraw(ChestInstance instance, CounterPage slot, int wanted) {
        Material material = slot.getMaterial();
        int available = slot.getStoredWhole();
        int max = Math.max(1, material.getMaxStackSize());

        // Hand out at most what the inventory can take, in stacks - and
        // only then cut the virtual counter (no delete-then-give voids).
        int target = Math.min(wanted, available);
        int granted = 0;
        // For a target of 150 with stacks of 64, the loop gives 64, 64, then 22. If only 40 of the
        // second stack fit, 24 overflow, give becomes 40, granted is 104 and the loop stops.
        while (granted < target) {
            int give = Math.min(max, target - granted);
            Map<Integer, ItemStack> overflow = viewer.getInventory()
                    .addItem(new ItemStack(material, give));
            for (ItemStack left : overflow.values()) {
                give -= left.getAmount();
            }
            // The result is held at 0 or more, so subtracting leftovers can never lower the total
            // granted.
            granted += Math.max(0, give);
            if (!overflow.isEmpty()) {
                break; // inventory full - the rest stays stored
            }
        }
        // When nothing fit, the counter is left untouched and the player is told their inventory
        // is full.
        if (granted <= 0) {
            message("chest.inventory-full");
            error();
            return;
        }
        // Only the amount that actually landed in the inventory is taken off the counter.
        core.chests().withdrawUnit(instance, granted);
        message("chest.unit-withdrawn", "%amount%", lang.integer(viewer, granted),
                "%material%", Numbers.prettify(material.name()));
        click();
        refresh();
    }
}
