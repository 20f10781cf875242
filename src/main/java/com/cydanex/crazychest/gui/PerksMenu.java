package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The perks of a chest (opened from the hopper menu): the enabled perks of its type. A perk not
 * owned is bought for its cost; an owned one is switched on or off.
 */
public final class PerksMenu extends Menu {

    private final UUID instanceId;

    private PerksMenu(CrazyChestCore core, Player viewer, UUID instanceId) {
        super(core, viewer);
        this.instanceId = instanceId;
    }

    public static void open(CrazyChestCore core, Player viewer, UUID instanceId) {
        new PerksMenu(core, viewer, instanceId).open();
    }

    private ChestInstance instance() {
        return core.chests().getOrLoad(instanceId);
    }

    private ChestType type() {
        ChestInstance instance = instance();
        return instance == null ? null : core.chests().typeOf(instance);
    }

    /** The type's enabled perks, in file order; disabled ones are not offered. */
    private List<ChestType.PerkDef> perks() {
        ChestType type = type();
        List<ChestType.PerkDef> perks = new ArrayList<>();
        if (type != null) {
            for (ChestType.PerkDef perk : type.getPerks()) {
                if (perk.enabled()) perks.add(perk);
            }
        }
        return perks;
    }

    @Override
    protected String title() {
        ChestType type = type();
        return text("gui.perks.title", "%type%", type == null ? "?" : type.getDisplayName());
    }

    @Override
    protected int rows() {
        return gridRows(perks().size());
    }

    @Override
    protected void build() {
        ChestInstance instance = instance();
        // Without the chest only the close button is drawn, as in the chest menu.
        if (instance == null || type() == null) {
            set(lastRow() + 4, Icons.close(lang, viewer), event -> viewer.closeInventory());
            return;
        }
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        List<ChestType.PerkDef> perks = perks();
        List<Integer> slots = gridSlots(perks.size());
        for (int i = 0; i < perks.size() && i < slots.size(); i++) {
            ChestType.PerkDef perk = perks.get(i);
            String name = Numbers.prettify(perk.id());
            String cost = core.currencies().formatIn(language(), perk.currency(), perk.cost());
            if (!instance.hasPerk(perk.id())) {
                set(slots.get(i), Icons.of(lang, viewer, Material.EMERALD, "gui.perks.buy",
                        "%perk%", name, "%cost%", cost), event -> buy(instance, perk, name, cost));
            } else {
                boolean active = instance.isPerkActive(perk.id());
                set(slots.get(i), Icons.of(lang, viewer, active ? Material.ENCHANTED_BOOK : Material.BOOK, active,
                        active ? "gui.perks.active" : "gui.perks.inactive", "%perk%", name), event -> {
                    if (!mayEdit(instance)) return;
                    boolean on = instance.togglePerk(perk.id());
                    instance.markDirty();
                    message(on ? "chest.perk-on" : "chest.perk-off", "%perk%", name);
                    click();
                    refresh();
                });
            }
        }

        int last = lastRow();
        set(last, Icons.back(lang, viewer), event -> later(() -> HopperMenu.open(core, viewer, instanceId)));
        set(last + 4, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    /**
     * Buying needs the owner or the admin permission, as levelling up does. Money is charged
     * through the economy; no other currency can be charged, so such a perk is refused.
     */
    private void buy(ChestInstance instance, ChestType.PerkDef perk, String name, String cost) {
        if (!viewer.getUniqueId().equals(instance.getOwnerId()) && !viewer.hasPermission("shadowcrazychest.admin")) {
            message("chest.not-owner");
            error();
            return;
        }
        // A free perk is given without asking the economy.
        if (perk.cost() > 0) {
            if (!perk.currency().equals("money")) {
                message("chest.perk-currency-unsupported", "%currency%", perk.currency());
                error();
                return;
            }
            if (!core.economy().isAvailable()) {
                message("general.economy-disabled");
                error();
                return;
            }
            if (!core.economy().withdraw(viewer.getUniqueId(), perk.cost(), "chest-perk")) {
                message("chest.perk-not-enough-money", "%cost%", cost);
                error();
                return;
            }
        }
        instance.addPerk(perk.id());
        instance.markDirty();
        message("chest.perk-bought", "%perk%", name, "%cost%", cost);
        play("chest-upgrade");
        refresh();
    }
}
