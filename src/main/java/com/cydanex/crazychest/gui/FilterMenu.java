/*
 * Renders a six-row, paged editor for one chest's whitelist or blacklist. Material entries come
 * first and custom item ids after them. The viewer adds an entry by clicking the hopper button
 * with an item on the cursor, removes one by clicking its icon, or empties the list with the lava
 * bucket. Each build reloads the chest instance by id. Each handler edits the instance's
 * FilterSet, marks the instance dirty, sends a message and refreshes. Paging and the back button
 * reopen a menu through later(...), so a new menu object carries the new page.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.FilterSet;
import com.cydanex.crazychest.util.CustomItems;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Paginated editor for a single filter list. Items are added by placing them on the cursor
 *  and clicking the add button. */
public final class FilterMenu extends Menu {

    /**
     * 28 fills the inner 7-by-4 grid inside the border: slots 10–16, 19–25, 28–34 and 37–43.
     */
    private static final int PER_PAGE = 28;
    private static final int GRID_START = 10;

    private final UUID instanceId;
    private final boolean whitelist;
    private final int page;

    private FilterMenu(CrazyChestCore core, Player viewer, UUID instanceId, boolean whitelist, int page) {
        super(core, viewer);
        this.instanceId = instanceId;
        this.whitelist = whitelist;
        // A negative page is clamped to 0, so start is never negative.
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId, boolean whitelist, int page) {
        new FilterMenu(core, viewer, instanceId, whitelist, page).open();
    }

    @Override protected String title() {
        return text(whitelist ? "gui.filter.title-whitelist" : "gui.filter.title-blacklist");
    }
    @Override protected int rows() { return 6; }

    @Override protected void build() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        // If the instance can't be loaded, nothing is drawn, not even the back or add buttons.
        if (instance == null) return;
        border(whitelist ? Icons.FILLER_PURPLE : Icons.FILLER_MAGENTA);
        fill(Icons.FILLER_DARK);
        FilterSet filters = instance.getFilters();
        // Both lists are copied into ArrayLists so they can be indexed by position in the loop
        // below.
        List<Material> entries = new ArrayList<>(whitelist ? filters.whitelist() : filters.blacklist());
        List<String> customEntries = new ArrayList<>(whitelist ? filters.customWhitelist() : filters.customBlacklist());
        // Materials and custom ids share one index space: indexes below entries.size() are
        // materials, and the rest map to customEntries at index minus entries.size(). For example,
        // with 30 materials and 5 custom ids, page 1 covers indexes 28–34: 28 and 29 are
        // materials, and 30–34 are custom ids 0–4.
        int totalEntries = entries.size() + customEntries.size();

        int start = page * PER_PAGE;
        // The last page may be partial. A page past the end gives start >= end, so no entries are
        // drawn.
        int end = Math.min(totalEntries, start + PER_PAGE);
        int slot = GRID_START;
        int column = 0;
        for (int index = start; index < end; index++) {
            // Custom ids have no Material of their own, so they are shown as paper, and the price
            // line shows the "none" text.
            if (index >= entries.size()) {
                String id = customEntries.get(index - entries.size());
                ItemStack icon = new ItemBuilder(Material.PAPER)
                        .rawName(lang.name(viewer, "gui.filter.entry", "%material%", id))
                        .rawLore(lang.lore(viewer, "gui.filter.entry", "%material%", id,
                                "%price%", text("gui.common.none")))
                        .hideAttributes().build();
                set(slot, icon, event -> removeCustom(instance, id));
                slot++;
                column++;
                // After seven icons the slot skips the right border and the next row's left
                // border. From slot 16, slot++ gives 17, and +2 gives 19.
                if (column == 7) { slot += 2; column = 0; }
                continue;
            }
            Material material = entries.get(index);
            ItemStack icon = new ItemBuilder(material)
                    .rawName(lang.name(viewer, "gui.filter.entry", "%material%", Numbers.prettify(material.name())))
                    .rawLore(lang.lore(viewer, "gui.filter.entry",
                            "%material%", Numbers.prettify(material.name()),
                            "%price%", priceText(instance, material)))
                    .hideAttributes().build();
            set(slot, icon, event -> remove(instance, material));
            slot++;
            column++;
            if (column == 7) { slot += 2; column = 0; }
        }

        set(49, Icons.of(lang, viewer, Material.HOPPER, "gui.filter.add",
                "%count%", String.valueOf(totalEntries)), event -> add(instance, event.getCursor()));

        // The previous button appears only when page > 0.
        if (start > 0) {
            set(45, Icons.previous(lang, viewer),
                    event -> later(() -> open(core, viewer, instanceId, whitelist, page - 1)));
        }
        // The next button appears only when entries remain past this page. With exactly 28 entries
        // on page 0, end equals totalEntries and no next button is shown.
        if (end < totalEntries) {
            set(53, Icons.next(lang, viewer),
                    event -> later(() -> open(core, viewer, instanceId, whitelist, page + 1)));
        }
        set(46, Icons.back(lang, viewer), event -> later(() -> SellSettingsMenu.open(core, viewer, instanceId)));
        set(52, Icons.of(lang, viewer, Material.LAVA_BUCKET, "gui.filter.clear"), event -> clear(instance));
    }

    /** Shows the item's current unit price, or a not-sellable note. */
    private String priceText(ChestInstance instance, Material material) {
        // A unit price of zero or less is reported as not sellable. Positive prices are formatted
        // in the viewer's language.
        double unit = core.sell().unitPrice(instance, material);
        return unit > 0 ? core.economy().formatIn(language(), unit) : text("gui.common.not-sellable");
    }

    private void add(ChestInstance instance, ItemStack cursor) {
        if (!mayEdit(instance)) return;
        // Empty cursors, air and block-only materials that aren't items are all rejected.
        if (cursor == null || cursor.getType().isAir() || !cursor.getType().isItem()) {
            message("chest.filter-need-cursor"); error(); return;
        }
        // An item with a custom id goes into the custom list instead of the material list, even
        // though it also has a Material.
        String customId = CustomItems.idOf(cursor);
        if (customId != null) {
            // The toggle result drives the message. Clicking add with an item already in the list
            // removes it and reports "filter-removed".
            boolean added = whitelist ? instance.getFilters().toggleCustomWhitelist(customId)
                    : instance.getFilters().toggleCustomBlacklist(customId);
            instance.markDirty();
            message(added ? "chest.filter-added" : "chest.filter-removed",
                    "%material%", customId, "%list%", text(whitelist ? "gui.common.whitelist" : "gui.common.blacklist"));
            click(); refresh(); return;
        }
        Material material = cursor.getType();
        boolean added = whitelist ? instance.getFilters().toggleWhitelist(material)
                : instance.getFilters().toggleBlacklist(material);
        instance.markDirty();
        message(added ? "chest.filter-added" : "chest.filter-removed",
                "%material%", Numbers.prettify(material.name()),
                "%list%", text(whitelist ? "gui.common.whitelist" : "gui.common.blacklist"));
        click();
        refresh();
    }

    private void remove(ChestInstance instance, Material material) {
        if (!mayEdit(instance)) return;
        // This removes directly from the collection that the FilterSet getter returns.
        if (whitelist) instance.getFilters().whitelist().remove(material);
        else           instance.getFilters().blacklist().remove(material);
        instance.markDirty();
        message("chest.filter-removed", "%material%", Numbers.prettify(material.name()),
                "%list%", text(whitelist ? "gui.common.whitelist" : "gui.common.blacklist"));
        click();
        refresh();
    }

    private void removeCustom(ChestInstance instance, String id) {
        if (!mayEdit(instance)) return;
        (whitelist ? instance.getFilters().customWhitelist() : instance.getFilters().customBlacklist()).remove(id);
        instance.markDirty();
        message("chest.filter-removed",
                "%material%", id, "%list%", text(whitelist ? "gui.common.whitelist" : "gui.common.blacklist"));
        click();
        refresh();
    }

    private void clear(ChestInstance instance) {
        if (!mayEdit(instance)) return;
        if (whitelist) instance.getFilters().clearWhitelist();
        else           instance.getFilters().clearBlacklist();
        instance.markDirty();
        message("chest.filter-list-cleared",
                "%list%", text(whitelist ? "gui.common.whitelist" : "gui.common.blacklist"));
        click();
        refresh();
    }
}
