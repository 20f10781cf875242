/*
 * Builds the control panel for one placed chest. The panel is keyed only by instanceId, and the
 * instance is looked up again each time the title or contents are built. open() sends hopper-mode
 * chests to HopperMenu. For every other chest, build() picks the buttons from the storage mode.
 * INVENTORY, ENDERCHEST and UNIT chests get no settings, booster or sell buttons. The click
 * handlers cover paid level-ups, manual selling, link editing and the hologram toggle, and they
 * open sub-menus. Each state-changing handler ends by calling refresh(), so the panel is redrawn
 * from the updated instance.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.sell.SellEngine;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/** The master control panel of one placed chest. */
public final class ChestMenu extends Menu {

    /**
     * Slot indexes in the 45-slot, five-row grid, counted row by row from 0. For example, 13 is
     * row 1, column 4, and 40 is the middle of the bottom row.
     */
    private static final int SLOT_INFO = 13;
    private static final int SLOT_PRIMARY = 20;
    private static final int SLOT_LEVEL = 22;
    private static final int SLOT_SETTINGS = 24;
    private static final int SLOT_BOOSTER = 29;
    private static final int SLOT_SELL = 31;
    private static final int SLOT_STATS = 33;
    private static final int SLOT_LINK = 11;
    private static final int SLOT_CLOSE = 40;
    private static final int SLOT_HOLOGRAM = 38;

    /**
     * Only the id is kept. The instance itself is fetched through instance() whenever it is
     * needed, so the panel never works from a copy taken when it was built.
     */
    private final UUID instanceId;

    private ChestMenu(CrazyChestCore core, Player viewer, UUID instanceId) {
        super(core, viewer);
        this.instanceId = instanceId;
    }

    /** Opens the menu matching the chest type — hopper types get their own menu. */
    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        // getOrLoad can return null. In that case the type stays null and ChestMenu opens anyway,
        // and build() then shows only the close button.
        ChestInstance instance = core.chests().getOrLoad(instanceId);
        ChestType type = instance == null ? null : core.chests().typeOf(instance);
        // Hopper chests get a separate menu. The return stops a ChestMenu from being built for
        // them as well.
        if (type != null && type.getStorageMode() == ChestType.StorageMode.HOPPER) {
            HopperMenu.open(core, viewer, instanceId);
            return;
        }
        new ChestMenu(core, viewer, instanceId).open();
    }

    private ChestInstance instance() {
        return core.chests().getOrLoad(instanceId);
    }

    @Override
    protected String title() {
        ChestInstance instance = instance();
        ChestType type = instance == null ? null : core.chests().typeOf(instance);
        // When the instance or its type cannot be resolved, the type shows as "?" and nameOf is
        // given a null owner id.
        return text("gui.chest.title",
                "%type%", type == null ? "?" : type.getDisplayName(),
                "%owner%", core.chests().players().nameOf(instance == null ? null : instance.getOwnerId()));
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        ChestInstance instance = instance();
        // For a chest that cannot be loaded, or one whose type is gone, the menu holds only a
        // close button and nothing else is drawn.
        if (instance == null) {
            set(SLOT_CLOSE, Icons.close(lang, viewer), e -> viewer.closeInventory());
            return;
        }
        ChestType type = core.chests().typeOf(instance);
        if (type == null) {
            set(SLOT_CLOSE, Icons.close(lang, viewer), e -> viewer.closeInventory());
            return;
        }
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);
        set(SLOT_INFO, infoHead(instance, type));
        buildPrimary(instance, type);
        buildLevel(instance, type);
        // These three modes are pure storage. They skip the settings, booster and sell buttons.
        // Stats, link, hologram and close are added for every mode.
        boolean storageOnly = type.getStorageMode() == ChestType.StorageMode.INVENTORY
                || type.getStorageMode() == ChestType.StorageMode.ENDERCHEST
                || type.getStorageMode() == ChestType.StorageMode.UNIT;
        if (!storageOnly) {
            buildSettings(instance, type);
            buildBooster(instance, type);
            buildSell(instance, type);
        }
        set(SLOT_STATS, statsIcon(instance, type));
        buildLink(instance, type);
        buildHologram(instance);
        set(SLOT_CLOSE, Icons.close(lang, viewer), e -> viewer.closeInventory());
    }

    /**
     * Builds a player head that carries the owner's skin when an owner id is set. Its name and
     * lore come from the info entry, filled with level, earnings, sold count and current item
     * count.
     */
    private ItemStack infoHead(ChestInstance instance, ChestType type) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (instance.getOwnerId() != null) {
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(instance.getOwnerId()));
        }
        // Types without levels use the "-nolevels" entry when the lang file has one
        String infoKey = type.getMaxLevel() <= 0
                && lang.file(viewer).has("gui.chest.info-nolevels.name")
                ? "gui.chest.info-nolevels" : "gui.chest.info";
        meta.setDisplayName(lang.name(viewer, infoKey, "%type%", type.getDisplayName()));
        meta.setLore(lang.lore(viewer, infoKey,
                "%type%", type.getDisplayName(),
                "%owner%", core.chests().players().nameOf(instance.getOwnerId()),
                "%mode%", text("item.chest.mode." + type.getStorageMode().name().toLowerCase(Locale.ROOT)),
                "%level%", String.valueOf(instance.getLevel()),
                "%max_level%", String.valueOf(type.getMaxLevel()),
                "%earnings%", core.sell().formatEarnings(type, instance.getTotalEarnings(), language()),
                "%sold%", lang.integer(viewer, instance.getTotalSold()),
                "%items%", lang.integer(viewer, core.chests().countItems(instance))));
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Fills the primary slot according to the storage mode. Any mode not listed in the switch
     * leaves that slot empty.
     */
    private void buildPrimary(ChestInstance instance, ChestType type) {
        switch (type.getStorageMode()) {
            case INVENTORY, SELL, HOPPER -> {
                // fillState returns {used, total}. The percentage uses integer division: 27 of 54
                // gives 50, and 1 of 54 gives 1. A total of 0 gives 0 instead of dividing by zero.
                int[] fill = core.chests().fillState(instance);
                set(SLOT_PRIMARY, Icons.of(lang, viewer, Material.CHEST, "gui.chest.storage",
                        "%used%", String.valueOf(fill[0]), "%total%", String.valueOf(fill[1]),
                        "%percent%", String.valueOf(fill[1] == 0 ? 0 : fill[0] * 100 / fill[1])),
                        e -> later(() -> openStorage(instance, type)));
            }
            case UNIT -> {
                // The material is shown only once the unit slot is configured. Otherwise the
                // "none" text is shown.
                CounterPage slot = instance.unitSlot();
                set(SLOT_PRIMARY, Icons.of(lang, viewer, Material.BARREL, "gui.chest.unit",
                        "%material%", slot.isConfigured() ? Numbers.prettify(slot.getMaterial().name()) : text("gui.common.none"),
                        "%stored%", lang.integer(viewer, slot.getStoredWhole())),
                        e -> later(() -> UnitChestMenu.open(core, viewer, instanceId)));
            }
            case ENDERCHEST -> set(SLOT_PRIMARY, Icons.of(lang, viewer, Material.ENDER_CHEST, "gui.chest.enderchest",
                    "%pages%", String.valueOf(type.getContainerPages())), e -> later(() -> {
                        // An ender chest type with more than one page goes to the page picker.
                        // Otherwise page 0 of the owner's ender storage opens directly.
                        if (type.getContainerPages() > 1) {
                            ContainerPagesMenu.open(core, viewer, instanceId);
                        } else {
                            core.enderChests().open(viewer, instance.getOwnerId(), type, 0);
                        }
                    }));
            default -> {
            }
        }
    }

    /**
     * A multi-page chest opens the page picker. A single-page chest opens its container 0
     * directly, and nothing happens if that container is null.
     */
    private void openStorage(ChestInstance instance, ChestType type) {
        if (type.getContainerPages() > 1) {
            ContainerPagesMenu.open(core, viewer, instanceId);
            return;
        }
        Inventory container = instance.getContainer(0);
        if (container != null) {
            viewer.openInventory(container);
        }
    }

    /**
     * Types with a max level of 0 or less have no level button. A negative cost for the next level
     * means the chest is at its maximum. That case shows a glowing "max" icon that has no click
     * handler.
     */
    private void buildLevel(ChestInstance instance, ChestType type) {
        if (type.getMaxLevel() <= 0) {
            return;
        }
        double cost = type.getLevelCost(instance.getLevel() + 1);
        if (cost < 0) {
            set(SLOT_LEVEL, Icons.of(lang, viewer, Material.NETHERITE_INGOT, true, "gui.chest.level-max",
                    "%level%", String.valueOf(instance.getLevel())));
            return;
        }
        // Inventory and ender chests show the page gain on the upgrade button
        // when the lang file carries that entry
        int next = instance.getLevel() + 1;
        // The pages variant is used only for inventory and ender chests, and only when the lang
        // file has that entry. Other types use the plain level-up text.
        boolean pages = (type.getStorageMode() == ChestType.StorageMode.INVENTORY
                || type.getStorageMode() == ChestType.StorageMode.ENDERCHEST)
                && lang.file(viewer).has("gui.chest.level-up-pages.name");
        int unlockedNow = core.chests().unlockedPages(instance, type);
        // The preview adds one page but never goes past the type's page count. For example, with 3
        // pages and 3 already unlocked, both values show 3.
        int unlockedNext = Math.min(type.getContainerPages(), unlockedNow + 1);
        set(SLOT_LEVEL, Icons.of(lang, viewer, Material.EXPERIENCE_BOTTLE,
                pages ? "gui.chest.level-up-pages" : "gui.chest.level-up",
                "%level%", String.valueOf(instance.getLevel()),
                "%next%", String.valueOf(next),
                "%cost%", core.economy().formatIn(language(), cost),
                "%sell%", lang.number(viewer, type.getLevelSellMultiplier(next)),
                "%interval%", lang.number(viewer, type.getLevelIntervalMultiplier(next)),
                "%pages%", String.valueOf(unlockedNow),
                "%next_pages%", String.valueOf(unlockedNext)),
                e -> levelUp(instance, type, cost));
    }

    /**
     * Checks run in this order: owner or admin, then economy available, then withdrawal succeeds.
     * The level only rises after the money has been taken, so a failed check leaves both balance
     * and level unchanged.
     */
    private void levelUp(ChestInstance instance, ChestType type, double cost) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        if (!core.economy().isAvailable()) {
            message("general.economy-disabled");
            error();
            return;
        }
        if (!core.economy().withdraw(viewer.getUniqueId(), cost, "chest-levelup")) {
            message("chest.level-not-enough-money", "%cost%", core.economy().formatIn(language(), cost));
            error();
            return;
        }
        instance.setLevel(instance.getLevel() + 1);
        message("chest.level-up", "%level%", String.valueOf(instance.getLevel()), "%type%", type.getDisplayName());
        play("chest-upgrade");
        refresh();
    }

    /**
     * Only hopper-mode chests get the link button. When a link is set, the target is shown as
     * "world x y z", and the icon glows.
     */
    private void buildLink(ChestInstance instance, ChestType type) {
        if (type.getStorageMode() != ChestType.StorageMode.HOPPER) {
            return;
        }
        String target = instance.hasLink()
                ? instance.getLinkWorld() + " " + instance.getLinkX() + " " + instance.getLinkY() + " " + instance.getLinkZ()
                : text("gui.common.none");
        set(SLOT_LINK, Icons.of(lang, viewer, Material.ENDER_EYE, instance.hasLink(), "gui.chest.link",
                "%target%", target), e -> {
            // Returns with no action when mayEdit refuses the viewer.
            if (!mayEdit(instance)) {
                return;
            }
            // A right-click clears an existing link. Any other click, including a right-click when
            // no link is set, starts linking through the hopper service and closes the menu.
            if (e.isRightClick() && instance.hasLink()) {
                instance.clearLink();
                message("chest.link-cleared");
                click();
                refresh();
                return;
            }
            core.hoppers().beginLinking(viewer, instanceId);
            message("chest.link-pick");
            viewer.closeInventory();
        });
    }

    /**
     * The settings button exists only for SELL and HOPPER chests. It opens the shared
     * sell-settings menu.
     */
    private void buildSettings(ChestInstance instance, ChestType type) {
        if (type.getStorageMode() != ChestType.StorageMode.SELL
                && type.getStorageMode() != ChestType.StorageMode.HOPPER) {
            return;
        }
        set(SLOT_SETTINGS, Icons.of(lang, viewer, Material.COMPARATOR, "gui.chest.settings"),
                e -> later(() -> SellSettingsMenu.open(core, viewer, instanceId)));
    }

    /**
     * Both the global config switch and the type's own flag must be on. Otherwise the booster slot
     * stays empty.
     */
    private void buildBooster(ChestInstance instance, ChestType type) {
        if (!core.config().isBoostersEnabled() || !type.boostersEnabled()) {
            return;
        }
        if (instance.hasActiveBooster()) {
            set(SLOT_BOOSTER, Icons.of(lang, viewer, Material.NETHER_STAR, true, "gui.chest.booster-active",
                    "%multiplier%", lang.number(viewer, instance.getBoosterMultiplier()),
                    "%time%", Numbers.duration(instance.getBoosterRemainingSeconds())));
        } else {
            // With no booster on the chest, the icon shows the global multiplier and the time left
            // on it.
            double global = core.boosters().getGlobalMultiplier();
            set(SLOT_BOOSTER, Icons.of(lang, viewer, Material.GLASS_BOTTLE, "gui.chest.booster-none",
                    "%global%", lang.number(viewer, global),
                    "%global_time%", Numbers.duration(core.boosters().getRemainingSeconds())));
        }
    }

    /**
     * The sell button keeps the same exclusion of storage-only modes as build().
     */
    private void buildSell(ChestInstance instance, ChestType type) {
        if (type.getStorageMode() == ChestType.StorageMode.ENDERCHEST
                || type.getStorageMode() == ChestType.StorageMode.INVENTORY
                || type.getStorageMode() == ChestType.StorageMode.UNIT) {
            return;
        }
        set(SLOT_SELL, Icons.of(lang, viewer, Material.GOLD_INGOT, "gui.chest.sell-now",
                "%items%", lang.integer(viewer, core.chests().countItems(instance))),
                e -> sellNow(instance, type));
    }

    /**
     * Only the owner or an admin can sell. Selling empties the chest's containers through the sell
     * engine. An empty result is reported as an error, and the menu is not refreshed.
     */
    private void sellNow(ChestInstance instance, ChestType type) {
        if (!isOwner(instance)) {
            message("chest.not-owner");
            error();
            return;
        }
        SellEngine.SellResult result = core.sell().sellContainers(instance);
        if (result.isEmpty()) {
            message("sell.nothing");
            error();
            return;
        }
        message("sell.manual", "%amount%", lang.integer(viewer, result.amount()),
                "%money%", core.sell().formatEarnings(type, result.earned(), language()));
        play("chest-sell");
        refresh();
    }

    /**
     * The handler flips the value captured when the button was built. It marks the instance dirty
     * and pushes the new state to the visual hologram. The hologram text is rebuilt from the
     * instance.
     */
    private void buildHologram(ChestInstance instance) {
        boolean on = instance.isHologram();
        set(SLOT_HOLOGRAM, Icons.of(lang, viewer,
                on ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME, on,
                on ? "gui.chest.hologram-on" : "gui.chest.hologram-off"), e -> {
            instance.setHologram(!on);
            instance.markDirty();
            // Show/remove or relabel the floating hologram immediately
            core.visuals().updateHologram(instance.getInstanceId(), instance.getCachedLocation(),
                    core.hologramLines().build(instance), instance.isHologram());
            click();
            refresh();
        });
    }

    /**
     * Every mode except sell chests passes 0 as the next-sale time, so their countdown shows a
     * zero duration.
     */
    private ItemStack statsIcon(ChestInstance instance, ChestType type) {
        // Only sell chests have a countdown to the next sale
        long nextSell = type.getStorageMode() == ChestType.StorageMode.SELL
                ? core.hologramLines().secondsToNextSell(instance, type) : 0;
        return new ItemBuilder(Material.BOOK)
                .rawName(lang.name(viewer, "gui.chest.stats"))
                .rawLore(lang.lore(viewer, "gui.chest.stats",
                        "%earnings%", core.sell().formatEarnings(type, instance.getTotalEarnings(), language()),
                        "%sold%", lang.integer(viewer, instance.getTotalSold()),
                        "%items%", lang.integer(viewer, core.chests().countItems(instance)),
                        "%multiplier%", lang.number(viewer, core.sell().multiplierOf(instance, type)),
                        "%next_sell%", Numbers.duration(nextSell),
                        "%interval%", Numbers.duration(type.getSellIntervalSeconds(instance.getLevel()))))
                .hideAttributes().build();
    }

    /**
     * Compares the viewer's id against the owner id, so a chest with a null owner simply fails
     * this part. Holders of the admin permission pass in every case.
     */
    private boolean isOwner(ChestInstance instance) {
        return viewer.getUniqueId().equals(instance.getOwnerId())
                || viewer.hasPermission("shadowcrazychest.admin");
    }
}
