// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.body.DialogBody).
package io.papermc.paper.registry.data.dialog.body;

import io.papermc.paper.registry.data.dialog.DialogInstancesProvider;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;

public interface DialogBody {
    static PlainMessageDialogBody plainMessage(Component contents, int width) {
        return DialogInstancesProvider.instance().plainMessageDialogBody(contents, width);
    }

    static ItemDialogBody.Builder item(ItemStack item) {
        return DialogInstancesProvider.instance().itemDialogBodyBuilder(item);
    }
}
