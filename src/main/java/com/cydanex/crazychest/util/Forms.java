package com.cydanex.crazychest.util;

import com.cydanex.crazychest.config.Lang;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Native dialogs (the Paper dialog API): in-game windows to enter a value,
 * instead of asking the player to type it in chat.
 *
 * Whether the dialog API exists is checked once with Class.forName; if it is
 * missing or showing a dialog fails, dialogs are disabled (available()=false from
 * then on) and the caller's cancel path runs instead.
 *
 * The button callbacks are run on the player's region.
 */
public final class Forms {

    /**
     * Buttons that can be clicked only once and expire after five minutes.
     */
    private static final ClickCallback.Options ONE_SHOT = ClickCallback.Options.builder()
            .uses(1).lifetime(Duration.ofMinutes(5)).build();

    /**
     * Set only by init; while it is null, available() is false and button clicks do nothing.
     */
    private static Plugin plugin;
    /**
     * Three states: null means not checked yet, true means the API was found, false means it is
     * missing or a dialog failed. Only the null state triggers the class lookup, and nothing in
     * this class resets it once it is false.
     */
    private static Boolean supported;

    /**
     * The messages: the Confirm/Cancel texts of the windows depend on the player and
     * are asked of the language.
     */
    private static Lang lang;

    private Forms() {
    }

    /**
     * Must be called before any dialog is shown, because both available() and runForPlayer() need the
     * plugin.
     */
    public static void init(Plugin plugin) {
        Forms.plugin = plugin;
    }

    /**
     * Installs the messages that label the buttons of the windows.
     */
    public static void useLang(Lang lang) {
        Forms.lang = lang;
    }

    /**
     * Confirm/Cancel button label for this player. Before the language is
     * installed, the fallback text is used.
     */
    private static Component button(Player player, String key, String fallback) {
        return ColorUtil.component(lang == null ? fallback : lang.get(player, key));
    }

    /**
     * Whether dialogs exist on this server and can be shown. The check for the
     * dialog API runs on the first call and its result is cached; dialogs also need
     * the plugin to be set through init.
     */
    public static boolean available() {
        // The lookup runs only on the first call; after that the cached answer is used.
        if (supported == null) {
            try {
                Class.forName("io.papermc.paper.dialog.Dialog");
                supported = true;
            } catch (Throwable ignored) {
                // No dialog API on this server.
                supported = false;
            }
        }
        // supported is non-null here, so unboxing it cannot throw.
        return supported && plugin != null;
    }

    /**
     * A window with a single text field: Confirm/Cancel, Esc closes it.
     */
    public static void text(Player player, String title, String label, String initial, int maxLength,
                            Consumer<String> onDone, Runnable onCancel) {
        // A null initial becomes an empty field, and maxLength is raised to at least 1 (0 gives
        // 1). The confirmed text is trimmed; a missing value arrives as "".
        DialogBase base = DialogBase.builder(ColorUtil.component(title))
                .canCloseWithEscape(true)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .inputs(List.of(
                        DialogInput.text("value", ColorUtil.component(label))
                                .initial(initial == null ? "" : initial)
                                .maxLength(Math.max(1, maxLength))
                                .width(300)
                                .build()))
                .build();
        show(player, base, response -> {
            String value = response.getText("value");
            onDone.accept(value == null ? "" : value.trim());
        }, onCancel);
    }

    /**
     * A window with a slider for a number between min and max.
     */
    public static void number(Player player, String title, String label, double min, double max, double step,
                              double initial, Consumer<Double> onDone, Runnable onCancel) {
        // The start value is clamped into [min, max]. For example, min 1, max 10 and initial 15
        // start the slider at 10. Bounds, start and step are sent as float, so very large or very
        // precise doubles are rounded.
        DialogBase base = DialogBase.builder(ColorUtil.component(title))
                .canCloseWithEscape(true)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .inputs(List.of(
                        DialogInput.numberRange("value", ColorUtil.component(label), (float) min, (float) max)
                                .initial((float) Math.max(min, Math.min(max, initial)))
                                .step((float) step)
                                .labelFormat("%s: %s")
                                .width(300)
                                .build()))
                .build();
        show(player, base, response -> {
            Float value = response.getFloat("value");
            onDone.accept(value == null ? initial : value.doubleValue());
        }, onCancel);
    }

    /**
     * A window to pick one of the given options: a list is more comfortable than
     * typing the exact id.
     */
    public static void choice(Player player, String title, String label, List<String> options, String current,
                              Consumer<String> onDone, Runnable onCancel) {
        // An empty list cancels at once. The preselect step below needs a first entry to exist.
        if (options.isEmpty()) {
            onCancel.run();
            return;
        }
        List<SingleOptionDialogInput.OptionEntry> entries = new ArrayList<>(options.size());
        boolean anySelected = false;
        for (String option : options) {
            // The match ignores case, so with current "Gold" the option "gold" is preselected.
            boolean selected = option.equalsIgnoreCase(current);
            anySelected |= selected;
            entries.add(SingleOptionDialogInput.OptionEntry.create(option, Component.text(option), selected));
        }
        // If the list holds no match for current (or current is null), the first option is marked
        // instead.
        if (!anySelected) {
            // Nothing preselected: we mark the first one so the window starts valid.
            entries.set(0, SingleOptionDialogInput.OptionEntry.create(options.get(0), Component.text(options.get(0)), true));
        }
        DialogBase base = DialogBase.builder(ColorUtil.component(title))
                .canCloseWithEscape(true)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .inputs(List.of(
                        DialogInput.singleOption("value", ColorUtil.component(label), entries)
                                .width(300)
                                .build()))
                .build();
        show(player, base, response -> {
            String value = response.getText("value");
            // If no value comes back, the caller gets current, which may be null.
            onDone.accept(value == null ? current : value);
        }, onCancel);
    }

    /**
     * A yes/no confirmation with an optional preview of the item it is about.
     * Without dialogs, it simply runs onYes.
     *
     * @param icon the item to show in the window; null = text only.
     */
    public static void confirm(Player player, String title, String question, ItemStack icon,
                               Runnable onYes, Runnable onNo) {
        // Unlike the other windows, the missing-dialog path here means "yes". The guarded action
        // runs without any prompt.
        if (!available()) {
            onYes.run();
            return;
        }
        try {
            List<DialogBody> body = new ArrayList<>();
            body.add(DialogBody.plainMessage(ColorUtil.component(question), 300));
            // Air cannot be shown as an item body, so air and null items give a text-only window.
            if (icon != null && !icon.getType().isAir()) body.add(DialogBody.item(icon).build());
            DialogBase base = DialogBase.builder(ColorUtil.component(title))
                    .canCloseWithEscape(true)
                    .afterAction(DialogBase.DialogAfterAction.CLOSE)
                    .body(body)
                    .build();
            ActionButton yes = ActionButton.builder(button(player, "gui.common.confirm", "\u2714 Confirm"))
                    .width(140)
                    .action(DialogAction.customClick((response, audience) -> {
                        // Clicks from any other audience are ignored. The callback itself is
                        // removed after one use or five minutes.
                        if (isSender(player, audience)) runForPlayer(player, onYes);
                    }, ONE_SHOT))
                    .build();
            ActionButton no = ActionButton.builder(button(player, "gui.common.cancel", "\u2718 Cancel"))
                    .width(140)
                    .action(DialogAction.customClick((response, audience) -> {
                        if (isSender(player, audience)) runForPlayer(player, onNo);
                    }, ONE_SHOT))
                    .build();
            // The confirmation type has exactly two buttons, yes and no.
            player.showDialog(Dialog.create(factory -> factory.empty()
                    .base(base)
                    .type(DialogType.confirmation(yes, no))));
        } catch (Throwable t) {
            // Any failure disables dialogs for good and is treated as a "no".
            fail(player, t);
            onNo.run();
        }
    }

    /**
     * Receives the values the player entered in the dialog.
     */
    private interface Answer {
        void accept(DialogResponseView response);
    }

    /**
     * Shows the dialog with Confirm/Cancel buttons that can be clicked only once.
     */
    private static void show(Player player, DialogBase base, Answer onDone, Runnable onCancel) {
        // Without dialogs the cancel path runs, so the caller can fall back to asking in chat.
        if (!available()) {
            onCancel.run();
            return;
        }
        try {
            ActionButton done = ActionButton.builder(button(player, "gui.common.confirm", "\u2714 Confirm"))
                    .width(140)
                    .action(DialogAction.customClick((response, audience) -> {
                        // The response is read inside the scheduled task, on the player's region.
                        if (isSender(player, audience)) runForPlayer(player, () -> onDone.accept(response));
                    }, ONE_SHOT))
                    .build();
            ActionButton cancel = ActionButton.builder(button(player, "gui.common.cancel", "\u2718 Cancel"))
                    .width(140)
                    .action(DialogAction.customClick((response, audience) -> {
                        if (isSender(player, audience)) runForPlayer(player, onCancel);
                    }, ONE_SHOT))
                    .build();
            // Cancel is the exit action, so closing the window with Escape cancels too.
            player.showDialog(Dialog.create(factory -> factory.empty()
                    .base(base)
                    .type(DialogType.multiAction(List.of(done)).exitAction(cancel).build())));
        } catch (Throwable t) {
            fail(player, t);
            onCancel.run();
        }
    }

    /**
     * The click comes from the player the dialog was opened for (defense in depth on
     * top of ONE_SHOT).
     */
    private static boolean isSender(Player expected, Audience audience) {
        // Players are compared by UUID, not by object identity. Non-player audiences never match.
        return audience instanceof Player p && p.getUniqueId().equals(expected.getUniqueId());
    }

    /**
     * Runs the action on the player's region, scheduling it there if needed.
     */
    private static void runForPlayer(Player player, Runnable action) {
        // Without init the action is silently dropped.
        if (plugin == null) return;
        // On a region-threaded server the player's state may only be touched by the region that
        // owns them. The action runs in place when already there; otherwise it is scheduled on the
        // player's own scheduler.
        if (Bukkit.isOwnedByCurrentRegion(player)) {
            action.run();
        } else {
            // The retired callback is null, so if the player is removed before the task runs, the
            // action never runs.
            player.getScheduler().run(plugin, task -> action.run(), null);
        }
    }

    private static void fail(Player player, Throwable t) {
        // Any dialog error, not just a missing class, switches dialogs off until the server
        // restarts.
        supported = false; // dialogs stay disabled from now on
        if (plugin != null) {
            plugin.getLogger().warning("Dialogs are not available on this server ("
                    + t.getClass().getSimpleName() + "): the editor asks for the values in chat instead.");
        }
    }
}
