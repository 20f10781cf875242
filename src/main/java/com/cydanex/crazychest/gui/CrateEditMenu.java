/*
 * Presents a six-row screen for editing one crate, looked up by id. Each icon either asks for a
 * value through a text, choice, number or confirmation prompt, or reads the item on the player's
 * cursor. Every change goes through the crates writer, then the crates are reloaded and the screen
 * is refreshed. If the id no longer resolves, only a close button is drawn. The rewards, back and
 * delete actions move to other menus through later().
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.crate.Crate;
import com.cydanex.crazychest.crate.CrateKeyItem;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.ItemSpec;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Edits everything about one crate from a single screen: name, permission, the
 * animation, its length, the key item, the preview item and so on.
 */
public final class CrateEditMenu extends Menu {

    /**
     * Slot indices in the 54-slot grid, where the row is slot / 9. For example, 10 to 15 are
     * columns 1 to 6 of the second row, 45 is the first column of the bottom row and 49 is its
     * middle.
     */
    private static final int SLOT_NAME = 10;
    private static final int SLOT_PERMISSION = 11;
    private static final int SLOT_ANIMATION = 12;
    private static final int SLOT_DURATION = 13;
    private static final int SLOT_PER_OPEN = 14;
    private static final int SLOT_BROADCAST = 15;
    private static final int SLOT_KEY = 19;
    private static final int SLOT_PREVIEW = 20;
    private static final int SLOT_GIVE_KEY = 22;
    private static final int SLOT_REWARDS = 24;
    private static final int SLOT_DELETE = 42;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_CLOSE = 49;

    /**
     * Only the id is kept. crate() resolves it again on every call, so a build that follows a save
     * reads whatever the registry holds after the reload.
     */
    private final String crateId;

    /**
     * Private constructor: callers go through open().
     */
    private CrateEditMenu(CrazyChestCore core, Player viewer, String crateId) {
        super(core, viewer);
        this.crateId = crateId;
    }

    public static void open(CrazyChestCore core, Player viewer, String crateId) {
        new CrateEditMenu(core, viewer, crateId).open();
    }

    /**
     * Returns null when the id is unknown, for example after the crate was deleted.
     */
    private Crate crate() {
        return core.crates().getCrate(crateId).orElse(null);
    }

    @Override
    protected String title() {
        Crate crate = crate();
        // Falls back to the raw id when the crate can no longer be found.
        return text("gui.crate-edit.title", "%crate%", crate == null ? crateId : crate.getDisplayName());
    }

    @Override
    protected int rows() {
        return 6;
    }

    /**
     * Each handler uses the crate resolved at the start of this build. The duration is shown and
     * asked in whole seconds, ticks / 20: 100 ticks shows 5, and entering 7.4 saves the string
     * "7s". Rewards per open is rounded and saved as an int.
     */
    @Override
    protected void build() {
        Crate crate = crate();
        // Without a crate there is nothing to edit, so only the close button is set and no border
        // or filler is drawn.
        if (crate == null) {
            set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());
            return;
        }

        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        set(SLOT_NAME, Icons.of(lang, viewer, Material.NAME_TAG, "gui.crate-edit.name", "%value%", crate.getDisplayName()),
                event -> askText("gui.crate-edit.name-title", "gui.crate-edit.name-label", crate.getDisplayName(), 64,
                        value -> save("display-name", value)));

        set(SLOT_PERMISSION, Icons.of(lang, viewer, Material.PAPER, "gui.crate-edit.permission",
                        "%value%", crate.hasPermission() ? crate.getPermission() : "-"),
                event -> askText("gui.crate-edit.permission-title", "gui.crate-edit.permission-label",
                        crate.getPermission(), 96, value -> save("permission", value)));

        set(SLOT_ANIMATION, Icons.of(lang, viewer, Material.ENDER_EYE, "gui.crate-edit.animation",
                        "%value%", crate.getAnimation().name()),
                event -> askChoice("gui.crate-edit.animation-title", "gui.crate-edit.animation-label",
                        java.util.List.of("CSGO", "ROULETTE", "CYCLE", "INSTANT"), crate.getAnimation().name(),
                        value -> save("animation", value)));

        set(SLOT_DURATION, Icons.of(lang, viewer, Material.CLOCK, "gui.crate-edit.duration",
                        "%value%", com.cydanex.crazychest.util.Numbers.duration(crate.getDurationTicks() / 20)),
                event -> askNumber("gui.crate-edit.duration-title", "gui.crate-edit.duration-label",
                        1, 20, 1, crate.getDurationTicks() / 20.0,
                        value -> save("duration", Math.round(value.doubleValue()) + "s")));

        set(SLOT_PER_OPEN, Icons.of(lang, viewer, Material.HOPPER, "gui.crate-edit.per-open",
                        "%value%", String.valueOf(crate.getRewardsPerOpen())),
                event -> askNumber("gui.crate-edit.per-open-title", "gui.crate-edit.per-open-label",
                        1, 9, 1, crate.getRewardsPerOpen(),
                        value -> save("rewards-per-open", (int) Math.round(value.doubleValue()))));

        set(SLOT_BROADCAST, Icons.toggle(lang, viewer, crate.isBroadcastRare(), "gui.crate-edit.broadcast"),
                event -> save("broadcast-rare", !crate.isBroadcastRare()));

        set(SLOT_KEY, new ItemBuilder(crate.getKeyTemplate())
                        .rawName(lang.name(viewer, "gui.crate-edit.key"))
                        .rawLore(lang.lore(viewer, "gui.crate-edit.key",
                                "%item%", ItemSpec.describe(crate.getKeyTemplate())))
                        .hideAttributes().build(),
                event -> setItemFromCursor(event.getCursor(), "key", "gui.crate-edit.key"));

        set(SLOT_PREVIEW, new ItemBuilder(crate.getPreviewItem())
                        .rawName(lang.name(viewer, "gui.crate-edit.preview"))
                        .rawLore(lang.lore(viewer, "gui.crate-edit.preview",
                                "%item%", ItemSpec.describe(crate.getPreviewItem())))
                        .hideAttributes().build(),
                event -> setItemFromCursor(event.getCursor(), "preview-item", "gui.crate-edit.preview"));

        set(SLOT_GIVE_KEY, Icons.of(lang, viewer, Material.TRIPWIRE_HOOK, "gui.crate-edit.give-key"),
                event -> {
                    // A shift-click gives 16 physical keys and a plain click gives 1. The message
                    // on the next line repeats the same amount.
                    core.crates().givePhysicalKeys(viewer, crate, event.isShiftClick() ? 16 : 1);
                    message("key.received", "%amount%", event.isShiftClick() ? "16" : "1",
                            "%crate%", crate.getDisplayName());
                    click();
                });

        // Sums the weights of all rewards for the icon's lore. For example, weights 5, 3 and 2
        // show a count of 3 and a weight of 10.
        int weight = 0;
        for (com.cydanex.crazychest.crate.CrateReward reward : crate.getRewards()) {
            weight += reward.getWeight();
        }
        set(SLOT_REWARDS, Icons.of(lang, viewer, Material.CHEST, true, "gui.crate-edit.rewards",
                        "%count%", String.valueOf(crate.getRewards().size()),
                        "%weight%", String.valueOf(weight)),
                event -> later(() -> CrateRewardsMenu.open(core, viewer, crateId, 0)));

        set(SLOT_DELETE, Icons.of(lang, viewer, Material.LAVA_BUCKET, "gui.crate-edit.delete"),
                event -> askConfirm("gui.crate-editor.delete-title", "gui.crate-editor.delete-question",
                        crate.getPreviewItem(), () -> {
                            // The crate is deleted and the crates are reloaded. The message still
                            // uses the display name captured before the deletion, and the player
                            // is sent back to the first page of the crate list.
                            core.crates().writer().deleteCrate(crateId);
                            core.crates().reload();
                            message("editor.crate-deleted", "%crate%", crate.getDisplayName());
                            later(() -> CrateEditorMenu.open(core, viewer, 0));
                        }, false));

        set(SLOT_BACK, Icons.back(lang, viewer), event -> later(() -> CrateEditorMenu.open(core, viewer, 0)));
        set(SLOT_CLOSE, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    /**
     * Stores a single copy of the cursor item under the given path. An empty or air cursor only
     * sends a message and error feedback, and nothing is written.
     */
    private void setItemFromCursor(org.bukkit.inventory.ItemStack cursor, String path, String labelKey) {
        if (cursor == null || cursor.getType().isAir()) {
            message("editor.need-cursor");
            error();
            return;
        }
        // The clone leaves the player's own stack untouched. A cursor of 64 is stored as an amount
        // of 1.
        org.bukkit.inventory.ItemStack copy = cursor.clone();
        copy.setAmount(1);
        // Only the key item goes through CrateKeyItem.stripKeyTag before it is written.
        if (path.equals("key")) {
            copy = CrateKeyItem.stripKeyTag(copy);
        }
        core.crates().writer().setItem(crateId, path, copy);
        core.crates().reload();
        // The label is read from labelKey + ".name", for example "gui.crate-edit.key.name".
        message("editor.item-set", "%path%", text(labelKey + ".name"), "%item%", ItemSpec.describe(copy));
        click();
        refresh();
    }

    /**
     * Writes one value, which may be a String, an Integer or a Boolean, then reloads, reports the
     * path and value as text, and refreshes this screen.
     */
    private void save(String path, Object value) {
        core.crates().writer().setValue(crateId, path, value);
        core.crates().reload();
        message("editor.value-set", "%path%", path, "%value%", String.valueOf(value));
        click();
        refresh();
    }
}
