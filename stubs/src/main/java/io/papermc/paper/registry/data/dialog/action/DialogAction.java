// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.action.DialogAction).
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;

import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return DialogInstancesProvider.instance().customClick(callback, options);
    }

    /** A button that runs a callback on the server (stand-in: the server reads the callback through it). */
    interface CustomClickAction extends DialogAction {
        DialogActionCallback callback();
    }
}
