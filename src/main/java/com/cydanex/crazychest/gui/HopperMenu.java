/*
 * Builds a six-row configuration screen for a hopper-type chest. It shows an info icon, a paged
 * block of filter columns, and a bottom bar with link, level, perks, storage, particles, hologram,
 * close and paging buttons. Each column has four rows: filter item, per-column link target,
 * whitelist/blacklist mode, and active toggle. The instance is looked up again by id in title(),
 * build() and the shift-click handler, and most handlers end with refresh() so the screen redraws
 * from the updated state. Linking handlers hand control to the hopper service and close the
 * inventory so the player can pick a block. The level button charges the viewer through the
 * economy service before raising the level.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.HopperFilter;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Numbers;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Configures a hopper chest: link target plus one collection filter per column. */
public final class HopperMenu extends Menu {
    /**
     * Seven columns fit between the left and right border columns 0 and 8. This value is also the
     * number of filter indexes per page.
     */
    private static final int COLUMNS = 7;
    private static final int SLOT_INFO     = 4;
    private static final int SLOT_SETTINGS = 6;
    private static final int SLOT_PREV     = 45;
    private static final int SLOT_LINK     = 46;
    private static final int SLOT_LEVEL    = 47;
    private static final int SLOT_PERKS    = 48;
    private static final int SLOT_STORAGE  = 49;
    private static final int SLOT_PARTICLES = 50;
    private static final int SLOT_HOLOGRAM = 51;
    private static final int SLOT_CLOSE    = 52;
    private static final int SLOT_NEXT     = 53;

    /**
     * These panes are static and shared by every HopperMenu. They are only placed, never modified.
     */
    private static final ItemStack FRAME = ItemBuilder.of(Material.YELLOW_STAINED_GLASS_PANE).name(" ").hideAttributes().build();
    private static final ItemStack ACCENT = ItemBuilder.of(Material.ORANGE_STAINED_GLASS_PANE).name(" ").hideAttributes().build();

    private final UUID instanceId;
    private final int page;

    private HopperMenu(CrazyChestCore core, Player viewer, UUID instanceId, int page) {
        super(core, viewer);
        this.instanceId = instanceId;
        // A negative page is clamped to 0.
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        open(core, viewer, instanceId, 0);
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId, int page) {
        new HopperMenu(core, viewer, instanceId, page).open();
    }

    private ChestInstance instance() { return core.chests().getOrLoad(instanceId); }

    /** Total config pages: each page shows {@link #COLUMNS} filters. */
    private int pages(ChestType type) {
        // This is ceiling division. A cap of 10 gives (10 + 6) / 7 = 2 pages. A cap of 0 gives 0,
        // which max raises to 1 so the title and paging still work.
        return Math.max(1, (type.getFilterCap() + COLUMNS - 1) / COLUMNS);
    }

    @Override protected String title() {
        ChestInstance live = instance();
        // If the instance or its type is missing, the title falls back to level 0 and 1 page.
        ChestType type = live == null ? null : core.chests().typeOf(live);
        return text("gui.hopper.title",
                "%level%", String.valueOf(live == null ? 0 : live.getLevel()),
                "%page%", String.valueOf(page + 1),
                "%pages%", String.valueOf(type == null ? 1 : pages(type)));
    }

    @Override protected int rows() { return 6; }

    @Override protected void build() {
        ChestInstance instance = instance();
        ChestType type = instance == null ? null : core.chests().typeOf(instance);
        // Without an instance or type, only a close button is placed, so handlers below never see
        // null.
        if (instance == null || type == null) {
            set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());
            return;
        }
        border(FRAME);
        // The four corner slots replace the border frame with the accent pane.
        for (int corner : new int[]{0, 8, 45, 53}) set(corner, ACCENT);
        fill(Icons.FILLER_DARK);

        int level = instance.getLevel();
        int unlocked = type.getMaxFiltersAtLevel(level);
        int cap = type.getFilterCap();
        set(SLOT_INFO, Icons.of(lang, viewer, Material.HOPPER, true, "gui.hopper.info",
                "%level%", String.valueOf(level), "%max_level%", String.valueOf(type.getMaxLevel()),
                "%radius%", String.valueOf(type.getHopperRadiusAtLevel(level)),
                "%height%", String.valueOf(type.getCollectHeight()),
                "%filters%", String.valueOf(unlocked), "%max_filters%", String.valueOf(cap),
                "%target%", instance.hasLink()
                        ? instance.getLinkX() + " " + instance.getLinkY() + " " + instance.getLinkZ()
                        : text("gui.common.none")));

        // Each page shows one block of COLUMNS filter columns.
        for (int column = 0; column < COLUMNS; column++) {
            // The filter index is page * 7 + column. For example, page 1, column 2 is index 9.
            int index = page * COLUMNS + column;
            // Indexes at or past the type's cap get no column at all, which matters on a partly
            // filled last page.
            if (index >= cap) continue;
            // Indexes below the cap but at or past the level's unlocked count show barrier
            // placeholders instead of editable controls.
            if (index >= unlocked) { buildLocked(type, index, column); continue; }
            buildColumn(instance, type, index, column);
        }

        buildLink(instance);
        buildLevel(instance, type);
        buildPerks(instance, type);
        buildStorage(instance);

        set(SLOT_PARTICLES, Icons.of(lang, viewer, Material.GLOWSTONE_DUST, "gui.hopper.particles",
                "%seconds%", String.valueOf(core.config().getLinkParticleSeconds())), event -> {
            click();
            core.hoppers().showLinks(viewer, instance);
            message("chest.links-shown", "%seconds%", String.valueOf(core.config().getLinkParticleSeconds()));
        });
        buildHologram(instance);
        set(SLOT_SETTINGS, Icons.of(lang, viewer, Material.COMPARATOR, "gui.chest.settings"),
                event -> later(() -> SellSettingsMenu.open(core, viewer, instanceId)));
        set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());

        if (page > 0) {
            set(SLOT_PREV, Icons.previous(lang, viewer),
                    event -> later(() -> open(core, viewer, instanceId, page - 1)));
        }
        if (page < pages(type) - 1) {
            set(SLOT_NEXT, Icons.next(lang, viewer),
                    event -> later(() -> open(core, viewer, instanceId, page + 1)));
        }
    }

    /** Inventory slot for config row (1=item, 2=target, 3=mode, 4=active) within a column. */
    private static int slotOf(int row, int column) {
        // Row 3 in column 0 is slot 3 * 9 + 1 + 0 = 28.
        return row * 9 + 1 + column; // skip the left frame column
    }

    /** Placeholder for a column index this level hasn't unlocked yet. */
    private void buildLocked(ChestType type, int index, int column) {
        // Find the hopper level that first grants this column.
        int needed = type.getMaxLevel();
        // If no level up to the max grants this index, needed stays at the max level. If the max
        // level of filters is 3 and index is 3, the loop only matches at the first level whose
        // count exceeds 3.
        for (int level = 0; level <= type.getMaxLevel(); level++) {
            if (type.getMaxFiltersAtLevel(level) > index) { needed = level; break; }
        }
        ItemStack locked = Icons.of(lang, viewer, Material.BARRIER, "gui.hopper.locked",
                "%column%", String.valueOf(index + 1), "%level%", String.valueOf(needed));
        // The same barrier icon fills all four config rows of the locked column.
        for (int row = 1; row <= 4; row++) set(slotOf(row, column), locked);
    }

    private void buildColumn(ChestInstance instance, ChestType type, int index, int column) {
        // The filter object is captured by the click lambdas below, so they change it directly.
        HopperFilter filter = instance.filter(index);

        // Row 1: placed filter item (right-click slot to clear; click with an item to choose).
        if (filter.isConfigured()) {
            ItemStack shown = new ItemBuilder(filter.getMaterial())
                    .rawName(lang.name(viewer, "gui.hopper.item",
                            "%material%", Numbers.prettify(filter.getMaterial().name()), "%column%", String.valueOf(index + 1)))
                    .rawLore(lang.lore(viewer, "gui.hopper.item",
                            "%material%", Numbers.prettify(filter.getMaterial().name()),
                            "%custom%", filter.getCustomId() == null ? "-" : filter.getCustomId(),
                            "%column%", String.valueOf(index + 1)))
                    .hideAttributes().build();
            set(slotOf(1, column), shown, event -> onItemSlot(event, instance, filter));
        } else {
            set(slotOf(1, column), Icons.of(lang, viewer, Material.ITEM_FRAME, "gui.hopper.item-empty",
                    "%column%", String.valueOf(index + 1)), event -> onItemSlot(event, instance, filter));
        }

        // Row 2: link target for this column.
        if (filter.hasTarget()) {
            set(slotOf(2, column), Icons.of(lang, viewer, Material.ENDER_EYE, true, "gui.hopper.target",
                    "%target%", filter.targetText()), event -> onTargetSlot(event, instance, index, filter));
        } else {
            set(slotOf(2, column), Icons.of(lang, viewer, Material.ENDER_PEARL, "gui.hopper.target-none"),
                    event -> onTargetSlot(event, instance, index, filter));
        }

        // Row 3: whitelist / blacklist toggle.
        boolean whitelist = filter.getMode() == HopperFilter.Mode.WHITELIST;
        set(slotOf(3, column), Icons.of(lang, viewer, whitelist ? Material.LIME_DYE : Material.RED_DYE,
                whitelist ? "gui.hopper.mode-whitelist" : "gui.hopper.mode-blacklist"), event -> {
            if (!mayEdit(instance)) return;
            // mode and active changes go straight to the captured filter. markDirty then records
            // the change on the instance before the redraw.
            filter.toggleMode(); instance.markDirty(); click(); refresh();
        });

        // Row 4: active toggle.
        set(slotOf(4, column), Icons.toggle(lang, viewer, filter.isActive(), "gui.hopper.active"), event -> {
            if (!mayEdit(instance)) return;
            filter.toggleActive(); instance.markDirty(); click(); refresh();
        });
    }

    /** Left-click with an item on the cursor chooses it; right-click clears. */
    private void onItemSlot(InventoryClickEvent event, ChestInstance instance, HopperFilter filter) {
        if (!mayEdit(instance)) return;
        // A right-click on an empty item slot does nothing and sends no message.
        if (event.isRightClick()) {
            if (filter.isConfigured()) {
                filter.clearItem();
                instance.markDirty();
                message("chest.filter-cleared"); click(); refresh();
            }
            return;
        }
        ItemStack cursor = event.getCursor();
        if (cursor == null || cursor.getType().isAir()) {
            message("chest.filter-need-cursor"); error(); return;
        }
        // Any left-click, or any click that isn't a right-click, with a non-air cursor sets the
        // filter from the cursor item.
        choose(instance, filter, cursor);
    }

    private void choose(ChestInstance instance, HopperFilter filter, ItemStack sample) {
        // The filter is set from the whole sample stack, and the message names only its material.
        filter.setItem(sample);
        instance.markDirty();
        message("chest.filter-set", "%material%", Numbers.prettify(sample.getType().name()));
        click();
        refresh();
    }

    private void onTargetSlot(InventoryClickEvent event, ChestInstance instance, int index, HopperFilter filter) {
        if (!mayEdit(instance)) return;
        if (event.isRightClick()) {
            if (filter.hasTarget()) {
                filter.clearTarget();
                instance.markDirty();
                message("chest.link-cleared"); click(); refresh();
            }
            return;
        }
        // Passing the column index links this filter's own target, while buildLink calls
        // beginLinking without an index for the chest's default link.
        core.hoppers().beginLinking(viewer, instanceId, index);
        message("chest.link-pick");
        click();
        // The inventory is closed so the player can pick the target block in the world.
        viewer.closeInventory();
    }

    /** Shift-clicking an item adds it to the first empty, unlocked filter column. */
    @Override
    public void onPlayerInventoryShiftClick(InventoryClickEvent event) {
        ChestInstance instance = instance();
        ChestType type = instance == null ? null : core.chests().typeOf(instance);
        ItemStack clicked = event.getCurrentItem();
        // Shift-clicks on empty slots, or when the chest can't be loaded, are ignored without a
        // message.
        if (instance == null || type == null || clicked == null || clicked.getType().isAir()) return;
        if (!mayEdit(instance)) return;
        int unlocked = type.getMaxFiltersAtLevel(instance.getLevel());
        for (int column = 0; column < COLUMNS; column++) {
            int index = page * COLUMNS + column;
            // Indexes rise with the column, so once one is locked the rest of the page is locked
            // too. Only the current page's columns are searched.
            if (index >= unlocked) break;
            HopperFilter filter = instance.filter(index);
            // The first unconfigured column takes the item, and the loop stops there.
            if (!filter.isConfigured()) { choose(instance, filter, clicked); return; }
        }
        message("chest.filter-columns-full");
        error();
    }

    private void buildLink(ChestInstance instance) {
        String target = instance.hasLink()
                ? instance.getLinkX() + " " + instance.getLinkY() + " " + instance.getLinkZ()
                : text("gui.common.none");
        set(SLOT_LINK, Icons.of(lang, viewer, Material.ENDER_EYE, instance.hasLink(), "gui.hopper.default-link",
                "%target%", target), event -> {
            if (!mayEdit(instance)) return;
            // A right-click with no link set falls through to linking, just like a left-click.
            if (event.isRightClick() && instance.hasLink()) {
                instance.clearLink();
                message("chest.link-cleared"); click(); refresh();
                return;
            }
            core.hoppers().beginLinking(viewer, instanceId);
            message("chest.link-pick");
            viewer.closeInventory();
        });
    }

    private void buildLevel(ChestInstance instance, ChestType type) {
        // Types whose max level is 0 or less get no level button.
        if (type.getMaxLevel() <= 0) return;
        int level = instance.getLevel();
        double cost = type.getLevelCost(level + 1);
        // A negative cost for level + 1 marks the current level as the last one, and a
        // non-clickable max-level icon is shown.
        if (cost < 0) {
            set(SLOT_LEVEL, Icons.of(lang, viewer, Material.NETHERITE_INGOT, true, "gui.hopper.level-max",
                    "%level%", String.valueOf(level)));
            return;
        }
        int next = level + 1;
        set(SLOT_LEVEL, Icons.of(lang, viewer, Material.EXPERIENCE_BOTTLE, "gui.hopper.level-up",
                "%level%", String.valueOf(level), "%next%", String.valueOf(next),
                "%cost%", core.economy().formatIn(language(), cost),
                "%radius%", String.valueOf(type.getHopperRadiusAtLevel(level)),
                "%next_radius%", String.valueOf(type.getHopperRadiusAtLevel(next)),
                "%filters%", String.valueOf(type.getMaxFiltersAtLevel(level)),
                "%next_filters%", String.valueOf(type.getMaxFiltersAtLevel(next)),
                "%interval%", Numbers.duration(type.getSellIntervalSeconds(next))), event -> {
            // Levelling up is stricter than mayEdit: only the owner or an admin-permission holder
            // can pay for it.
            if (!isOwner(instance)) { message("chest.not-owner"); error(); return; }
            if (!core.economy().isAvailable()) { message("general.economy-disabled"); error(); return; }
            // Money is withdrawn before the level changes. If the withdrawal fails, the level and
            // instance are left untouched.
            if (!core.economy().withdraw(viewer.getUniqueId(), cost, "chest-levelup")) {
                message("chest.level-not-enough-money",
                        "%cost%", core.economy().formatIn(language(), cost));
                error();
                return;
            }
            instance.setLevel(next);
            instance.markDirty();
            message("chest.level-up", "%level%", String.valueOf(next), "%type%", type.getDisplayName());
            play("chest-upgrade");
            // The hologram lines are rebuilt from the instance after the level change so the
            // display picks up the new state.
            core.visuals().updateHologram(instance.getInstanceId(), instance.getCachedLocation(),
                    core.hologramLines().build(instance), instance.isHologram());
            refresh();
        });
    }

    private void buildHologram(ChestInstance instance) {
        boolean on = instance.isHologram();
        set(SLOT_HOLOGRAM, Icons.of(lang, viewer, on ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME, on,
                on ? "gui.chest.hologram-on" : "gui.chest.hologram-off"), event -> {
            // The new value is the opposite of on, which was captured when the button was built.
            // refresh() rebuilds the button, so the next click captures the current state.
            instance.setHologram(!on);
            instance.markDirty();
            core.visuals().updateHologram(instance.getInstanceId(), instance.getCachedLocation(),
                    core.hologramLines().build(instance), instance.isHologram());
            click();
            refresh();
        });
    }

    /** Entry into the perks list when this chest type actually has perks configured. */
    private void buildPerks(ChestInstance instance, ChestType type) {
        // Only enabled perks count toward total and owned. Owned also needs the instance to hold
        // the perk's id.
        int total = 0;
        int owned = 0;
        for (ChestType.PerkDef perk : type.getPerks()) {
            if (!perk.enabled()) continue;
            total++;
            if (instance.hasPerk(perk.id())) owned++;
        }
        // With no enabled perks, the perks slot keeps whatever the fill placed there.
        if (total == 0) return;
        set(SLOT_PERKS, Icons.of(lang, viewer, Material.NETHER_STAR, owned > 0, "gui.hopper.perks",
                "%owned%", String.valueOf(owned), "%total%", String.valueOf(total)),
                event -> later(() -> PerksMenu.open(core, viewer, instanceId)));
    }

    private void buildStorage(ChestInstance instance) {
        // fill[0] is read as used and fill[1] as total. The percentage uses integer division, so 5
        // of 27 gives 500 / 27 = 18, and a total of 0 shows 0 instead of dividing by zero.
        int[] fill = core.chests().fillState(instance);
        set(SLOT_STORAGE, Icons.of(lang, viewer, Material.CHEST, "gui.hopper.storage",
                "%used%", String.valueOf(fill[0]), "%total%", String.valueOf(fill[1]),
                "%percent%", String.valueOf(fill[1] == 0 ? 0 : (fill[0] * 100 / fill[1]))), event -> later(() -> {
            // The first container (index 0) is opened on a later call. If it is null, the click
            // does nothing.
            Inventory container = instance.getContainer(0);
            if (container != null) viewer.openInventory(container);
        }));
    }

    private boolean isOwner(ChestInstance instance) {
        // The viewer must be the owner, or hold the shadowcrazychest.admin permission.
        return viewer.getUniqueId().equals(instance.getOwnerId())
                || viewer.hasPermission("shadowcrazychest.admin");
    }
}
