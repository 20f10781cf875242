// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.DialogBase).
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogBase {
    static Builder builder(Component title) {
        return DialogInstancesProvider.instance().dialogBaseBuilder(title);
    }

    Component title();
    DialogAfterAction afterAction();
    List<DialogBody> body();
    List<DialogInput> inputs();

    enum DialogAfterAction {
        /**
         * This stub has only CLOSE, while Paper's DialogAfterAction also has NONE and
         * WAIT_FOR_RESPONSE.
         */
        CLOSE
    }

    interface Builder {
        Builder canCloseWithEscape(boolean canCloseWithEscape);
        Builder afterAction(DialogAfterAction afterAction);
        Builder body(List<? extends DialogBody> body);
        Builder inputs(List<? extends DialogInput> inputs);
        DialogBase build();
    }
}
