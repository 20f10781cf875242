// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.type.MultiActionType).
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

/**
 * No columns() or exitAction() getters, unlike Paper.
 */
public interface MultiActionType extends DialogType {
    List<ActionButton> actions();

    interface Builder {
        Builder columns(int columns);
        Builder exitAction(ActionButton exitAction);
        MultiActionType build();
    }
}
