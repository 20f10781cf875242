/*
 * Shows players one crate's reward pool, one page at a time, with each reward's chance, weight,
 * money and rarity appended to its display lore. The number of rows depends on how many rewards
 * fall on the current page. The bottom row holds paging arrows, a key-balance item built from the
 * crate's key template, a close button and, only when the player has keys, a button that closes
 * the menu and opens the crate.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Player-facing crate preview that shows every reward with its odds, the player's keys for the
 * crate, and a quick open when the player has a key.
 */
public final class CratePreviewMenu extends Menu {

    /**
     * Number of rewards per page. Page p covers reward indices p*28 through p*28+27.
     */
    private static final int PER_PAGE = 28;

    private final Crate crate;
    private final int page;

    private CratePreviewMenu(CrazyChestCore core, Player viewer, Crate crate, int page) {
        super(core, viewer);
        this.crate = crate;
        // Negative page numbers are clamped to 0.
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer, Crate crate, int page) {
        new CratePreviewMenu(core, viewer, crate, page).open();
    }

    @Override
    protected String title() {
        return text("gui.crate-preview.title", "%crate%", crate.getDisplayName());
    }

    private int onThisPage() {
        // Counts the rewards on the current page. With 30 rewards, page 1 gives min(30, 56) - 28 =
        // 2, and page 2 gives 30 - 56 = -26, which is clamped to 0.
        int from = page * PER_PAGE;
        return Math.max(0, Math.min(crate.getRewards().size(), from + PER_PAGE) - from);
    }

    @Override
    protected int rows() {
        return gridRows(onThisPage());
    }

    @Override
    protected void build() {
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        List<CrateReward> rewards = crate.getRewards();
        int from = page * PER_PAGE;
        int to = Math.min(rewards.size(), from + PER_PAGE);
        List<Integer> slots = gridSlots(to - from);
        // The loop stops at whichever ends first, the page range or the slots returned by
        // gridSlots.
        for (int index = from; index < to && (index - from) < slots.size(); index++) {
            set(slots.get(index - from), rewardIcon(rewards.get(index)));
        }

        // Controls are placed at offsets from lastRow(): previous at +0, the key info at +3, close
        // at +4, quick open at +5 and next at +8.
        int last = lastRow();
        // The player's key balance for this crate, plus a quick open.
        int keys = core.crates().totalKeys(viewer, crate.getId());
        int physical = core.crates().physicalKeys(viewer, crate.getId());
        int virtual = core.crates().virtualKeys(viewer.getUniqueId(), crate.getId());
        long opened = core.keyRepository().opened(viewer.getUniqueId(), crate.getId());
        set(last + 3, new ItemBuilder(crate.getKeyTemplate())
                .rawName(lang.name(viewer, "gui.crate-preview.keys", "%crate%", crate.getDisplayName()))
                .rawLore(lang.lore(viewer, "gui.crate-preview.keys", "%crate%", crate.getDisplayName(),
                        "%keys%", String.valueOf(keys),
                        "%physical%", String.valueOf(physical),
                        "%virtual%", String.valueOf(virtual),
                        "%opened%", String.valueOf(opened)))
                .glow(keys > 0).hideAttributes().build());
        // The previous arrow appears only after the first page.
        if (from > 0) {
            set(last, Icons.previous(lang, viewer), event -> later(() -> open(core, viewer, crate, page - 1)));
        }
        // The next arrow appears only while rewards remain past this page.
        if (to < rewards.size()) {
            set(last + 8, Icons.next(lang, viewer), event -> later(() -> open(core, viewer, crate, page + 1)));
        }
        set(last + 4, Icons.close(lang, viewer), event -> viewer.closeInventory());
        // The quick-open button appears only when the player has keys. It closes the inventory
        // before handing off to openCrate.
        if (keys > 0) {
            set(last + 5, Icons.of(lang, viewer, Material.TRIPWIRE_HOOK, true,
                    "gui.crate-preview.open", "%crate%", crate.getDisplayName()),
                    event -> later(() -> {
                        viewer.closeInventory();
                        core.plugin().openCrate(viewer, crate);
                    }));
        }
    }

    private ItemStack rewardIcon(CrateReward reward) {
        List<String> lore = new ArrayList<>(lang.lore(viewer, "gui.crate-preview.reward",
                "%chance%", lang.number(viewer, crate.chanceOf(reward)),
                "%weight%", String.valueOf(reward.getWeight()),
                "%money%", reward.getMoney() > 0 ? core.economy().formatIn(language(), reward.getMoney())
                        : text("gui.common.none"),
                "%rare%", text(reward.isRare() ? "gui.common.yes-text" : "gui.common.no-text")));
        ItemStack icon = reward.getDisplay();
        // Any lore already on the display item is kept, and the odds lines are appended after it.
        // A display item with no meta or no lore contributes an empty list.
        List<String> base = icon.hasItemMeta() && icon.getItemMeta().hasLore() ? icon.getItemMeta().getLore() : List.of();
        List<String> merged = new ArrayList<>(base);
        merged.addAll(lore);
        return new ItemBuilder(icon).rawLore(merged).glow(reward.isRare()).hideAttributes().build();
    }
}
