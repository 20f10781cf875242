// Stand-in for the Paper API (org.bukkit.inventory.ItemFactory): the server's item metas.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A new empty meta for the material; null for air. */
    ItemMeta getItemMeta(Material material);

    /** Whether two metas hold the same data (null counts as an empty meta). */
    boolean equals(ItemMeta meta1, ItemMeta meta2);

    /** The meta's data in the meta kind the material uses; null when the material has no meta. */
    ItemMeta asMetaFor(ItemMeta meta, Material material);
}
