/*
 * Shows up to 28 recent sales of one chest, read from the chest repository, as icons in a grid of
 * four rows of seven. A summary icon gives total earnings, total items sold and today's earnings,
 * and a back button returns to the sell settings. Every icon except back has an empty click
 * handler, so nothing here changes state.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.storage.ChestRepository;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Read-only recent sales: material, quantity, earnings and when it happened.
 */
public final class SalesLogMenu extends Menu {

    /**
     * Matches the 28 grid slots, so the largest batch of sales fills the grid exactly.
     */
    private static final int LIMIT = 28;
    private static final int GRID_START = 10;
    /**
     * Timestamps are shown as day/month hour:minute in the server's default time zone, without a
     * year.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM HH:mm")
            .withZone(ZoneId.systemDefault());

    private final UUID instanceId;

    private SalesLogMenu(CrazyChestCore core, Player viewer, UUID instanceId) {
        super(core, viewer);
        this.instanceId = instanceId;
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        new SalesLogMenu(core, viewer, instanceId).open();
    }

    @Override
    protected String title() {
        return text("gui.sales.title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        if (instance == null) return;
        ChestType type = core.chests().typeOf(instance);
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        List<ChestRepository.SaleRow> sales = core.chestRepository().recentSales(instanceId, LIMIT);
        // With no sales, the barrier icon sits in slot 22, in the middle of the otherwise empty
        // grid.
        if (sales.isEmpty()) {
            set(22, Icons.of(lang, viewer, Material.BARRIER, "gui.sales.empty"), event -> {});
        }
        int slot = GRID_START;
        int inRow = 0;
        for (ChestRepository.SaleRow sale : sales) {
            // A null material name falls back to paper, and so does a name that matchMaterial
            // cannot resolve. The name line shows "?" only when the stored name is null; an
            // unresolved name is still shown as stored.
            Material material = sale.material() == null ? Material.PAPER
                    : Material.matchMaterial(sale.material());
            set(slot, new ItemBuilder(material == null ? Material.PAPER : material)
                    .rawName(lang.name(viewer, "gui.sales.entry",
                            "%material%", Numbers.prettify(sale.material() == null
                                    ? "?" : sale.material())))
                    .rawLore(lang.lore(viewer, "gui.sales.entry",
                            "%amount%", lang.integer(viewer, sale.amount()),
                            "%earned%", core.sell().formatEarnings(type, sale.earned(), language()),
                            "%when%", WHEN.format(Instant.ofEpochMilli(sale.timestamp()))))
                    .hideAttributes().build(), event -> {});
            // Earnings are formatted through the chest type, and the stored timestamp is read as
            // epoch milliseconds.
            slot++;
            inRow++;
            // Uses the same wrap as the rules grid: after seven entries the slot skips the two
            // border columns.
            if (inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }

        set(49, Icons.of(lang, viewer, Material.GOLD_INGOT, "gui.sales.total",
                        "%earnings%", core.sell().formatEarnings(type, instance.getTotalEarnings(),
                                language()),
                        "%sold%", lang.integer(viewer, instance.getTotalSold()),
                        "%today%", core.sell().formatEarnings(type, core.sell().earnedToday(instance),
                                language())),
                event -> {});
        set(46, Icons.back(lang, viewer), event -> later(() ->
                SellSettingsMenu.open(core, viewer, instanceId)));
    }
}
