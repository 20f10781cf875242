package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The icons shared by the menus: filler panes, buttons, and icons named from the lang files. */
public final class Icons {

    public static final ItemStack FILLER_PURPLE = pane(Material.PURPLE_STAINED_GLASS_PANE);
    public static final ItemStack FILLER_DARK = pane(Material.BLACK_STAINED_GLASS_PANE);
    public static final ItemStack FILLER_MAGENTA = pane(Material.MAGENTA_STAINED_GLASS_PANE);

    private Icons() {
    }

    private static ItemStack pane(Material material) {
        return ItemBuilder.of(material).name(" ").hideAttributes().build();
    }

    /** An icon named by {@code key.name}, with {@code key.lore} as its lore. */
    public static ItemStack of(Lang lang, Player viewer, Material material, String key, Object... replacements) {
        return of(lang, viewer, material, false, key, replacements);
    }

    public static ItemStack of(Lang lang, Player viewer, Material material, boolean glow, String key,
                               Object... replacements) {
        return new ItemBuilder(material)
                .rawName(lang.name(viewer, key, replacements))
                .rawLore(lang.lore(viewer, key, replacements))
                .glow(glow)
                .hideAttributes()
                .build();
    }

    /**
     * An on/off switch: lime and glowing when on, gray when off. Its texts may also use
     * {@code %state%} (the enabled/disabled text).
     */
    public static ItemStack toggle(Lang lang, Player viewer, boolean on, String key, Object... replacements) {
        Object[] all = Arrays.copyOf(replacements, replacements.length + 2);
        all[replacements.length] = "%state%";
        all[replacements.length + 1] = lang.get(viewer, on ? "gui.common.enabled" : "gui.common.disabled");
        return of(lang, viewer, on ? Material.LIME_DYE : Material.GRAY_DYE, on, key, all);
    }

    public static ItemStack close(Lang lang, Player viewer) {
        return of(lang, viewer, Material.BARRIER, "gui.common.close");
    }

    public static ItemStack back(Lang lang, Player viewer) {
        return of(lang, viewer, Material.ARROW, "gui.common.back");
    }

    public static ItemStack previous(Lang lang, Player viewer) {
        return of(lang, viewer, Material.ARROW, "gui.common.previous");
    }

    public static ItemStack next(Lang lang, Player viewer) {
        return of(lang, viewer, Material.ARROW, "gui.common.next");
    }

    /** The marker above and below the winning slot of a crate opening. */
    public static ItemStack pointer(Lang lang, Player viewer) {
        return of(lang, viewer, Material.HOPPER, true, "gui.crate-open.pointer");
    }
}
