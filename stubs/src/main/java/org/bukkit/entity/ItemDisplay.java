// Stand-in for the Paper API (org.bukkit.entity.ItemDisplay).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    ItemStack getItemStack();
    void setItemStack(ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform display);

    enum ItemDisplayTransform {
        /**
         * Only GROUND and FIXED here; Paper declares more.
         */
        GROUND, FIXED
    }
}
