// Stand-in for the Paper API (org.bukkit.UnsafeValues): the server's item (de)serialisation.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {
    byte[] serializeItem(ItemStack item);
    ItemStack deserializeItem(byte[] data);
}
