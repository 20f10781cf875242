// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.DialogInstancesProvider): the server's
// implementations of the dialog types, found with ServiceLoader.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.body.ItemDialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;

import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.inventory.ItemStack;

/**
 * Covers only some dialog parts: Paper's provider also builds notice, dialog-list and server-links
 * types, boolean inputs, and command-template and static actions.
 */
public interface DialogInstancesProvider {
    static DialogInstancesProvider instance() {
        return Holder.INSTANCE;
    }

    Dialog createDialog(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value);
    DialogBase.Builder dialogBaseBuilder(Component title);
    ActionButton.Builder actionButtonBuilder(Component label);
    DialogAction.CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options);
    PlainMessageDialogBody plainMessageDialogBody(Component contents, int width);
    ItemDialogBody.Builder itemDialogBodyBuilder(ItemStack item);
    TextDialogInput.Builder textBuilder(String key, Component label);
    NumberRangeDialogInput.Builder numberRangeBuilder(String key, Component label, float start, float end);
    SingleOptionDialogInput.Builder singleOptionBuilder(String key, Component label,
                                                        List<SingleOptionDialogInput.OptionEntry> entries);
    SingleOptionDialogInput.OptionEntry singleOptionEntry(String id, Component display, boolean initial);
    ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton);
    MultiActionType.Builder multiAction(List<ActionButton> actions);

    final class Holder {
        static final DialogInstancesProvider INSTANCE = ServiceLoader
                .load(DialogInstancesProvider.class, DialogInstancesProvider.class.getClassLoader())
                .findFirst().orElseThrow();

        private Holder() {
        }
    }
}
