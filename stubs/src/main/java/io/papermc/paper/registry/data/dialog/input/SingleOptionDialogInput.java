// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput).
package io.papermc.paper.registry.data.dialog.input;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface SingleOptionDialogInput extends DialogInput {
    List<OptionEntry> entries();
    Component label();

    /**
     * No display() getter here, unlike Paper's OptionEntry.
     */
    interface OptionEntry {
        static OptionEntry create(String id, Component display, boolean initial) {
            return DialogInstancesProvider.instance().singleOptionEntry(id, display, initial);
        }

        String id();
        boolean initial();
    }

    interface Builder {
        Builder width(int width);
        SingleOptionDialogInput build();
    }
}
