/*
 * Shows the configured chest types as icons in a paged grid and sends a click on one to
 * TypeEditorDetailMenu, passing the current page along with the type's id. Callers go through the
 * static open, which checks the licence limits first and only sends a premium-only message when
 * the ingame editor is not allowed. The page index drives both the row count from onThisPage and
 * the slice of types that build places, up to 28 per page, with previous, close and next buttons
 * on the last row.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Ingame chest-type editor.
 * Lists every configured type; a click opens that type's detail editor.
 * Paginated.
 */
public final class TypeEditorMenu extends Menu {

    /**
     * Both onThisPage and build slice the type list by this number, so changing it moves every
     * page boundary.
     */
    private static final int PER_PAGE = 28;

    private final int page;

    private TypeEditorMenu(CrazyChestCore core, Player viewer, int page) {
        super(core, viewer);
        // A negative page becomes 0. A page past the end is kept, and it builds an empty grid with
        // only the previous and close buttons.
        this.page = Math.max(0, page);
    }

    /** Opens the editor, provided the licence allows the ingame editor. */
    public static void open(CrazyChestCore core, Player viewer, int page) {
        // The licence is checked before any menu is constructed, so a refused player gets the
        // message and no inventory.
        if (!Licensing.limits().ingameEditor()) {
            core.lang().send(viewer, "license.premium-only", "%feature%",
                    core.lang().get(viewer, "license.feature.ingame-editor"));
            return;
        }
        new TypeEditorMenu(core, viewer, page).open();
    }

    @Override
    protected String title() {
        return text("gui.editor.title");
    }

    private int onThisPage() {
        int size = core.chestTypes().getTypes().size();
        int from = page * PER_PAGE;
        // With 30 types, page 0 gives min(30, 28) - 0 = 28 and page 1 gives min(30, 56) - 28 = 2.
        // A page beyond the end would go negative and is held at 0.
        return Math.max(0, Math.min(size, from + PER_PAGE) - from);
    }

    @Override
    protected int rows() {
        return gridRows(onThisPage());
    }

    @Override
    protected void build() {
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        // The map's values are copied into a list so that entries can be picked by position, in
        // the map's iteration order.
        List<ChestType> types = new ArrayList<>(core.chestTypes().getTypes().values());
        int from = page * PER_PAGE;
        int to = Math.min(types.size(), from + PER_PAGE);

        List<Integer> slots = gridSlots(to - from);
        // The loop also stops once the slots returned by gridSlots run out, so a grid shorter than
        // the slice leaves the remaining types unplaced.
        for (int i = from; i < to && i - from < slots.size(); i++) {
            // Each click hands the type's id and this page to the detail menu.
            ChestType type = types.get(i);
            set(slots.get(i - from), typeIcon(type),
                    e -> later(() -> TypeEditorDetailMenu.open(core, viewer, type.getId(), page)));
        }

        // nav is used as the start of the bottom row: +4 puts close in its middle and +8 puts next
        // at its right end.
        int nav = lastRow();
        // Previous appears only when earlier entries exist, and next (below) only when entries
        // remain past to.
        if (from > 0) {
            set(nav, Icons.previous(lang, viewer),
                    e -> later(() -> open(core, viewer, page - 1)));
        }
        if (to < types.size()) {
            set(nav + 8, Icons.next(lang, viewer),
                    e -> later(() -> open(core, viewer, page + 1)));
        }
        set(nav + 4, Icons.close(lang, viewer), e -> viewer.closeInventory());
    }

    private ItemStack typeIcon(ChestType type) {
        // The storage mode's enum name, lower-cased, picks the translation key for the mode text.
        String mode = text("item.chest.mode." + type.getStorageMode().name().toLowerCase());
        // The icon uses the display material when the type's display is enabled, else the type's
        // block material.
        return new ItemBuilder(type.getDisplay().enabled()
                ? type.getDisplay().material() : type.getBlockMaterial())
                .rawName(lang.name(viewer, "gui.editor.type",
                        "%type%", type.getDisplayName()))
                .rawLore(lang.lore(viewer, "gui.editor.type",
                        "%id%", type.getId(),
                        "%mode%", mode,
                        "%limit%", String.valueOf(type.getMaxPlacedPerPlayer()),
                        "%levels%", String.valueOf(type.getMaxLevel()),
                        "%rows%", String.valueOf(type.getRows()),
                        "%interval%", Numbers.duration(type.getSell().intervalSeconds())))
                .hideAttributes()
                .build();
    }
}
