/*
 * Builds glowing paper items that store a page count in their persistent data, and reads that
 * count back so other code can tell these upgrade items from plain paper.
 */
package com.cydanex.crazychest.item;

import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Keys;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** PDC-backed item that carries a number of pages to add. */
public final class PageUpgradeItem {
    /**
     * Private, so the class is used only through its static helpers.
     */
    private PageUpgradeItem() {}

    public static ItemStack create(Lang lang, CommandSender viewer, int pagesToAdd, int amount) {
        // The %pages% placeholder in the name and lore is filled with the same value written under
        // the data key.
        return new ItemBuilder(Material.PAPER, amount)
                .rawName(lang.get(viewer, "item.page.name", "%pages%", String.valueOf(pagesToAdd)))
                .rawLore(lang.list(viewer, "item.page.lore", "%pages%", String.valueOf(pagesToAdd)))
                .glow(true)
                .hideAttributes()
                .pdc(Keys.PAGE_UPGRADE_AMOUNT, PersistentDataType.INTEGER, pagesToAdd)
                .build();
    }

    public static Optional<Integer> pages(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return Optional.empty();
        // Empty when the key is absent, so paper without the tag is not treated as an upgrade.
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer().get(Keys.PAGE_UPGRADE_AMOUNT, PersistentDataType.INTEGER));
    }

    public static boolean is(ItemStack item) {
        return pages(item).isPresent();
    }
}
