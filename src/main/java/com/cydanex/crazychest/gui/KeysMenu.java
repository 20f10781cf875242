package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * The player's keys (opened by /key): one icon per crate with the virtual and physical keys and
 * the times opened, as the crate preview shows them. A click opens that crate's preview.
 */
public final class KeysMenu extends Menu {

    /** Four inner rows of 7 slots. */
    private static final int PER_PAGE = 28;

    private final int page;

    private KeysMenu(CrazyChestCore core, Player viewer, int page) {
        super(core, viewer);
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer) {
        open(core, viewer, 0);
    }

    private static void open(CrazyChestCore core, Player viewer, int page) {
        new KeysMenu(core, viewer, page).open();
    }

    @Override
    protected String title() {
        return text("gui.keys.title");
    }

    private int onThisPage() {
        int from = page * PER_PAGE;
        return Math.max(0, Math.min(core.crates().getCrates().size(), from + PER_PAGE) - from);
    }

    @Override
    protected int rows() {
        return gridRows(onThisPage());
    }

    @Override
    protected void build() {
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        List<Crate> crates = new ArrayList<>(core.crates().getCrates().values());
        int from = page * PER_PAGE;
        int to = Math.min(crates.size(), from + PER_PAGE);
        List<Integer> slots = gridSlots(to - from);
        for (int index = from; index < to && (index - from) < slots.size(); index++) {
            Crate crate = crates.get(index);
            int physical = core.crates().physicalKeys(viewer, crate.getId());
            int virtual = core.crates().virtualKeys(viewer.getUniqueId(), crate.getId());
            long opened = core.keyRepository().opened(viewer.getUniqueId(), crate.getId());
            set(slots.get(index - from), new ItemBuilder(crate.getKeyTemplate())
                            .rawName(lang.name(viewer, "gui.keys.crate", "%crate%", crate.getDisplayName()))
                            .rawLore(lang.lore(viewer, "gui.keys.crate", "%crate%", crate.getDisplayName(),
                                    "%keys%", String.valueOf(physical + virtual),
                                    "%physical%", String.valueOf(physical),
                                    "%virtual%", String.valueOf(virtual),
                                    "%opened%", String.valueOf(opened)))
                            .glow(physical + virtual > 0).hideAttributes().build(),
                    event -> later(() -> CratePreviewMenu.open(core, viewer, crate, 0)));
        }

        // Bottom row: previous at column 0, close at 4, next at 8.
        int last = lastRow();
        if (from > 0) {
            set(last, Icons.previous(lang, viewer), event -> later(() -> open(core, viewer, page - 1)));
        }
        if (to < crates.size()) {
            set(last + 8, Icons.next(lang, viewer), event -> later(() -> open(core, viewer, page + 1)));
        }
        set(last + 4, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }
}
