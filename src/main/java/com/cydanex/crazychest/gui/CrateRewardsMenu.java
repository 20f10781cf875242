/*
 * Lists a crate's rewards, up to 28 per page, parsed from the raw config list so that each icon's
 * position matches its index for the writer. Each icon shows the reward's chance against the
 * summed parsed weights. Shift+right-click asks for confirmation, then removes that index and
 * reloads. Any other click opens CrateRewardMenu for the index and hands it the current page to
 * return to. The add button turns the cursor item into a new reward.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.crate.CrateReward;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.ItemSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The crate's reward pool: every reward laid out with its chance. Click a reward to open its
 * editor; <b>Shift + Right-click</b> deletes it after a confirm dialog. <b>Drop an item onto the add
 * button</b> on the bottom row to turn it into a new reward.
 */
public final class CrateRewardsMenu extends Menu {

    /**
     * Rewards per page. Page p shows indices p*28 through p*28+27.
     */
    private static final int PER_PAGE = 28;
    private static final int GRID_START = 10;

    private final String crateId;
    private final int page;

    private CrateRewardsMenu(CrazyChestCore core, Player viewer, String crateId, int page) {
        super(core, viewer);
        this.crateId = crateId;
        // Negative page numbers are clamped to 0.
        this.page = Math.max(0, page);
    }

    public static void open(CrazyChestCore core, Player viewer, String crateId, int page) {
        new CrateRewardsMenu(core, viewer, crateId, page).open();
    }

    @Override
    protected String title() {
        Crate crate = core.crates().getCrate(crateId).orElse(null);
        return text("gui.crate-rewards.title", "%crate%", crate == null ? crateId : crate.getDisplayName());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        border(Icons.FILLER_MAGENTA);
        fill(Icons.FILLER_DARK);

        // The raw list order matters: the positions in it are the indices passed to removeReward
        // and to CrateRewardMenu.
        List<Map<String, Object>> raw = core.crates().writer().rewards(crateId);
        // Weights for the chance column come from the parsed reward objects.
        List<CrateReward> rewards = new ArrayList<>(raw.size());
        int totalWeight = 0;
        for (int i = 0; i < raw.size(); i++) {
            // An entry without an "id" falls back to "reward_" plus its position, for example
            // "reward_3".
            CrateReward reward = CrateReward.fromConfig(String.valueOf(raw.get(i).getOrDefault("id", "reward_" + i)),
                    ItemSpec.asSection(raw.get(i), "reward"), core.bukkit().getLogger());
            rewards.add(reward);
            // The total comes from the parsed weights of every reward, not just the ones on this
            // page. This keeps each chance relative to the whole pool.
            totalWeight += reward.getWeight();
        }

        // Example: with 60 rewards, page 2 shows indices 56 through 59 and has no next arrow.
        int from = page * PER_PAGE;
        int to = Math.min(rewards.size(), from + PER_PAGE);
        int slot = GRID_START;
        int inRow = 0;
        for (int index = from; index < to; index++) {
            // A per-iteration copy of the loop index, so the click lambda can capture it as an
            // effectively final value.
            int rewardIndex = index;
            CrateReward reward = rewards.get(index);
            set(slot, icon(reward, totalWeight), event -> {
                // Shift together with right-click triggers a delete. Every other click combination
                // opens the editor.
                if (event.isShiftClick() && event.isRightClick()) {
                    askConfirm("gui.crate-rewards.delete-title", "gui.crate-rewards.delete-question",
                            reward.getDisplay(), () -> {
                                core.crates().writer().removeReward(crateId, rewardIndex);
                                core.crates().reload();
                                message("editor.reward-deleted", "%reward%", reward.getDisplayName());
                            });
                    return;
                }
                // The current page is passed along so that back in CrateRewardMenu returns here.
                later(() -> CrateRewardMenu.open(core, viewer, crateId, rewardIndex, page));
            });
            slot++;
            inRow++;
            if (inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }

        // Paging arrows: previous at slot 45 after the first page, and next at slot 53 while more
        // rewards remain.
        if (from > 0) {
            set(45, Icons.previous(lang, viewer), event -> later(() -> open(core, viewer, crateId, page - 1)));
        }
        if (to < rewards.size()) {
            set(53, Icons.next(lang, viewer), event -> later(() -> open(core, viewer, crateId, page + 1)));
        }

        // Add button — drop an item on it to create a reward from that item.
        set(49, Icons.of(lang, viewer, Material.HOPPER, true, "gui.crate-rewards.add",
                "%total%", String.valueOf(totalWeight)),
                event -> addFromCursor(event.getCursor()));
        set(48, Icons.back(lang, viewer), event -> later(() -> CrateEditMenu.open(core, viewer, crateId)));
        set(50, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    private ItemStack icon(CrateReward reward, int totalWeight) {
        // Example: weight 5 out of a total of 20 gives 25.0. A total of 0 or less gives 0.
        double chance = totalWeight <= 0 ? 0 : reward.getWeight() * 100.0 / totalWeight;
        return new ItemBuilder(reward.getDisplay())
                .rawName(lang.name(viewer, "gui.crate-rewards.reward", "%reward%", reward.getDisplayName()))
                .rawLore(lang.lore(viewer, "gui.crate-rewards.reward",
                        "%id%", reward.getId(),
                        "%chance%", lang.number(viewer, chance),
                        "%weight%", String.valueOf(reward.getWeight()),
                        "%rare%", text(reward.isRare() ? "gui.common.yes-text" : "gui.common.no-text"),
                        "%items%", String.valueOf(reward.getItems().size()),
                        "%commands%", String.valueOf(reward.getCommands().size()),
                        "%payouts%", core.crates().describePayouts(viewer, reward)))
                .glow(reward.isRare()).hideAttributes().build();
    }

    private void addFromCursor(ItemStack cursor) {
        if (cursor == null || cursor.getType().isAir()) {
            message("editor.need-cursor");
            error();
            return;
        }
        // A clone of the cursor item is added as a new reward. The menu then reloads and
        // refreshes, so the new entry shows up in the list.
        core.crates().writer().addReward(crateId, cursor.clone());
        core.crates().reload();
        message("editor.reward-added", "%item%", ItemSpec.describe(cursor));
        click();
        refresh();
    }
}
