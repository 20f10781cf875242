/*
 * Lists one chest type's sell prices, material entries first and then custom-item entries, as a
 * paged seven-wide grid of up to 28 per page. A left click asks for a new price. A right click
 * writes 0 for that key, and the hopper button turns the item on the cursor into a new key. Every
 * write goes through core.chestTypes().setTypePrice with the key's custom flag and then refreshes,
 * so the rebuilt grid is read again from the type's two price maps. Paging reopens a new instance
 * rather than changing the page field.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.util.CustomItems;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The per-material / per-custom-item sell prices of one type. Click an
 * entry to set its price, right-click to remove it, or drop a held item
 * on the add button.
 */
public final class TypePricesMenu extends Menu {

    /**
     * 28 is four rows of seven: slots 10-16, 19-25, 28-34 and 37-43, which ends just above the
     * bottom row of buttons.
     */
    private static final int PER_PAGE = 28;
    private static final int GRID_START = 10;

    /**
     * Row merges both price maps into one list. custom is handed to setTypePrice, chooses the kind
     * text and makes the icon glow.
     */
    private record Row(String key, boolean custom, double price, ItemStack icon) {}

    private final String typeId;
    private final int returnPage;
    private final int page;

    private TypePricesMenu(CrazyChestCore core, Player viewer, String typeId,
                           int returnPage, int page) {
        super(core, viewer);
        this.typeId = typeId;
        this.returnPage = returnPage;
        // A negative page becomes 0. Pages are only ever reached through the previous and next
        // buttons.
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer, String typeId, int returnPage) {
        new TypePricesMenu(core, viewer, typeId, returnPage, 0).open();
    }

    @Override
    protected String title() {
        return text("gui.prices.title", "%type%", typeId);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        ChestType type = core.chestTypes().getTypeOrDefault(typeId);
        // When no type is found, nothing is placed at all, not even the border.
        if (type == null) {
            return;
        }

        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        List<Row> rows = new ArrayList<>();
        for (Map.Entry<Material, Double> entry : type.getMaterialPrices().entrySet()) {
            // Material rows are keyed by the enum name and shown as a plain stack of that
            // material.
            rows.add(new Row(entry.getKey().name(), false, entry.getValue(),
                    new ItemStack(entry.getKey())));
        }
        for (Map.Entry<String, Double> entry : type.getCustomItemPrices().entrySet()) {
            // An unresolvable custom item still gets its row, so the id
            // stays removable. A paper stands in for the item.
            ItemStack icon = CustomItems.resolve(entry.getKey());
            rows.add(new Row(entry.getKey(), true, entry.getValue(),
                    icon == null ? new ItemStack(Material.PAPER) : icon));
        }

        // With 40 rows, page 1 shows indices 28 to 39, and next is not shown because to equals the
        // size.
        int from = page * PER_PAGE;
        int to = Math.min(rows.size(), from + PER_PAGE);
        int slot = GRID_START;
        int inRow = 0;
        for (int i = from; i < to; i++) {
            Row row = rows.get(i);
            set(slot, new ItemBuilder(row.icon())
                            .rawName(lang.name(viewer, "gui.prices.entry", "%key%", row.key()))
                            .rawLore(lang.lore(viewer, "gui.prices.entry",
                                    "%key%", row.key(),
                                    "%price%", core.economy().formatIn(language(), row.price()),
                                    "%kind%", text(row.custom()
                                            ? "gui.prices.kind-custom" : "gui.prices.kind-material")))
                            .glow(row.custom())
                            .hideAttributes()
                            .build(),
                    e -> {
                        // A right click of any kind removes the entry by writing a price of 0,
                        // with no confirmation.
                        if (e.isRightClick()) {
                            core.chestTypes().setTypePrice(typeId, row.key(), 0, row.custom());
                            message("editor.price-removed", "%key%", row.key());
                            click();
                            refresh();
                            return;
                        }
                        // The prompt runs from 0 to 1,000,000 in steps of 0.5 and starts at the
                        // current price.
                        askNumber("gui.prices.amount-title", "gui.prices.amount-label",
                                0, 1_000_000, 0.5, row.price(),
                                value -> writePrice(row.key(), row.custom(), value));
                    });
            slot++;
            // After seven icons, two slots are skipped to jump past the border to the next row,
            // e.g. 16, then 19.
            if (++inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }

        // Previous (45) and next (53) sit in the bottom corners and appear only when the page has
        // entries before or after it.
        if (from > 0) {
            set(45, Icons.previous(lang, viewer),
                    e -> later(() -> new TypePricesMenu(core, viewer, typeId,
                            returnPage, page - 1).open()));
        }
        if (to < rows.size()) {
            set(53, Icons.next(lang, viewer),
                    e -> later(() -> new TypePricesMenu(core, viewer, typeId,
                            returnPage, page + 1).open()));
        }

        set(49, Icons.of(lang, viewer, Material.HOPPER, true, "gui.prices.add"),
                e -> addFromCursor(e.getCursor()));
        set(48, Icons.back(lang, viewer),
                e -> later(() -> TypeEditorDetailMenu.open(core, viewer, typeId, returnPage)));
        set(50, Icons.close(lang, viewer), e -> viewer.closeInventory());
    }

    /**
     * A held item defines the key: its custom id when it has one, its
     * material otherwise - then the amount is asked for, suggesting the
     * item's base sell price.
     */
    private void addFromCursor(ItemStack cursor) {
        // An empty hand gets an error instead of a prompt.
        if (cursor == null || cursor.getType().isAir()) {
            message("editor.need-cursor");
            error();
            return;
        }
        String customId = CustomItems.idOf(cursor);
        // A custom id takes priority over the material, so a custom item made of a common material
        // is priced as its own key.
        String key = customId != null ? customId : cursor.getType().name();
        boolean custom = customId != null;

        // The suggested amount is the sell service's base price for this item under this type.
        double suggested = core.sell().basePrice(
                core.chestTypes().getTypeOrDefault(typeId), cursor);
        askNumber("gui.prices.amount-title", "gui.prices.amount-label",
                0, 1_000_000, 0.5, suggested, value -> writePrice(key, custom, value));
    }

    /**
     * writePrice is shared by the edit path and the add path, so both report and refresh the same
     * way.
     */
    private void writePrice(String key, boolean custom, double value) {
        core.chestTypes().setTypePrice(typeId, key, value, custom);
        message("editor.price-set", "%key%", key, "%price%", lang.number(viewer, value));
        click();
        refresh();
    }
}
