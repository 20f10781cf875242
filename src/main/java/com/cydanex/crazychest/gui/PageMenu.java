/*
 * Shows a four-row detail screen for one counter page of a chest instance and remembers which
 * pages screen to go back to. build reloads the instance and page each time and binds every action
 * slot to a handler. Each handler that changes the page first requires the viewer to own the chest
 * or hold the admin permission, then calls the chest or sell service or the page itself, sends a
 * message and calls refresh so the icons show the new state. The page's material is taken from the
 * item type the viewer holds on the cursor when clicking the material slot.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.sell.SellEngine;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Detail screen of a single counter page: set/change the material (place the
 * material stack on the cursor, then click the material slot), toggle
 * auto-sell, sell now, collect the raw materials into the inventory, or clear
 * the page.
 */
public final class PageMenu extends Menu {

    /**
     * In the 36-slot inventory the actions sit in columns 2, 4 and 6 of the second and third rows,
     * back at the bottom-left and close in the middle of the bottom row.
     */
    private static final int SLOT_MATERIAL = 11;
    private static final int SLOT_INFO = 13;
    private static final int SLOT_AUTOSELL = 15;
    private static final int SLOT_SELL = 20;
    private static final int SLOT_COLLECT = 22;
    private static final int SLOT_CLEAR = 24;
    private static final int SLOT_BACK = 27;
    private static final int SLOT_CLOSE = 31;

    private final UUID instanceId;
    private final int pageIndex;
    /**
     * Passed back to ChestPagesMenu.open by the back button so the viewer returns to the screen
     * they came from.
     */
    private final int returnScreen;

    private PageMenu(final CrazyChestCore core, final Player viewer, final UUID instanceId,
                     final int pageIndex, final int returnScreen) {
        super(core, viewer);
        this.instanceId = instanceId;
        this.pageIndex = pageIndex;
        this.returnScreen = returnScreen;
    }

    public static void open(final CrazyChestCore core, final Player viewer, final UUID instanceId,
                            final int pageIndex, final int returnScreen) {
        new PageMenu(core, viewer, instanceId, pageIndex, returnScreen).open();
    }

    @Override
    protected String title() {
        return text("gui.page.title", "%page%", String.valueOf(pageIndex + 1));
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        final ChestInstance instance = core.chests().getOrLoad(instanceId);
        if (instance == null) {
            return;
        }
        final ChestType type = core.chests().typeOf(instance);
        final CounterPage page = instance.getCounter(pageIndex);
        // A page index with no counter or an unresolved type leaves the screen undrawn.
        if (type == null || page == null) {
            return;
        }

        border(Icons.FILLER_MAGENTA);
        // Handlers below capture this build's instance and page objects; refresh after an action
        // rebuilds them with new state.
        fill(Icons.FILLER_DARK);

        set(SLOT_MATERIAL, materialIcon(page), event -> setMaterial(instance, event.getCursor()));
        set(SLOT_INFO, infoIcon(instance, type, page));
        set(SLOT_AUTOSELL,
                Icons.toggle(lang, viewer, page.isAutoSell(), "gui.page.autosell"),
                event -> toggleAutoSell(instance));
        set(SLOT_SELL,
                Icons.of(lang, viewer, Material.GOLD_INGOT, "gui.page.sell",
                        "%stored%", Numbers.integer(page.getStoredWhole())),
                event -> sell(instance, page));
        set(SLOT_COLLECT,
                Icons.of(lang, viewer, Material.SHULKER_BOX, "gui.page.collect",
                        "%stored%", Numbers.integer(page.getStoredWhole())),
                event -> collect(instance, page));
        set(SLOT_CLEAR,
                Icons.of(lang, viewer, Material.BARRIER, "gui.page.clear"),
                event -> clear(instance, page));

        set(SLOT_BACK, Icons.back(lang, viewer),
                event -> later(() -> ChestPagesMenu.open(core, viewer, instanceId, returnScreen)));
        set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());

    }

    /**
     * A configured page shows its own material as the icon; an unconfigured one shows a name tag
     * prompting the viewer to set one.
     */
    private ItemStack materialIcon(final CounterPage page) {
        if (page.isConfigured()) {
            return Icons.of(lang, viewer, page.getMaterial(), "gui.page.material-set",
                    "%material%", Numbers.prettify(page.getMaterial().name()));
        }
        return Icons.of(lang, viewer, Material.NAME_TAG, "gui.page.material-none");
    }

    private ItemStack infoIcon(final ChestInstance instance, final ChestType type,
                               final CounterPage page) {
        final double capacity = core.chests().capacityPerPage(instance);
        // A capacity at Double.MAX_VALUE counts as unlimited, as in the pages list; any other
        // value is truncated to a whole number.
        final String capacityText = capacity >= Double.MAX_VALUE
                ? text("gui.common.unlimited") : Numbers.integer((long) capacity);
        // Unconfigured pages use a price of 0, which the lore then shows as not sellable.
        final double price = page.isConfigured()
                ? core.sell().unitPrice(instance, page.getMaterial()) : 0D;
        return new ItemBuilder(Material.BOOK)
                .rawName(lang.name(viewer, "gui.page.info", "%page%", String.valueOf(pageIndex + 1)))
                .rawLore(lang.lore(viewer, "gui.page.info",
                        "%page%", String.valueOf(pageIndex + 1),
                        "%material%", page.isConfigured()
                                ? Numbers.prettify(page.getMaterial().name()) : text("gui.common.none"),
                        "%stored%", Numbers.integer(page.getStoredWhole()),
                        "%capacity%", capacityText,
                        "%price%", price > 0 ? core.economy().format(price)
                                : text("gui.common.not-sellable"),
                        "%generation%", Numbers.plain(type.getAmountPerGeneration()),
                        "%interval%", Numbers.duration(type.getGenerationIntervalSeconds())))
                .hideAttributes()
                .build();
    }

    /**
     * Only the cursor's item type is passed on; its amount and metadata are not used here.
     */
    private void setMaterial(final ChestInstance instance, final ItemStack cursor) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        // Empty hands, air and types that cannot exist as items are all rejected.
        if (cursor == null || cursor.getType().isAir() || !cursor.getType().isItem()) {
            message("chest.page-need-cursor");
            error();
            return;
        }
        core.chests().setPageMaterial(instance, pageIndex, cursor.getType());
        message("chest.page-material-set",
                "%page%", String.valueOf(pageIndex + 1),
                "%material%", Numbers.prettify(cursor.getType().name()));
        click();
        refresh();
    }

    private void toggleAutoSell(final ChestInstance instance) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        // The service returns the new state, which picks between the on and off messages.
        final boolean on = core.chests().togglePageAutoSell(instance, pageIndex);
        message(on ? "chest.page-autosell-on" : "chest.page-autosell-off",
                "%page%", String.valueOf(pageIndex + 1));
        click();
        refresh();
    }

    private void sell(final ChestInstance instance, final CounterPage page) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        // Read before the sale so the message reports the whole-unit count the page held when
        // clicked.
        final int before = page.getStoredWhole();
        final SellEngine.SellResult result = core.sell().sellCounterPage(instance, pageIndex);
        // An empty sell result is reported as nothing to sell, with no refresh.
        if (result.isEmpty()) {
            message("sell.nothing");
            error();
            return;
        }
        message("sell.page",
                "%amount%", Numbers.integer(before),
                "%material%", Numbers.prettify(page.getMaterial().name()),
                "%money%", core.economy().format(result.earned()));
        play("chest-sell");
        refresh();
    }

    private void collect(final ChestInstance instance, final CounterPage page) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        // Collecting needs a material and at least one whole unit stored.
        if (!page.isConfigured() || page.getStoredWhole() <= 0) {
            message("sell.nothing");
            error();
            return;
        }
        final int available = page.getStoredWhole();
        // Units are handed out in stacks no larger than the material's stack size: 150 stored with
        // a limit of 64 gives stacks of 64, 64 and 22.
        final int maxStack = page.getMaterial().getMaxStackSize();
        int given = 0;
        while (given < available) {
            int stackSize = Math.min(maxStack, available - given);
            final ItemStack stack = new ItemStack(page.getMaterial(), stackSize);
            final Map<Integer, ItemStack> leftover = viewer.getInventory().addItem(stack);
            if (leftover.isEmpty()) {
                given += stackSize;
                continue;
            }
            // inventory is full: count only what actually fit, then stop
            for (final ItemStack extra : leftover.values()) {
                // The leftover amounts are what did not fit; e.g. a 22-stack with 10 left over
                // counts 12, making 140 given in the example above.
                stackSize -= extra.getAmount();
            }
            // Clamped so leftover amounts can never make the given total shrink.
            given += Math.max(0, stackSize);
            break;
        }
        // If not even one unit fit, nothing is removed from the page.
        if (given <= 0) {
            message("chest.inventory-full");
            error();
            return;
        }
        // Only the units that reached the inventory are removed, so the rest stays stored; the
        // page is changed directly here, so the instance is marked dirty afterwards.
        page.addStored(-given);
        instance.markDirty();
        message("chest.page-collected",
                "%amount%", Numbers.integer(given),
                "%material%", Numbers.prettify(page.getMaterial().name()));
        // A partial collect reports both the amount given and the full inventory.
        if (given < available) {
            message("chest.inventory-full");
        }
        click();
        refresh();
    }

    private void clear(final ChestInstance instance, final CounterPage page) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        // Clearing an unconfigured page does nothing and sends no message.
        if (!page.isConfigured()) {
            return;
        }
        // Passing null as the material is how the page is cleared.
        core.chests().setPageMaterial(instance, pageIndex, null);
        message("chest.page-material-cleared", "%page%", String.valueOf(pageIndex + 1));
        click();
        refresh();
    }

    /**
     * Access is granted either to the chest's owner by UUID or to anyone with the admin
     * permission.
     */
    private boolean isOwner(final ChestInstance instance) {
        return viewer.getUniqueId().equals(instance.getOwnerId())
                || viewer.hasPermission("shadowcrazychest.admin");
    }
}
