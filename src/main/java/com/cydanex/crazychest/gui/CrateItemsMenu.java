/*
 * Edits the item list of one reward, chosen by its index within the crate's rewards. The build
 * parses that reward from the writer's raw maps and lays up to 45 of its items into the editable
 * slots 0 to 44, with controls on the bottom row. The save button and closing both call saveNow(),
 * which collects the grid, writes it back and reloads the crates. The saved flag makes only the
 * first of those calls write.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.util.ItemSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Where the actual items of a reward are arranged: an inventory filled by
 * dragging items into it and saved by closing it or pressing the save button.
 */
public final class CrateItemsMenu extends Menu {

    /** The grid: 45 interactive slots, the bottom row carrying the controls. */
    private static final int SIZE = 45;
    /**
     * The bottom row starts at 45, right after the editable area, and covers slots 45 to 53.
     */
    private static final int LAST_ROW = 45;

    private final String crateId;
    private final int index;
    private final int returnPage;

    private boolean saved;

    private CrateItemsMenu(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        super(core, viewer);
        this.crateId = crateId;
        this.index = index;
        this.returnPage = returnPage;
    }

    public static void open(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        new CrateItemsMenu(core, viewer, crateId, index, returnPage).open();
    }

    @Override
    protected String title() {
        return text("gui.crate-items.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public boolean isEditable(int slot) {
        // Only the item grid accepts edits; the control row does not.
        return slot >= 0 && slot < SIZE;
    }

    @Override
    public boolean acceptsShiftInsert() {
        return true;
    }

    @Override
    public boolean allowsDrag() {
        return true;
    }

    @Override
    protected void build() {
        List<Map<String, Object>> raw = core.crates().writer().rewards(crateId);
        // An index outside the reward list leaves the grid empty.
        if (index >= 0 && index < raw.size()) {
            CrateReward reward = CrateReward.fromConfig("r", ItemSpec.asSection(raw.get(index), "reward"),
                    core.bukkit().getLogger());
            int slot = 0;
            for (ItemStack item : reward.getItems()) {
                // Items beyond the 45th are not placed.
                if (slot >= SIZE) {
                    break;
                }
                inventory.setItem(slot++, item);
            }
        }

        // The whole bottom row is filled first, then the save, help and close buttons replace
        // slots 45, 49 and 53.
        for (int column = 0; column < 9; column++) {
            set(LAST_ROW + column, Icons.FILLER_DARK);
        }

        set(LAST_ROW, Icons.of(lang, viewer, Material.ARROW, "gui.crate-items.save"), event -> {
            // Saving before the switch means the close that follows finds saved already set and
            // does not write again.
            saveNow();
            later(() -> CrateRewardMenu.open(core, viewer, crateId, index, returnPage));
        });

        set(LAST_ROW + 4, Icons.of(lang, viewer, Material.BOOK, "gui.crate-items.help"));

        set(LAST_ROW + 8, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
        saveNow();
    }

    /** Writes the grid back into the reward. Safe to call more than once. */
    private void saveNow() {
        // Any call after the first returns at once, for example onClose after the save button.
        if (saved) {
            return;
        }
        saved = true;

        // Non-air items are cloned in slot order and gaps are dropped, so items in slots 0, 5 and
        // 20 become a list of three. Each collected slot is then emptied.
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < SIZE; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
                inventory.setItem(slot, null);
            }
        }

        // The list replaces the items of the reward at index, and the message reports how many
        // were saved.
        core.crates().writer().setRewardItems(crateId, index, items);
        core.crates().reload();
        message("editor.items-saved", "%count%", String.valueOf(items.size()));
    }
}
