package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.ChatInput;
import com.cydanex.crazychest.util.ColorUtil;
import com.cydanex.crazychest.util.Forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Base of every chest and crate screen: one menu per viewer, holding its own inventory.
 *
 * <p>The subclass draws the screen in {@link #build()} with {@link #set} and the layout helpers;
 * {@link MenuListener} finds the menu through the inventory holder and hands each click to the
 * handler of the clicked slot.</p>
 */
public abstract class Menu implements InventoryHolder {

    protected final CrazyChestCore core;
    protected final Lang lang;
    protected final Player viewer;
    protected Inventory inventory;

    /** Click handlers by slot; a later set on the same slot replaces the handler. */
    private final Map<Integer, Consumer<InventoryClickEvent>> handlers = new HashMap<>();
    /** The title the current inventory was created with, so refresh knows when to reopen. */
    private String shownTitle;

    /**
     * Stores the fields only: the subclass sets its own fields after this, and title, rows and
     * build read them, so nothing is built here.
     */
    protected Menu(CrazyChestCore core, Player viewer) {
        this.core = core;
        this.lang = core.lang();
        this.viewer = viewer;
    }

    protected abstract String title();

    /** Rows of the inventory (1 to 6); may depend on live data, so it is asked on every open. */
    protected abstract int rows();

    protected abstract void build();

    /** Whether items may be put into and taken from this slot of the menu. */
    public boolean isEditable(int slot) {
        return false;
    }

    /** Whether a shift-click in the player's inventory may move the item into the menu. */
    public boolean acceptsShiftInsert() {
        return false;
    }

    /** Whether items may be dragged over the menu's editable slots. */
    public boolean allowsDrag() {
        return false;
    }

    public void onClose(InventoryCloseEvent event) {
    }

    /** A shift-click on an item of the player's own inventory while this menu is open. */
    public void onPlayerInventoryShiftClick(InventoryClickEvent event) {
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    /** Runs the handler of a slot of the menu, if it has one. */
    void handle(int slot, InventoryClickEvent event) {
        Consumer<InventoryClickEvent> handler = handlers.get(slot);
        if (handler != null) {
            handler.accept(event);
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Creates the inventory, draws it and shows it, at once (CrateOpenMenu draws right after). */
    protected void open() {
        shownTitle = title();
        inventory = Bukkit.createInventory(this, rows() * 9, shownTitle);
        handlers.clear();
        build();
        viewer.openInventory(inventory);
    }

    /**
     * Draws the screen again after a change. While it is open with the same size and title it is
     * redrawn in place, so the cursor item stays; otherwise it is created and shown again.
     */
    protected void refresh() {
        if (!viewer.isOnline()) {
            return;
        }
        boolean open = inventory != null && viewer.getOpenInventory().getTopInventory().getHolder() == this;
        if (open && inventory.getSize() == rows() * 9 && title().equals(shownTitle)) {
            handlers.clear();
            inventory.clear();
            build();
            return;
        }
        open();
    }

    /** Runs the task on the viewer's scheduler, after the click handling has ended. */
    protected void later(Runnable task) {
        Scheduler.get().entity(viewer, task, null);
    }

    // ---------------------------------------------------------------- layout

    protected void set(int slot, ItemStack item) {
        set(slot, item, null);
    }

    /** Puts an icon in a slot with its click handler; a slot outside the inventory is ignored. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> onClick) {
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
        if (onClick == null) {
            handlers.remove(slot);
        } else {
            handlers.put(slot, onClick);
        }
    }

    /** The first and last rows and the outer columns, corners included. */
    protected void border(ItemStack pane) {
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            int column = slot % 9;
            if (slot < 9 || slot >= size - 9 || column == 0 || column == 8) {
                set(slot, pane);
            }
        }
    }

    /** Fills the slots still empty, so icons set before stay. */
    protected void fill(ItemStack pane) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                set(slot, pane);
            }
        }
    }

    /** First slot of the bottom row. */
    protected int lastRow() {
        return inventory.getSize() - 9;
    }

    /**
     * The first {@code count} slots of the 7-wide grid inside the border, from slot 10 (16 wraps
     * to 19); at most as many as the inner rows hold.
     */
    protected List<Integer> gridSlots(int count) {
        int fits = Math.max(0, inventory.getSize() / 9 - 2) * 7;
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < count && i < fits; i++) {
            slots.add(10 + (i / 7) * 9 + i % 7);
        }
        return slots;
    }

    /** Rows for a grid of {@code count} icons plus the border: 3 to 6. */
    protected int gridRows(int count) {
        return Math.max(3, Math.min(6, 2 + (count + 6) / 7));
    }

    // ---------------------------------------------------------------- text and feedback

    protected String text(String key, Object... replacements) {
        return lang.get(viewer, key, replacements);
    }

    protected void message(String key, Object... replacements) {
        lang.send(viewer, key, replacements);
    }

    /** The viewer's language tag, for the formatters that take one. */
    protected String language() {
        return lang.tagFor(viewer);
    }

    protected void click() {
        play("gui-click");
    }

    protected void error() {
        play("error");
    }

    /** Plays {@code sounds.<name>} of config.yml to the viewer. */
    protected void play(String sound) {
        core.crates().playSound(viewer, sound);
    }

    /**
     * Edit access to a chest, as the chest itself grants use: the owner, an admin, or a member
     * of the island the chest stands on. Anyone else is told so.
     */
    protected boolean mayEdit(ChestInstance instance) {
        Location location = core.chests().locationOf(instance.getInstanceId());
        if (location == null) {
            location = instance.getCachedLocation();
        }
        if (viewer.getUniqueId().equals(instance.getOwnerId())
                || viewer.hasPermission("shadowcrazychest.admin")
                || core.protection().isIslandMember(viewer.getUniqueId(), location)) {
            return true;
        }
        message("chest.not-owner");
        error();
        return false;
    }

    // ---------------------------------------------------------------- prompts

    /*
     * Each prompt closes the menu and asks in a dialog, or in chat when dialogs are missing or
     * fail to show. After the answer, or a cancel, the menu is shown again.
     */

    protected void askText(String titleKey, String labelKey, String initial, int maxLength,
                           Consumer<String> onValue) {
        Consumer<String> done = thenRefresh(onValue);
        Runnable inChat = () -> chat(text("gui.prompt.text", "%title%", text(titleKey), "%label%", text(labelKey),
                "%value%", initial == null || initial.isBlank() ? "-" : initial), answer -> {
            // "-" stands for an empty value, which chat cannot send.
            String value = answer.equals("-") ? "" : answer;
            if (value.length() > maxLength) {
                invalid(answer);
                return;
            }
            done.accept(value);
        });
        ask(() -> Forms.text(viewer, text(titleKey), text(labelKey), initial, maxLength, done,
                () -> cancelled(inChat)), inChat);
    }

    protected void askNumber(String titleKey, String labelKey, double min, double max, double step,
                             double initial, Consumer<Double> onValue) {
        Consumer<Double> done = thenRefresh(onValue);
        Runnable inChat = () -> chat(text("gui.prompt.number", "%title%", text(titleKey), "%label%", text(labelKey),
                "%min%", lang.number(viewer, min), "%max%", lang.number(viewer, max),
                "%value%", lang.number(viewer, initial)), answer -> {
            double value;
            try {
                value = Double.parseDouble(answer.replace(',', '.'));
            } catch (NumberFormatException e) {
                value = Double.NaN;
            }
            if (!Double.isFinite(value)) {
                invalid(answer);
                return;
            }
            done.accept(Math.max(min, Math.min(max, value)));
        });
        ask(() -> Forms.number(viewer, text(titleKey), text(labelKey), min, max, step, initial, done,
                () -> cancelled(inChat)), inChat);
    }

    protected void askChoice(String titleKey, String labelKey, List<String> options, String current,
                             Consumer<String> onValue) {
        Consumer<String> done = thenRefresh(onValue);
        Runnable inChat = () -> chat(text("gui.prompt.choice", "%title%", text(titleKey), "%label%", text(labelKey),
                "%options%", String.join(", ", options), "%value%", current == null ? "-" : current), answer -> {
            for (String option : options) {
                if (option.equalsIgnoreCase(answer)) {
                    done.accept(option);
                    return;
                }
            }
            invalid(answer);
        });
        ask(() -> Forms.choice(viewer, text(titleKey), text(labelKey), options, current, done,
                () -> cancelled(inChat)), inChat);
    }

    protected void askConfirm(String titleKey, String questionKey, ItemStack icon, Runnable onYes) {
        askConfirm(titleKey, questionKey, icon, onYes, true);
    }

    /**
     * @param reopen false when onYes leaves for another screen itself; a "no" always shows this
     *               menu again
     */
    protected void askConfirm(String titleKey, String questionKey, ItemStack icon, Runnable onYes,
                              boolean reopen) {
        Runnable yes = () -> {
            onYes.run();
            if (reopen) {
                refresh();
            }
        };
        String yesWord = ColorUtil.strip(text("gui.common.yes-text")).trim();
        Runnable inChat = () -> chat(text("gui.prompt.confirm", "%title%", text(titleKey),
                "%question%", text(questionKey), "%yes%", yesWord), answer -> {
            if (answer.equalsIgnoreCase(yesWord) || answer.equalsIgnoreCase("yes")) {
                yes.run();
            } else {
                message("editor.cancelled");
                refresh();
            }
        });
        ask(() -> Forms.confirm(viewer, text(titleKey), text(questionKey), icon, yes, () -> cancelled(inChat)), inChat);
    }

    /** Closes the menu and asks in a dialog, or at once in chat when dialogs are missing. */
    private void ask(Runnable dialog, Runnable inChat) {
        viewer.closeInventory();
        if (Forms.available()) {
            dialog.run();
        } else {
            inChat.run();
        }
    }

    /** The answer handler, then the menu shown again. */
    private <T> Consumer<T> thenRefresh(Consumer<T> onValue) {
        return value -> {
            onValue.accept(value);
            refresh();
        };
    }

    /** The dialog's cancel path: a real cancel shows the menu again, a failed dialog asks in chat. */
    private void cancelled(Runnable inChat) {
        if (!Forms.available()) {
            inChat.run();
            return;
        }
        refresh();
    }

    private void chat(String prompt, Consumer<String> onAnswer) {
        ChatInput.ask(viewer, prompt, onAnswer, () -> {
            message("editor.cancelled");
            refresh();
        });
    }

    private void invalid(String answer) {
        message("editor.invalid-value", "%value%", answer);
        error();
        refresh();
    }
}
