// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.ActionButton).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {
    static Builder builder(Component label) {
        return DialogInstancesProvider.instance().actionButtonBuilder(label);
    }

    /**
     * Unlike Paper, this stub has no tooltip() or width() getters.
     */
    Component label();
    DialogAction action();

    interface Builder {
        Builder tooltip(Component tooltip);
        Builder width(int width);
        Builder action(DialogAction action);
        ActionButton build();
    }
}
