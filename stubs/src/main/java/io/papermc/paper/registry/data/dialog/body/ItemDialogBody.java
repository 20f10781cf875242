// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.body.ItemDialogBody).
package io.papermc.paper.registry.data.dialog.body;

import org.bukkit.inventory.ItemStack;

public interface ItemDialogBody extends DialogBody {
    ItemStack item();

    interface Builder {
        ItemDialogBody build();
    }
}
