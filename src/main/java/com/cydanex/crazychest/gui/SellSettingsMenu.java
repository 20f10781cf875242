/*
 * Builds a four-row settings inventory for one chest. It holds three toggles (auto-sell all, void
 * unsellable, chunk collector), an info icon, buttons that open the whitelist and blacklist filter
 * menus, the rules menu and the sales log, and a back button to the main chest menu. Each toggle
 * click goes through toggle, which checks that the viewer owns the chest or holds the admin
 * permission before flipping the flag, marking the instance dirty and refreshing. The sell
 * interval and collect radius shown are read from the chest type at the instance's current level.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.util.Numbers;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Settings: auto-sell, void, collector, filters, rules and sales. It is also where
 * {@link FilterMenu}, {@link RulesMenu} and {@link SalesLogMenu} are reached from.
 */
public final class SellSettingsMenu extends Menu {

    /**
     * Slots in a 36-slot inventory: toggles and info on the second row, filters, rules and sales
     * on the third, and back and close on the bottom row.
     */
    private static final int SLOT_AUTOSELL = 10;
    private static final int SLOT_VOID = 12;
    private static final int SLOT_COLLECTOR = 14;
    private static final int SLOT_INFO = 16;
    private static final int SLOT_WHITELIST = 20;
    private static final int SLOT_BLACKLIST = 24;
    private static final int SLOT_RULES = 21;
    private static final int SLOT_SALES = 23;
    private static final int SLOT_BACK = 27;
    private static final int SLOT_CLOSE = 31;

    private final UUID instanceId;

    private SellSettingsMenu(CrazyChestCore core, Player viewer, UUID instanceId) {
        super(core, viewer);
        this.instanceId = instanceId;
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        new SellSettingsMenu(core, viewer, instanceId).open();
    }

    @Override
    protected String title() {
        return text("gui.settings.title");
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        if (instance == null) return;
        ChestType type = core.chests().typeOf(instance);
        // Both the instance and its type must resolve, because most icons read type values;
        // otherwise no icons are placed.
        if (type == null) return;
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        set(SLOT_AUTOSELL, Icons.toggle(lang, viewer, instance.isAutoSellAll(),
                        "gui.settings.autosell", "%interval%",
                        Numbers.duration(type.getSellIntervalSeconds(instance.getLevel()))),
                event -> toggle(instance, () -> instance.setAutoSellAll(!instance.isAutoSellAll()),
                        instance.isAutoSellAll() ? "chest.autosell-off" : "chest.autosell-on"));

        set(SLOT_VOID, Icons.toggle(lang, viewer, instance.isVoidUnsellable(),
                        "gui.settings.void"),
                event -> toggle(instance,
                        () -> instance.setVoidUnsellable(!instance.isVoidUnsellable()),
                        instance.isVoidUnsellable() ? "chest.void-off" : "chest.void-on"));

        int ring = type.getCollectRadiusAtLevel(instance.getLevel());
        // The collector area is a square of 2r+1 chunks per side. Radius 2 gives side 5, shown as
        // 25 chunks and "5x5"; radius 0 gives a single chunk.
        int side = ring * 2 + 1;
        set(SLOT_COLLECTOR, Icons.toggle(lang, viewer, instance.isCollectChunk(),
                        "gui.settings.collector",
                        "%chunks%", String.valueOf(side * side),
                        "%area%", side + "x" + side),
                event -> toggle(instance,
                        () -> instance.setCollectChunk(!instance.isCollectChunk()),
                        instance.isCollectChunk() ? "chest.collector-off" : "chest.collector-on"));

        set(SLOT_INFO, Icons.of(lang, viewer, Material.CLOCK, "gui.settings.info",
                "%interval%", Numbers.duration(type.getSellIntervalSeconds(instance.getLevel())),
                "%next%", Numbers.duration(core.hologramLines().secondsToNextSell(instance, type)),
                "%multiplier%", lang.number(viewer,
                        core.sell().multiplierOf(instance, type)),
                "%offline%", text(type.getSell().sellOffline()
                        ? "gui.common.enabled" : "gui.common.disabled"),
                "%instant%", text(type.getSell().instantSell()
                        ? "gui.common.enabled" : "gui.common.disabled"),
                "%provider%", core.economy().providerName()));

        set(SLOT_WHITELIST, Icons.of(lang, viewer, Material.LIME_STAINED_GLASS,
                        "gui.settings.whitelist",
                        "%count%", String.valueOf(instance.getFilters().sizeWhitelist())),
                event -> later(() -> FilterMenu.open(core, viewer, instanceId, true, 0)));

        set(SLOT_BLACKLIST, Icons.of(lang, viewer, Material.RED_STAINED_GLASS,
                        "gui.settings.blacklist",
                        "%count%", String.valueOf(instance.getFilters().sizeBlacklist())),
                event -> later(() -> FilterMenu.open(core, viewer, instanceId, false, 0)));

        set(SLOT_RULES, Icons.of(lang, viewer, Material.COMPARATOR, "gui.settings.rules",
                        "%count%", String.valueOf(instance.getRules().size())),
                event -> later(() -> RulesMenu.open(core, viewer, instanceId, 0)));

        set(SLOT_SALES, Icons.of(lang, viewer, Material.WRITABLE_BOOK, "gui.settings.sales",
                        "%earnings%", core.sell().formatEarnings(type, instance.getTotalEarnings(),
                                language())),
                event -> later(() -> SalesLogMenu.open(core, viewer, instanceId)));

        set(SLOT_BACK, Icons.back(lang, viewer), event -> later(() ->
                ChestMenu.open(core, viewer, instanceId)));
        set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    /**
     * The message key is chosen from the flag before change runs. So when auto-sell is on, a click
     * picks "chest.autosell-off", which matches the state after the flip.
     */
    private void toggle(ChestInstance instance, Runnable change, String messageKey) {
        // Either the owner's UUID or the admin permission is enough. Anyone else gets the
        // not-owner message and error feedback, and nothing changes.
        if (!viewer.getUniqueId().equals(instance.getOwnerId())
                && !viewer.hasPermission("shadowcrazychest.admin")) {
            message("chest.not-owner");
            error();
            return;
        }
        // The flag is flipped only after the check passes. Then the instance is marked dirty, the
        // message is sent and the view is refreshed.
        change.run();
        instance.markDirty();
        message(messageKey);
        click();
        refresh();
    }
}
