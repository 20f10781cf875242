/*
 * Edits one reward of a crate, identified by crateId and its position in the raw reward list.
 * Every build re-reads and re-parses that entry, so the menu always reflects the saved config.
 * Each control handler saves right away, reloads the crates and refreshes this menu. The items,
 * payouts and commands buttons open sub-editors and pass along index and returnPage. Deleting, or
 * pressing back, returns to CrateRewardsMenu on the stored page.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.ItemSpec;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One reward in detail: its icon (item captured from the cursor), weight, rarity flag, broadcast,
 * permission, and entry points into the item grid, the per-currency payouts, its commands, plus
 * deletion. Changes save into the crate config immediately.
 */
public final class CrateRewardMenu extends Menu {

    /**
     * Fixed slot positions in the five-row layout. Back (36), delete (38) and close (40) sit on
     * the bottom row.
     */
    private static final int SLOT_ICON = 10;
    private static final int SLOT_WEIGHT = 12;
    private static final int SLOT_RARE = 13;
    private static final int SLOT_BROADCAST = 14;
    private static final int SLOT_PERMISSION = 16;
    private static final int SLOT_ITEMS = 20;
    private static final int SLOT_PAYOUTS = 22;
    private static final int SLOT_COMMANDS = 24;
    private static final int SLOT_DELETE = 38;
    private static final int SLOT_BACK = 36;
    private static final int SLOT_CLOSE = 40;

    private final String crateId;
    private final int index;
    private final int returnPage;

    private CrateRewardMenu(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        super(core, viewer);
        this.crateId = crateId;
        this.index = index;
        this.returnPage = returnPage;
    }

    public static void open(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        new CrateRewardMenu(core, viewer, crateId, index, returnPage).open();
    }

    /**
     * The reward id comes from the raw map's "id" entry and falls back to "reward". An index that
     * is out of range returns null.
     */
    private CrateReward reward() {
        List<Map<String, Object>> raw = core.crates().writer().rewards(crateId);
        if (index < 0 || index >= raw.size()) {
            return null;
        }
        return CrateReward.fromConfig(String.valueOf(raw.get(index).getOrDefault("id", "reward")),
                ItemSpec.asSection(raw.get(index), "reward"), core.bukkit().getLogger());
    }

    /**
     * Sums the raw "weight" values of all rewards, counting any missing or non-numeric weight as
     * 1. For example, weights 3, missing and 6 give a total of 10.
     */
    private int totalWeight() {
        int total = 0;
        for (Map<String, Object> raw : core.crates().writer().rewards(crateId)) {
            Object value = raw.get("weight");
            total += value instanceof Number n ? n.intValue() : 1;
        }
        return total;
    }

    @Override
    protected String title() {
        return text("gui.crate-reward.title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        CrateReward reward = reward();
        if (reward == null) {
            set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());
            return; // the reward index no longer exists
        }
        // Every control placed below writes through save(), setIcon() or a writer call. Each of
        // these reloads the crates before the menu is rebuilt.
        border(Icons.FILLER_MAGENTA);
        fill(Icons.FILLER_DARK);
        int total = totalWeight();
        // The chance is this reward's share of the total weight as a percentage. For example,
        // weight 3 out of 10 gives 30.0. A total of 0 or less gives 0 instead of dividing by zero.
        double chance = total <= 0 ? 0 : reward.getWeight() * 100.0 / total;

        set(SLOT_ICON, new ItemBuilder(reward.getDisplay())
                .rawName(lang.name(viewer, "gui.crate-reward.icon"))
                .rawLore(lang.lore(viewer, "gui.crate-reward.icon", "%item%", ItemSpec.describe(reward.getDisplay())))
                .hideAttributes().build(), event -> setIcon(event.getCursor()));

        set(SLOT_WEIGHT, Icons.of(lang, viewer, Material.COMPARATOR, "gui.crate-reward.weight",
                "%weight%", String.valueOf(reward.getWeight()),
                "%chance%", lang.number(viewer, chance),
                "%total%", String.valueOf(total)),
                event -> askNumber("gui.crate-reward.weight-title", "gui.crate-reward.weight-label",
                        1, 1000, 1, reward.getWeight(), value -> save("weight", (int) Math.round(value))));

        set(SLOT_RARE, Icons.toggle(lang, viewer, reward.isRare(), "gui.crate-reward.rare"),
                event -> save("rare", !reward.isRare()));
        set(SLOT_BROADCAST, Icons.toggle(lang, viewer, reward.isBroadcast(), "gui.crate-reward.broadcast"),
                event -> save("broadcast", !reward.isBroadcast()));

        set(SLOT_PERMISSION, Icons.of(lang, viewer, Material.PAPER, "gui.crate-reward.permission",
                "%value%", reward.hasPermission() ? reward.getPermission() : "-"),
                event -> askText("gui.crate-reward.permission-title", "gui.crate-reward.permission-label",
                        reward.getPermission(), 96, value -> save("permission", value.isBlank() ? null : value)));

        set(SLOT_ITEMS, Icons.of(lang, viewer, Material.CHEST, "gui.crate-reward.items",
                "%count%", String.valueOf(reward.getItems().size())),
                event -> later(() -> CrateItemsMenu.open(core, viewer, crateId, index, returnPage)));
        set(SLOT_PAYOUTS, Icons.of(lang, viewer, Material.GOLD_INGOT, "gui.crate-reward.payouts",
                "%value%", core.crates().describePayouts(viewer, reward)),
                event -> later(() -> CratePayoutsMenu.open(core, viewer, crateId, index, returnPage)));
        set(SLOT_COMMANDS, Icons.of(lang, viewer, Material.COMMAND_BLOCK, "gui.crate-reward.commands",
                "%count%", String.valueOf(reward.getCommands().size())),
                event -> later(() -> CrateCommandsMenu.open(core, viewer, crateId, index, returnPage)));

        set(SLOT_DELETE, Icons.of(lang, viewer, Material.LAVA_BUCKET, "gui.crate-reward.delete"),
                event -> askConfirm("gui.crate-rewards.delete-title", "gui.crate-rewards.delete-question",
                        reward.getDisplay(), () -> {
                            // Once the delete is confirmed, the entry at index is removed and the
                            // crates are reloaded. Other rewards shift down, so the index kept by
                            // this menu no longer points at the deleted reward.
                            core.crates().writer().removeReward(crateId, index);
                            core.crates().reload();
                            message("editor.reward-deleted", "%reward%", reward.getDisplayName());
                            // After the delete, the menu goes back to the rewards list, because
                            // this menu's index is now stale.
                            later(() -> CrateRewardsMenu.open(core, viewer, crateId, returnPage));
                        }, false));

        set(SLOT_BACK, Icons.back(lang, viewer),
                event -> later(() -> CrateRewardsMenu.open(core, viewer, crateId, returnPage)));
        set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    private void setIcon(ItemStack cursor) {
        // Clicking the icon slot with an empty cursor only shows a message and plays the error
        // feedback.
        if (cursor == null || cursor.getType().isAir()) {
            message("editor.need-cursor");
            error();
            return;
        }
        // A clone of the cursor item is stored, so later changes to the cursor stack don't affect
        // the saved display.
        core.crates().writer().setRewardDisplay(crateId, index, cursor.clone());
        core.crates().reload();
        message("editor.item-set", "%path%", text("gui.crate-reward.icon.name"), "%item%", ItemSpec.describe(cursor));
        click();
        refresh();
    }

    private void save(String key, Object value) {
        // Writes one key of the reward entry, such as weight, rare, broadcast or permission, then
        // reloads so the rebuilt menu shows the new value. A permission cleared to blank is saved
        // as null and reported as "null".
        core.crates().writer().setRewardValue(crateId, index, key, value);
        core.crates().reload();
        message("editor.value-set", "%path%", key, "%value%", String.valueOf(value));
        click();
        refresh();
    }
}
