// Stand-in server (the host's part): the Paper dialog types (found through ServiceLoader), how a
// dialog prints, and how the console answers one.
package stubs.server;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.inventory.ItemStack;

/**
 * Builds Paper's dialog types as plain records that keep only what the console prints or the
 * answers need, and lets the console click a numbered button or press Escape on the dialog a
 * player has open; only custom-click buttons answer there.
 */
public final class StandInDialogs implements DialogInstancesProvider {

    // ---- the dialog types ----
    // They keep what the console prints or the answers use; widths, tooltips and the like only a client draws.

    record StandInDialog(DialogRegistryEntry entry) implements Dialog {
    }

    static final class Entry implements DialogRegistryEntry.Builder {
        private DialogBase base;
        private DialogType type;

        @Override public DialogBase base() { return base; }
        @Override public DialogType type() { return type; }
        @Override public Entry base(DialogBase dialogBase) { this.base = dialogBase; return this; }
        @Override public Entry type(DialogType dialogType) { this.type = dialogType; return this; }
    }

    record Base(Component title, boolean canCloseWithEscape, DialogAfterAction afterAction, List<DialogBody> body,
                List<DialogInput> inputs) implements DialogBase {
    }

    static final class BaseBuilder implements DialogBase.Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private DialogBase.DialogAfterAction afterAction = DialogBase.DialogAfterAction.CLOSE;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        BaseBuilder(Component title) {
            this.title = title;
        }

        @Override public BaseBuilder canCloseWithEscape(boolean value) { this.canCloseWithEscape = value; return this; }
        @Override public BaseBuilder afterAction(DialogBase.DialogAfterAction value) { this.afterAction = value; return this; }
        @Override public BaseBuilder body(List<? extends DialogBody> value) { this.body = List.copyOf(value); return this; }
        @Override public BaseBuilder inputs(List<? extends DialogInput> value) { this.inputs = List.copyOf(value); return this; }
        @Override public DialogBase build() { return new Base(title, canCloseWithEscape, afterAction, body, inputs); }
    }

    record Button(Component label, DialogAction action) implements ActionButton {
    }

    static final class ButtonBuilder implements ActionButton.Builder {
        private final Component label;
        private DialogAction action;

        ButtonBuilder(Component label) {
            this.label = label;
        }

        @Override public ButtonBuilder tooltip(Component value) { return this; }
        @Override public ButtonBuilder width(int value) { return this; }
        @Override public ButtonBuilder action(DialogAction value) { this.action = value; return this; }
        @Override public ActionButton build() { return new Button(label, action); }
    }

    /** A callback button; uses counts the clicks against the options' limit. */
    static final class CustomClick implements DialogAction.CustomClickAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;
        private final long created = System.currentTimeMillis();
        private int uses;

        CustomClick(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.options = options;
        }

        @Override public DialogActionCallback callback() { return callback; }

        /** Whether the button still answers (uses left, lifetime not over); counts one use when it does. */
        boolean use() {
            if (options.uses() != ClickCallback.UNLIMITED_USES && uses >= options.uses()) return false;
            if (System.currentTimeMillis() - created > options.lifetime().toMillis()) return false;
            uses++;
            return true;
        }
    }

    record PlainMessage(Component contents) implements PlainMessageDialogBody {
    }

    record ItemBody(ItemStack item) implements ItemDialogBody {
    }

    record Text(String key, Component label, String initial, int maxLength) implements TextDialogInput {
    }

    static final class TextBuilder implements TextDialogInput.Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        @Override public TextBuilder width(int value) { return this; }
        @Override public TextBuilder initial(String value) { this.initial = value; return this; }
        @Override public TextBuilder maxLength(int value) { this.maxLength = value; return this; }
        @Override public TextDialogInput build() { return new Text(key, label, initial, maxLength); }
    }

    record NumberRange(String key, Component label, float start, float end, Float initial) implements NumberRangeDialogInput {
    }

    static final class NumberRangeBuilder implements NumberRangeDialogInput.Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private Float initial;

        NumberRangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        @Override public NumberRangeBuilder width(int value) { return this; }
        @Override public NumberRangeBuilder labelFormat(String value) { return this; }
        @Override public NumberRangeBuilder initial(Float value) { this.initial = value; return this; }
        @Override public NumberRangeBuilder step(Float value) { return this; }
        @Override public NumberRangeDialogInput build() { return new NumberRange(key, label, start, end, initial); }
    }

    record Option(String id, boolean initial) implements SingleOptionDialogInput.OptionEntry {
    }

    record SingleOption(String key, List<OptionEntry> entries, Component label) implements SingleOptionDialogInput {
    }

    static final class SingleOptionBuilder implements SingleOptionDialogInput.Builder {
        private final String key;
        private final Component label;
        private final List<SingleOptionDialogInput.OptionEntry> entries;

        SingleOptionBuilder(String key, Component label, List<SingleOptionDialogInput.OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        @Override public SingleOptionBuilder width(int value) { return this; }
        @Override public SingleOptionDialogInput build() { return new SingleOption(key, entries, label); }
    }

    record Confirmation(ActionButton yesButton, ActionButton noButton) implements ConfirmationType {
    }

    record MultiAction(List<ActionButton> actions, ActionButton exitAction) implements MultiActionType {
    }

    static final class MultiActionBuilder implements MultiActionType.Builder {
        private final List<ActionButton> actions;
        private ActionButton exitAction;

        MultiActionBuilder(List<ActionButton> actions) {
            if (actions.isEmpty()) throw new IllegalArgumentException("actions cannot be empty");
            this.actions = List.copyOf(actions);
        }

        @Override public MultiActionBuilder columns(int value) { return this; }
        @Override public MultiActionBuilder exitAction(ActionButton value) { this.exitAction = value; return this; }
        @Override public MultiActionType build() { return new MultiAction(actions, exitAction); }
    }

    // ---- DialogInstancesProvider ----

    @Override
    public Dialog createDialog(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        Entry entry = new Entry();
        RegistryBuilderFactory<Dialog, Entry> factory = () -> entry;
        value.accept(factory);
        if (entry.base() == null || entry.type() == null) throw new IllegalStateException("A dialog needs a base and a type");
        return new StandInDialog(entry);
    }

    @Override public DialogBase.Builder dialogBaseBuilder(Component title) { return new BaseBuilder(title); }
    @Override public ActionButton.Builder actionButtonBuilder(Component label) { return new ButtonBuilder(label); }

    @Override
    public DialogAction.CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClick(callback, options);
    }

    @Override public PlainMessageDialogBody plainMessageDialogBody(Component contents, int width) { return new PlainMessage(contents); }
    @Override public ItemDialogBody.Builder itemDialogBodyBuilder(ItemStack item) { return () -> new ItemBody(item.clone()); }
    @Override public TextDialogInput.Builder textBuilder(String key, Component label) { return new TextBuilder(key, label); }

    @Override
    public NumberRangeDialogInput.Builder numberRangeBuilder(String key, Component label, float start, float end) {
        return new NumberRangeBuilder(key, label, start, end);
    }

    @Override
    public SingleOptionDialogInput.Builder singleOptionBuilder(String key, Component label,
                                                               List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionBuilder(key, label, entries);
    }

    @Override
    public SingleOptionDialogInput.OptionEntry singleOptionEntry(String id, Component display, boolean initial) {
        // The display text is dropped here, unlike Paper's option entry, which keeps it beside the
        // id, so the console prints and answers with ids alone.
        return new Option(id, initial);
    }

    @Override public ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) { return new Confirmation(yesButton, noButton); }
    @Override public MultiActionType.Builder multiAction(List<ActionButton> actions) { return new MultiActionBuilder(actions); }

    // ---- printing and answering ----

    /** The buttons of a dialog, in the order the console numbers them (from 1); a multi-action's exit button last. */
    public static List<ActionButton> buttons(Dialog dialog) {
        DialogType type = dialog.entry().type();
        if (type instanceof ConfirmationType confirmation) return List.of(confirmation.yesButton(), confirmation.noButton());
        if (type instanceof MultiAction multi && multi.exitAction() != null) {
            List<ActionButton> buttons = new ArrayList<>(multi.actions());
            buttons.add(multi.exitAction());
            return buttons;
        }
        if (type instanceof MultiActionType multi) return multi.actions();
        return List.of();
    }

    /** Prints the dialog the player now sees: title, body, inputs with their keys, numbered buttons. */
    static void print(StandInPlayer player, Dialog dialog) {
        StandInServer server = (StandInServer) player.getServer();
        String prefix = "[" + player.getName() + "] (dialog) ";
        DialogBase base = dialog.entry().base();
        server.print(prefix + StandInText.plain(base.title()));
        for (DialogBody body : base.body()) {
            if (body instanceof PlainMessageDialogBody message) server.print(prefix + "  " + StandInText.plain(message.contents()));
            if (body instanceof ItemDialogBody item) server.print(prefix + "  [item " + item.item().getType().name() + "]");
        }
        for (DialogInput input : base.inputs()) {
            Component label = input instanceof TextDialogInput text ? text.label()
                    : input instanceof NumberRangeDialogInput range ? range.label() : ((SingleOptionDialogInput) input).label();
            StringBuilder line = new StringBuilder(prefix + "  " + StandInText.plain(label) + ": " + input.key() + "=");
            if (input instanceof Text text) line.append('"').append(text.initial()).append("\" (text, max ").append(text.maxLength()).append(')');
            if (input instanceof NumberRange range) line.append(range.initial()).append(" (").append(range.start()).append(" to ").append(range.end()).append(')');
            if (input instanceof SingleOption single) {
                List<String> ids = new ArrayList<>();
                for (SingleOptionDialogInput.OptionEntry entry : single.entries()) ids.add(entry.initial() ? "*" + entry.id() : entry.id());
                line.append(String.join(" | ", ids));
            }
            server.print(line.toString());
        }
        List<ActionButton> buttons = buttons(dialog);
        for (int i = 0; i < buttons.size(); i++) server.print(prefix + "  " + (i + 1) + ") " + StandInText.plain(buttons.get(i).label()));
    }

    /**
     * The player clicks a button (numbered from 1): its callback gets the entered values (inputs
     * left out keep their initial value). False when there is no such button or it no longer answers.
     */
    public static boolean answer(StandInPlayer player, int button, Map<String, String> values) {
        Dialog dialog = player.dialog();
        if (dialog == null) return false;
        List<ActionButton> buttons = buttons(dialog);
        if (button < 1 || button > buttons.size()) return false;
        // Only a custom-click button answers here; a button with any other action gives false and
        // does nothing, where in the game clicking it still runs that action.
        if (!(buttons.get(button - 1).action() instanceof CustomClick click) || !click.use()) return false;
        Map<String, String> entered = new java.util.HashMap<>();
        for (DialogInput input : dialog.entry().base().inputs()) {
            if (input instanceof Text text) entered.put(text.key(), text.initial());
            if (input instanceof NumberRange range && range.initial() != null) entered.put(range.key(), String.valueOf(range.initial()));
            if (input instanceof SingleOption single) {
                for (SingleOptionDialogInput.OptionEntry entry : single.entries()) if (entry.initial()) entered.put(single.key(), entry.id());
            }
        }
        entered.putAll(values);
        if (dialog.entry().base().afterAction() == DialogBase.DialogAfterAction.CLOSE) player.closeDialog();
        click.callback().accept(new Response(entered), player);
        return true;
    }

    /**
     * The player presses Escape: a dialog that allows it closes, running its exit button (a
     * confirmation's no) when it has one. False when no open dialog closes with Escape.
     */
    public static boolean escape(StandInPlayer player) {
        Dialog dialog = player.dialog();
        if (dialog == null || !((Base) dialog.entry().base()).canCloseWithEscape()) return false;
        DialogType type = dialog.entry().type();
        ActionButton exit = type instanceof ConfirmationType confirmation ? confirmation.noButton()
                : type instanceof MultiAction multi ? multi.exitAction() : null;
        player.closeDialog();
        if (exit != null && exit.action() instanceof CustomClick click && click.use()) {
            click.callback().accept(new Response(Map.of()), player);
        }
        return true;
    }

    /** The values a player entered, by input key. */
    record Response(Map<String, String> values) implements DialogResponseView {
        @Override
        public String getText(String key) {
            return values.get(key);
        }

        @Override
        public Float getFloat(String key) {
            try {
                String value = values.get(key);
                return value == null ? null : Float.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
