/*
 * Shows a grid of one chest's storage pages. Pages at or past the unlocked count appear as
 * barriers that only report that they are locked. Unlocked pages show how many slots are filled
 * and open the page when clicked. Before opening a page, the click records this menu as the pages
 * context. Ender chest types are treated as shared pages and open through the ender-chest service
 * instead of the instance's own containers. The menu's height grows with the page count.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.PagesBack;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Page picker of a chest with more than one storage page. */
public final class ContainerPagesMenu extends Menu {

    private final UUID instanceId;

    private ContainerPagesMenu(CrazyChestCore core, Player viewer, UUID instanceId) {
        super(core, viewer);
        this.instanceId = instanceId;
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        new ContainerPagesMenu(core, viewer, instanceId).open();
    }

    @Override
    protected String title() {
        return text("gui.container-pages.title");
    }

    @Override
    protected int rows() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        ChestType type = instance == null ? null : core.chests().typeOf(instance);
        int pages = type == null ? 1 : type.getContainerPages();
        // Two rows for the border and controls, plus one row per 7 pages (rounded up), kept
        // between 3 and 6 rows. For example, 1 page gives 3 rows, 10 pages give 2 + 16/7 = 4 rows,
        // and 30 pages would give 7, which is capped to 6.
        return Math.max(3, Math.min(6, 2 + (pages + 6) / 7));
    }

    @Override
    protected void build() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        if (instance == null) {
            return;
        }
        ChestType type = core.chests().typeOf(instance);
        if (type == null) {
            return;
        }
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);
        boolean shared = type.getStorageMode() == ChestType.StorageMode.ENDERCHEST;
        int unlocked = core.chests().unlockedPages(instance, type);
        // The grid starts at row 1, column 1. After 7 entries it skips both border columns, for
        // example from 16 to 19. It ends above the bottom row, so it lists at most 28 pages.
        int slot = 10;
        int inRow = 0;
        // The slot bound stops the grid before the bottom row. With 4 rows it stops at slot 27,
        // which leaves room for 14 pages.
        for (int page = 0; page < type.getContainerPages() && slot < (rows() - 1) * 9; page++) {
            // Effectively-final copy of the page index for the click handlers.
            int index = page;
            // A page at index unlocked or above is locked. The shown level equals the zero-based
            // index, so the third page (index 2) asks for level 2.
            if (page >= unlocked) {
                set(slot, Icons.of(lang, viewer, Material.BARRIER, "gui.container-pages.locked",
                        "%page%", String.valueOf(page + 1), "%level%", String.valueOf(page)),
                        e -> {
                            error();
                            message("chest.page-locked", "%page%", String.valueOf(index + 1),
                                    "%level%", String.valueOf(index));
                        });
            } else {
                // Shared ender pages are not read here. used stays 0, and the size falls back to
                // the type's container size.
                Inventory container = shared ? null : instance.getContainer(page);
                int used = 0;
                if (container != null) {
                    for (ItemStack item : container.getContents()) {
                        // Counts a slot only when it holds a real item: not null, not air, and not
                        // the pages-back button.
                        if (item != null && !item.getType().isAir() && !PagesBack.is(item)) {
                            used++;
                        }
                    }
                }
                // The last slot holds the pages-back button, so it is not counted
                int size = (container == null ? type.getContainerSize() : container.getSize()) - 1;
                set(slot, new ItemBuilder(shared ? Material.ENDER_CHEST
                        : (used == 0 ? Material.CHEST : Material.TRAPPED_CHEST))
                        .rawName(lang.name(viewer, "gui.container-pages.page", "%page%", String.valueOf(page + 1)))
                        .rawLore(lang.lore(viewer,
                                shared ? "gui.container-pages.shared-page" : "gui.container-pages.page",
                                "%page%", String.valueOf(page + 1),
                                "%used%", String.valueOf(used),
                                "%total%", String.valueOf(size),
                                "%percent%", String.valueOf(size <= 0 ? 0 : used * 100 / size)))
                        .glow(used > 0).hideAttributes().build(), e -> later(() -> {
                    // Remember this menu so the page's pages-back button returns here
                    core.chests().rememberPagesContext(viewer.getUniqueId(), instanceId);
                    if (shared) {
                        core.enderChests().open(viewer, instance.getOwnerId(), type, index);
                    } else {
                        Inventory target = instance.getContainer(index);
                        if (target != null) {
                            viewer.openInventory(target);
                        }
                    }
                }));
            }
            slot++;
            if (++inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }
        // Bottom-row controls: back at its first slot and close in the middle. The upgrade
        // shortcut sits at the last slot and appears only when some pages are still locked and the
        // type has levels. It returns to the chest panel, where the level button is.
        int lastRow = (rows() - 1) * 9;
        set(lastRow, Icons.back(lang, viewer), e -> later(() -> ChestMenu.open(core, viewer, instanceId)));
        set(lastRow + 4, Icons.close(lang, viewer), e -> viewer.closeInventory());
        if (unlocked < type.getContainerPages() && type.getMaxLevel() > 0) {
            set(lastRow + 8, Icons.of(lang, viewer, Material.EXPERIENCE_BOTTLE, "gui.container-pages.upgrade"),
                    e -> later(() -> ChestMenu.open(core, viewer, instanceId)));
        }
    }
}
