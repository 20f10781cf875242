/*
 * Builds a six-row screen listing one chest instance's counter pages, 28 per screen, addressed by
 * instance id and a zero-based screen number. build loads the instance and its type, lays page
 * icons into the inner 7-wide grid and binds navigation to the neighbouring screens, the chest
 * menu and close. Page and navigation clicks open a fresh menu through later instead of changing
 * this one, so each screen is drawn from current instance state. Whether a page is locked is
 * checked again when it is clicked, not only when its icon is drawn.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Lists all counter pages of a chest, with per-page status: locked placeholder,
 * empty placeholder or a filled button (material, storage, auto-sell state).
 * Clicking a locked page reports it as locked; unlocked pages open the detail
 * {@link PageMenu}.
 */
public final class ChestPagesMenu extends Menu {

    /**
     * Four inner rows of seven columns inside the border of a 54-slot inventory, so the grid
     * covers slots 10-16, 19-25, 28-34 and 37-43.
     */
    private static final int PER_SCREEN = 28;
    private static final int GRID_START = 10;

    private final UUID instanceId;
    private final int screen;

    private ChestPagesMenu(final CrazyChestCore core, final Player viewer, final UUID instanceId,
                           final int screen) {
        super(core, viewer);
        this.instanceId = instanceId;
        // A negative screen is clamped to 0 so the start offset computed in build is never
        // negative.
        this.screen = Math.max(0, screen);
    }

    public static void open(final CrazyChestCore core, final Player viewer, final UUID instanceId,
                            final int screen) {
        new ChestPagesMenu(core, viewer, instanceId, screen).open();
    }

    @Override
    protected String title() {
        // The title shows the screen one-based, so screen 0 appears as 1.
        return text("gui.pages.title", "%screen%", String.valueOf(screen + 1));
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        final ChestInstance instance = core.chests().getOrLoad(instanceId);
        // If the instance or its type cannot be resolved, build returns before drawing anything,
        // leaving the inventory empty with no border or buttons.
        if (instance == null) {
            return;
        }
        final ChestType type = core.chests().typeOf(instance);
        if (type == null) {
            return;
        }

        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        // The larger of the stored counter count and the level's page limit is used, so existing
        // counters beyond the current limit are still listed; capacity is ensured before any
        // getCounter call in the loop.
        final int totalPages = Math.max(instance.getCounters().size(),
                type.getMaxPagesAtLevel(instance.getLevel()));
        instance.ensureCounterCapacity(totalPages);

        // Example with 60 pages: screen 0 shows indices 0-27, screen 1 shows 28-55, screen 2 shows
        // 56-59 and has no next button.
        final int start = screen * PER_SCREEN;
        final int end = Math.min(totalPages, start + PER_SCREEN);
        int slot = GRID_START;
        int column = 0;
        for (int i = start; i < end; i++) {
            // Copied into a final local so the click lambda captures this iteration's index.
            final int pageIndex = i;
            final CounterPage page = instance.getCounter(pageIndex);
            set(slot, pageIcon(instance, type, page), event -> {
                if (!instance.isUnlocked(pageIndex)) {
                    message("chest.page-locked");
                    error();
                    return;
                }
                // The current screen is handed on as the return screen so the detail menu's back
                // button lands on this same screen.
                later(() -> PageMenu.open(core, viewer, instanceId, pageIndex, screen));
            });
            slot++;
            column++;
            // skip the border columns at the end of each row
            if (column == 7) {
                column = 0;
                slot += 2;
            }
        }

        // Previous sits bottom-left at 45 and next bottom-right at 53; each appears only when
        // there are pages in that direction.
        if (start > 0) {
            set(45, Icons.previous(lang, viewer),
                    event -> later(() -> ChestPagesMenu.open(core, viewer, instanceId, screen - 1)));
        }
        if (end < totalPages) {
            set(53, Icons.next(lang, viewer),
                    event -> later(() -> ChestPagesMenu.open(core, viewer, instanceId, screen + 1)));
        }
        set(48, Icons.back(lang, viewer),
                event -> later(() -> ChestMenu.open(core, viewer, instanceId)));
        set(50, Icons.close(lang, viewer), event -> viewer.closeInventory());

    }

    /**
     * Picks one of three looks in order: locked pane, empty pane for an unlocked page with no
     * material, or a button showing the page's own material with its stats.
     */
    private org.bukkit.inventory.ItemStack pageIcon(final ChestInstance instance, final ChestType type,
                                                    final CounterPage page) {
        final int number = page.getIndex() + 1;
        if (!instance.isUnlocked(page.getIndex())) {
            return Icons.of(lang, viewer, Material.GRAY_STAINED_GLASS_PANE, "gui.pages.locked",
                    "%page%", String.valueOf(number));
        }
        if (!page.isConfigured()) {
            return Icons.of(lang, viewer, Material.LIGHT_GRAY_STAINED_GLASS_PANE, "gui.pages.empty",
                    "%page%", String.valueOf(number));
        }
        final double capacity = core.chests().capacityPerPage(instance);
        final double price = core.sell().unitPrice(instance, page.getMaterial());
        // A capacity at Double.MAX_VALUE counts as unlimited; otherwise it is truncated to a long,
        // so 1500.9 shows as 1500.
        final String capacityText = capacity >= Double.MAX_VALUE
                ? text("gui.common.unlimited") : Numbers.integer((long) capacity);
        return new ItemBuilder(page.getMaterial())
                .rawName(lang.name(viewer, "gui.pages.filled", "%page%", String.valueOf(number)))
                .rawLore(lang.lore(viewer, "gui.pages.filled",
                        "%page%", String.valueOf(number),
                        "%material%", Numbers.prettify(page.getMaterial().name()),
                        "%stored%", Numbers.integer(page.getStoredWhole()),
                        "%capacity%", capacityText,
                        "%price%", price > 0 ? core.economy().format(price)
                                : text("gui.common.not-sellable"),
                        "%autosell%", text(page.isAutoSell()
                                ? "gui.common.enabled" : "gui.common.disabled"),
                        "%generation%", Numbers.plain(type.getAmountPerGeneration()),
                        "%interval%", Numbers.duration(type.getGenerationIntervalSeconds())))
                .glow(page.isAutoSell())
                .hideAttributes()
                .build();
    }
}
