// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.input.TextDialogInput).
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Lacks Paper's width(), labelVisible() and multiline() getters.
 */
public interface TextDialogInput extends DialogInput {
    Component label();
    String initial();
    int maxLength();

    interface Builder {
        Builder width(int width);
        Builder initial(String initial);
        Builder maxLength(int maxLength);
        TextDialogInput build();
    }
}
