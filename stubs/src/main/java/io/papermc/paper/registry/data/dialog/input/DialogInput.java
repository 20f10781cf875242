// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.input.DialogInput).
package io.papermc.paper.registry.data.dialog.input;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Paper's interface also has bool(key, label) for checkbox inputs, but this stub has no boolean
 * input.
 */
public interface DialogInput {
    String key();

    static TextDialogInput.Builder text(String key, Component label) {
        return DialogInstancesProvider.instance().textBuilder(key, label);
    }

    static NumberRangeDialogInput.Builder numberRange(String key, Component label, float start, float end) {
        return DialogInstancesProvider.instance().numberRangeBuilder(key, label, start, end);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
                                                        List<SingleOptionDialogInput.OptionEntry> entries) {
        return DialogInstancesProvider.instance().singleOptionBuilder(key, label, entries);
    }
}
