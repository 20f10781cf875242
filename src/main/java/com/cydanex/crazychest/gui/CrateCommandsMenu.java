/*
 * Edits the console commands of one crate reward, identified by crateId and the reward index.
 * returnPage is only handed back to CrateRewardMenu by the back button. build() copies the
 * commands into a local list that the click handlers change. save() then writes the list through
 * the crate writer, reloads crates and refreshes the menu.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Command editor of one crate reward. */
public final class CrateCommandsMenu extends Menu {

    /**
     * Row 1, column 1: the first slot inside the border.
     */
    private static final int GRID_START = 10;

    private final String crateId;
    private final int index;
    private final int returnPage;

    private CrateCommandsMenu(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        super(core, viewer);
        this.crateId = crateId;
        this.index = index;
        this.returnPage = returnPage;
    }

    public static void open(CrazyChestCore core, Player viewer, String crateId, int index, int returnPage) {
        new CrateCommandsMenu(core, viewer, crateId, index, returnPage).open();
    }

    @Override
    protected String title() {
        return text("gui.crate-commands.title");
    }

    @Override
    protected int rows() {
        return 5;
    }

    @Override
    protected void build() {
        border(Icons.FILLER_MAGENTA);
        fill(Icons.FILLER_DARK);
        // Copied into an ArrayList so that remove, set and add work on a local list, not on
        // whatever the writer returned.
        List<String> commands = new ArrayList<>(core.crates().writer().rewardCommands(crateId, index));
        int slot = GRID_START;
        int inRow = 0;
        // Stopping before slot 35 keeps the grid above the bottom row. With the 7-per-row wrap
        // this allows 21 commands: slots 10-16, 19-25 and 28-34.
        for (int position = 0; position < commands.size() && slot < 35; position++) {
            // Effectively-final copy of the position for the handlers below.
            int target = position;
            String command = commands.get(position);
            set(slot, new ItemBuilder(Material.COMMAND_BLOCK)
                    .rawName(lang.name(viewer, "gui.crate-commands.entry", "%index%", String.valueOf(position + 1)))
                    .rawLore(lang.lore(viewer, "gui.crate-commands.entry", "%command%", command)).hideAttributes().build(), e -> {
                        // A right-click deletes the entry immediately. Any other click opens a
                        // text prompt pre-filled with the current command.
                        if (e.isRightClick()) {
                            commands.remove(target);
                            save(commands);
                            return;
                        }
                        askText("gui.crate-commands.edit-title", "gui.crate-commands.edit-label", command, 200, value -> {
                            // Submitting a blank answer removes the entry. Any other answer
                            // replaces it after cleaning.
                            if (value.isBlank()) {
                                commands.remove(target);
                            } else {
                                commands.set(target, clean(value));
                            }
                            save(commands);
                        });
                    });
            slot++;
            if (++inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }
        set(40, Icons.of(lang, viewer, Material.WRITABLE_BOOK, true, "gui.crate-commands.add"), e ->
                askText("gui.crate-commands.add-title", "gui.crate-commands.add-label", "", 200, value -> {
                    // A blank answer adds nothing and saves nothing.
                    if (!value.isBlank()) {
                        commands.add(clean(value));
                        save(commands);
                    }
                }));
        set(36, Icons.back(lang, viewer), e ->
                later(() -> CrateRewardMenu.open(core, viewer, crateId, index, returnPage)));
        set(44, Icons.close(lang, viewer), e -> viewer.closeInventory());
    }

    /**
     * Trims the text and drops one leading slash, so "  /say hi " is stored as "say hi".
     */
    private static String clean(String command) {
        String value = command.trim();
        return value.startsWith("/") ? value.substring(1) : value;
    }

    /**
     * Writes the whole list back and reloads crates so the change takes effect. It then reports
     * the new count and refreshes the menu.
     */
    private void save(List<String> commands) {
        core.crates().writer().setRewardCommands(crateId, index, commands);
        core.crates().reload();
        message("editor.commands-saved", "%count%", String.valueOf(commands.size()));
        click();
        refresh();
    }
}
