// Stand-in server (the host's part): the item factory: which meta kind a material has, meta equality.
package stubs.server;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Only player heads get their own meta kind here; every other non-air material gets the plain
 * meta, unlike Bukkit's many kinds.
 */
public final class StandInItemFactory implements ItemFactory {

    private static boolean isHead(Material material) {
        return material == Material.PLAYER_HEAD || material == Material.PLAYER_WALL_HEAD;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material.isAir()) return null;
        return isHead(material) ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        if (meta1 == meta2) return true;
        if (meta1 == null) return ((StandInItemMeta) meta2).isEmpty();
        if (meta2 == null) return ((StandInItemMeta) meta1).isEmpty();
        return meta1.equals(meta2);
    }

    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (material.isAir()) return null;
        StandInItemMeta own = (StandInItemMeta) meta;
        if ((own instanceof StandInSkullMeta) == isHead(material)) return own.clone();
        StandInItemMeta converted = (StandInItemMeta) getItemMeta(material);
        own.copyTo(converted);
        return converted;
    }
}
