/*
 * Lists every crate as an icon, 28 per page, and checks the in-game editor licence limit each time
 * open() is called, page changes included. A page holds a slice of the crates, in the iteration
 * order of the registry's values. The number of rows comes from the count on that page. A click
 * opens the crate's settings and a shift-right-click asks to delete it. A create button asks for a
 * name, normalises it into an id and writes a new crate.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.crate.CrateWriter;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The entry point of the in-game editor: every crate as an icon.
 *
 * <p>The menu checks the licence itself and refuses to open without it,
 * rather than trusting the caller did.</p>
 *
 * <p>Clicking a crate opens its settings. Shift-right-clicking deletes it after
 * a confirmation. Typing a name creates a new crate.</p>
 */
public final class CrateEditorMenu extends Menu {

    /**
     * With 60 crates, pages 0, 1 and 2 hold 28, 28 and 4.
     */
    private static final int PER_PAGE = 28;

    private final int page;

    private CrateEditorMenu(CrazyChestCore core, Player viewer, int page) {
        super(core, viewer);
        // A negative page is treated as page 0.
        this.page = Math.max(0, page);
    }

    /**
     * Opens the editor for someone who may use it, and tells anyone else why
     * not.
     */
    public static void open(CrazyChestCore core, Player viewer, int page) {
        // Without the licence feature the player gets a message and no inventory is opened.
        if (!Licensing.limits().ingameEditor()) {
            core.lang().send(viewer, "license.premium-only",
                    "%feature%", core.lang().get(viewer, "license.feature.ingame-editor"));
            return;
        }
        new CrateEditorMenu(core, viewer, page).open();
    }

    @Override
    protected String title() {
        return text("gui.crate-editor.title");
    }

    /**
     * Counts the crates on this page. For 60 crates, page 2 starts at 56 and holds min(60, 84) -
     * 56 = 4. Page 3 gives 60 - 84 = -24, which is clamped to 0.
     */
    private int onThisPage() {
        int total = core.crates().getCrates().size();
        int start = page * PER_PAGE;
        return Math.max(0, Math.min(total, start + PER_PAGE) - start);
    }

    @Override
    protected int rows() {
        return gridRows(onThisPage());
    }

    @Override
    protected void build() {
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        // The values are copied into a list so that a page is an index range over them.
        java.util.List<Crate> crates = new ArrayList<>(core.crates().getCrates().values());
        int start = page * PER_PAGE;
        int end = Math.min(crates.size(), start + PER_PAGE);

        java.util.List<Integer> slots = gridSlots(end - start);
        // The loop also stops at slots.size(), so it never reads past the slots gridSlots
        // returned.
        for (int index = start; index < end && (index - start) < slots.size(); index++) {
            Crate crate = crates.get(index);
            set(slots.get(index - start), icon(crate), event -> {
                // Only a shift-click with the right button deletes. After confirmation the crate
                // is removed and reloaded, but no menu is reopened here.
                if (event.isShiftClick() && event.isRightClick()) {
                    askConfirm("gui.crate-editor.delete-title", "gui.crate-editor.delete-question",
                            crate.getPreviewItem(), () -> {
                                core.crates().writer().deleteCrate(crate.getId());
                                core.crates().reload();
                                message("editor.crate-deleted", "%crate%", crate.getDisplayName());
                            });
                    return;
                }
                later(() -> CrateEditMenu.open(core, viewer, crate.getId()));
            });
        }

        // Controls sit at offsets 0, 3, 4 and 8 from lastRow(). Previous appears only after the
        // first page, and next only when crates remain beyond end.
        int last = lastRow();
        if (start > 0) set(last, Icons.previous(lang, viewer), event -> later(() -> open(core, viewer, page - 1)));
        if (end < crates.size()) set(last + 8, Icons.next(lang, viewer), event -> later(() -> open(core, viewer, page + 1)));

        set(last + 3, Icons.of(lang, viewer, Material.WRITABLE_BOOK, true, "gui.crate-editor.create"),
                event -> askText("gui.crate-editor.create-title", "gui.crate-editor.create-label",
                        "", 32, this::create));

        set(last + 4, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    private ItemStack icon(Crate crate) {
        int weight = 0;
        for (CrateReward reward : crate.getRewards()) {
            weight += reward.getWeight();
        }
        return new ItemBuilder(crate.getPreviewItem())
                .rawName(lang.name(viewer, "gui.crate-editor.crate", "%crate%", crate.getDisplayName()))
                .rawLore(lang.lore(viewer, "gui.crate-editor.crate",
                        "%id%", crate.getId(),
                        "%rewards%", String.valueOf(crate.getRewards().size()),
                        "%weight%", String.valueOf(weight),
                        "%animation%", crate.getAnimation().name(),
                        "%duration%", com.cydanex.crazychest.util.Numbers.duration(crate.getDurationTicks() / 20),
                        "%permission%", crate.hasPermission() ? crate.getPermission() : "-"))
                .hideAttributes()
                .build();
    }

    /**
     * A blank name does nothing. A name that normalises to an empty id is rejected with a message.
     */
    private void create(String rawName) {
        if (rawName.isBlank()) {
            return;
        }
        String id = CrateWriter.normalise(rawName);
        if (id.isEmpty()) {
            message("editor.invalid-value", "%value%", rawName);
            return;
        }
        // The default key name comes from the language file with § turned into & colour codes.
        // createCrate returns false when the id already exists.
        String keyName = core.lang().shared("editor.new-key-name", "%crate%", rawName).replace('§', '&');
        if (!core.crates().writer().createCrate(id, rawName, keyName)) {
            message("editor.crate-exists", "%crate%", id);
            error();
            return;
        }
        core.crates().reload();
        message("editor.crate-created", "%crate%", id);
        click();
    }
}
