// Stand-in for the Paper API (io.papermc.paper.dialog.Dialog).
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    /** An inline dialog, built by the consumer from an empty entry. */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        return DialogInstancesProvider.instance().createDialog(value);
    }

    /** The built entry (stand-in: the server reads the dialog through it). */
    DialogRegistryEntry entry();
}
