// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.type.DialogType).
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;

import java.util.List;

/**
 * Lacks Paper's notice, dialogList and serverLinks factory methods.
 */
public interface DialogType {
    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return DialogInstancesProvider.instance().confirmation(yesButton, noButton);
    }

    static MultiActionType.Builder multiAction(List<ActionButton> actions) {
        return DialogInstancesProvider.instance().multiAction(actions);
    }
}
