/*
 * Lets an editor set how much of each currency type a single crate reward pays out. The reward is
 * re-parsed from the crate's raw reward list on every build. Each type from the currency registry
 * gets one icon. A right-click on an icon clears that payout to 0. A left-click opens a number
 * dialog whose upper bound and step depend on the type. Every change goes through write(), which
 * saves to the crate config, reloads the crates and rebuilds this menu.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.util.ItemSpec;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Per-reward currency payouts for a single crate reward: each available currency type gets an
 * amount entry. Left-click a currency to set how much; right-click it to set it to 0.
 * Payout types include "money", "tokens", "points", "currency:&lt;Name&gt;", "xp" and "xp-levels".
 */
public final class CratePayoutsMenu extends Menu {

    /**
     * First grid slot. Entries fill seven slots per row, so the layout is 10–16, then 19–25, and
     * so on.
     */
    private static final int GRID_START = 10;

    private final String crateId;
    private final int index;
    /**
     * Page of the rewards list, passed on unchanged so that the back button returns to
     * CrateRewardMenu with the same page.
     */
    private final int returnPage;

    private CratePayoutsMenu(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        super(core, viewer);
        this.crateId = crateId;
        this.index = index;
        this.returnPage = returnPage;
    }

    public static void open(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        new CratePayoutsMenu(core, viewer, crateId, index, returnPage).open();
    }

    @Override
    protected String title() {
        return text("gui.crate-payouts.title");
    }

    @Override
    protected int rows() {
        return 4;
    }

    /**
     * Reads the raw reward map at index and parses its "reward" section. An index outside
     * 0..size-1 yields null, for example when the reward was removed in the meantime.
     */
    private CrateReward reward() {
        List<Map<String, Object>> raw = core.crates().writer().rewards(crateId);
        if (index < 0 || index >= raw.size()) {
            return null;
        }
        return CrateReward.fromConfig("r", ItemSpec.asSection(raw.get(index), "reward"),
                core.bukkit().getLogger());
    }

    @Override
    protected void build() {
        CrateReward reward = reward();
        // With no reward at that index, nothing is placed in the menu, not even the back or close
        // buttons.
        if (reward == null) {
            return;
        }
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);
        List<String> types = core.crates().currencies().availableTypes();
        // After seven entries in a row, the slot skips 2 past the border columns. For example,
        // entry 8 lands on slot 19 instead of 17.
        int slot = GRID_START;
        int inRow = 0;
        for (String type : types) {
            // Types the reward doesn't pay count as 0.0. The icon then shows "-" as its amount and
            // has no glow.
            double current = reward.getPayouts().getOrDefault(type, 0.0);
            set(slot, Icons.of(lang, viewer, iconFor(type), current > 0,
                    "gui.crate-payouts.entry",
                    "%type%", type,
                    "%amount%", current > 0 ? core.crates().describePayout(viewer, type, current)
                            : "-",
                    "%raw%", lang.number(viewer, current)), event -> {
                // A right-click stores 0 directly, with no dialog.
                if (event.isRightClick()) {
                    write(type, 0);
                    return;
                }
                // The dialog runs from 0 to maxFor(type) in stepFor(type) increments and starts at
                // the current amount. A confirmed value goes to write().
                askNumber("gui.crate-payouts.amount-title", "gui.crate-payouts.amount-label",
                        0, maxFor(type), stepFor(type), current, value -> write(type, value));
            });
            slot++;
            inRow++;
            if (inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }

        set(27, Icons.back(lang, viewer),
                event -> later(() -> CrateRewardMenu.open(core, viewer, crateId, index, returnPage)));
        set(31, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    /** A sensible upper bound for the numeric dialog, per payout kind. */
    private double maxFor(String type) {
        // Upper bounds per type: "xp-levels" allows up to 100 and "xp", "tokens" and "points"
        // allow up to 10000. Any other type, such as "money" or "currency:Gems", allows up to
        // 1000000.
        switch (type) {
            case "xp-levels":
                return 100;
            case "xp":
                return 10000;
            case "tokens":
            case "points":
                return 10000;
            default:
                return 1000000;
        }
    }

    /**
     * Step sizes: 1 for "xp-levels", 5 for "xp", "tokens" and "points", and 100 for anything else.
     */
    private double stepFor(String type) {
        switch (type) {
            case "xp-levels":
                return 1;
            case "xp":
            case "tokens":
            case "points":
                return 5;
            default:
                return 100;
        }
    }

    /**
     * The order of checks matters. "money" and the "currency:" prefix are tested first, and the
     * "xp" prefix then covers both "xp" and "xp-levels".
     */
    private Material iconFor(String type) {
        if (type.equals("money")) {
            return Material.GOLD_INGOT;
        }
        if (type.startsWith("currency:")) {
            return Material.EMERALD;
        }
        if (type.startsWith("xp")) {
            return Material.EXPERIENCE_BOTTLE;
        }
        if (type.equals("tokens") || type.equals("points")) {
            return Material.SUNFLOWER;
        }
        return Material.PAPER;
    }

    /** Sets the payout in the crate config and reloads the crates. */
    private void write(String type, double amount) {
        // After saving, reload() is called before refresh() so that the rebuilt menu re-reads the
        // updated config. An amount of 0 or less is reported as "-".
        core.crates().writer().setRewardPayout(crateId, index, type, amount);
        core.crates().reload();
        message("editor.value-set", "%path%", type,
                "%value%", amount <= 0 ? "-" : lang.number(viewer, amount));
        click();
        refresh();
    }
}
