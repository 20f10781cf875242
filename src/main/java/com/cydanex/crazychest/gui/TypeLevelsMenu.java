/*
 * Edits the upgrade levels of one chest type in two modes chosen by editing. With -1 it lists
 * every level as a bottle in a seven-wide grid; with a 0-based index it shows the four value
 * fields of that level. Both modes read levels from core.chestTypes().levels(typeId) as maps keyed
 * by the Entry keys. They write back through addLevel, removeLevel and setLevelValue, then
 * refresh. open and openLevel differ only in that index. returnPage is only carried along so the
 * back button can reopen TypeEditorDetailMenu with it.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The level list of one type, and the editor of a single level. Each level
 * sets its level-up cost and three further values (sell multiplier,
 * interval multiplier, bonus radius).
 */
public final class TypeLevelsMenu extends Menu {

    /**
     * Slot 10 is row 1, column 1 of a nine-wide inventory, the first cell inside the border.
     */
    private static final int GRID_START = 10;

    /**
     * key is both the level map key and the suffix of the translation keys. min, max and step
     * bound the askNumber prompt. integer decides whether the value is shown and stored as a whole
     * number.
     */
    private record Entry(String key, Material icon, double min, double max,
                         double step, boolean integer) {}

    /**
     * Fields appear in this order in slots 10 to 13. For example, the sell multiplier moves in
     * steps of 0.05 between 1 and 10.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("cost", Material.GOLD_INGOT, 0, 10_000_000, 500, true),
            new Entry("sell-multiplier", Material.EMERALD, 1, 10, 0.05, false),
            new Entry("interval-multiplier", Material.CLOCK, 0.1, 2, 0.05, false),
            new Entry("bonus-radius", Material.SPYGLASS, 0, 4, 1, true));

    private final String typeId;
    private final int returnPage;
    /**
     * -1 selects the list view. Otherwise this is a 0-based level index, shown to players as
     * editing + 1.
     */
    private final int editing;

    private TypeLevelsMenu(CrazyChestCore core, Player viewer, String typeId,
                           int returnPage, int editing) {
        super(core, viewer);
        this.typeId = typeId;
        this.returnPage = returnPage;
        this.editing = editing;
    }

    public static void open(CrazyChestCore core, Player viewer, String typeId, int returnPage) {
        new TypeLevelsMenu(core, viewer, typeId, returnPage, -1).open();
    }

    public static void openLevel(CrazyChestCore core, Player viewer, String typeId,
                                 int returnPage, int level) {
        new TypeLevelsMenu(core, viewer, typeId, returnPage, level).open();
    }

    @Override
    protected String title() {
        return editing < 0
                ? text("gui.levels.title", "%type%", typeId)
                : text("gui.levels.detail-title", "%level%", String.valueOf(editing + 1));
    }

    @Override
    protected int rows() {
        // Five rows give slots 0 to 44, which the fixed back (36), add (40) and close (44)
        // positions rely on.
        return 5;
    }

    @Override
    protected void build() {
        border(Icons.FILLER_PURPLE);
        fill(Icons.FILLER_DARK);

        List<Map<String, Object>> levels = core.chestTypes().levels(typeId);
        // Detail mode returns early, so the list's grid and add button are never placed on top of
        // the field editor.
        if (editing >= 0) {
            buildLevel(levels);
            return;
        }

        int slot = GRID_START;
        int inRow = 0;
        // slot < 35 caps the grid at three rows of seven (10-16, 19-25, 28-34), so only the first
        // 21 levels get an icon.
        for (int level = 0; level < levels.size() && slot < 35; level++) {
            // index is an effectively final copy of the loop variable so the click lambdas can
            // capture it.
            int index = level;
            Map<String, Object> data = levels.get(level);
            set(slot, Icons.of(lang, viewer, Material.EXPERIENCE_BOTTLE, "gui.levels.entry",
                    "%level%", String.valueOf(level + 1),
                    "%cost%", core.economy().formatIn(language(),
                            number(data.get("cost"), 0)),
                    "%sell%", lang.number(viewer, number(data.get("sell-multiplier"), 1)),
                    "%interval%", lang.number(viewer,
                            number(data.get("interval-multiplier"), 1)),
                    "%radius%", String.valueOf((int) number(data.get("bonus-radius"), 0))),
                    e -> {
                        // Only a shift-right-click deletes, and only after confirmation. Every
                        // other click opens that level's editor.
                        if (e.isShiftClick() && e.isRightClick()) {
                            askConfirm("gui.levels.delete-title",
                                    "gui.levels.delete-question", null, () -> {
                                        // index is the list position captured when the menu was
                                        // built, so it names the level as it stood then.
                                        core.chestTypes().removeLevel(typeId, index);
                                        message("editor.level-removed",
                                                "%level%", String.valueOf(index + 1));
                                    });
                            return;
                        }
                        later(() -> openLevel(core, viewer, typeId, returnPage, index));
                    });
            slot++;
            // After seven icons, two slots are skipped (this row's right border and the next row's
            // left border), e.g. 16, then 19.
            if (++inRow == 7) {
                slot += 2;
                inRow = 0;
            }
        }

        set(40, Icons.of(lang, viewer, Material.NETHER_STAR, true, "gui.levels.add"), e -> {
            core.chestTypes().addLevel(typeId);
            message("editor.level-added");
            click();
            refresh();
        });
        set(36, Icons.back(lang, viewer),
                e -> later(() -> TypeEditorDetailMenu.open(core, viewer, typeId, returnPage)));
        set(44, Icons.close(lang, viewer), e -> viewer.closeInventory());
    }

    private void buildLevel(List<Map<String, Object>> levels) {
        // If the index no longer exists, for example because the level was removed, only the
        // border, the filler and close are shown.
        if (editing >= levels.size()) {
            set(44, Icons.close(lang, viewer), e -> viewer.closeInventory());
            return;
        }
        Map<String, Object> data = levels.get(editing);

        int slot = GRID_START;
        // Each field takes the next slot from 10 onward. The prompt starts at the current value
        // and is bounded by the field's min, max and step.
        for (Entry field : ENTRIES) {
            // A missing or non-numeric value falls back to 0 for cost and bonus radius and to 1 for
            // every other field, as the level list and the chest type read them.
            double current = number(data.get(field.key()),
                    field.key().equals("cost") || field.key().equals("bonus-radius") ? 0 : 1);
            set(slot, Icons.of(lang, viewer, field.icon(), "gui.levels.field." + field.key(),
                    "%value%", field.integer() ? lang.integer(viewer, (long) current)
                            : lang.number(viewer, current)),
                    e -> askNumber("gui.levels.field." + field.key() + ".name",
                            "gui.levels.field." + field.key() + ".name",
                            field.min(), field.max(), field.step(), current, value -> {
                                // The (Object) cast keeps the int branch an Integer; without it
                                // the conditional would promote it to double. Decimal fields are
                                // rounded to two places, e.g. 1.234 becomes round(123.4) / 100 =
                                // 1.23.
                                core.chestTypes().setLevelValue(typeId, editing, field.key(),
                                        field.integer() ? (Object) (int) Math.round(value)
                                                : Math.round(value * 100d) / 100d);
                                // The message shows the value as entered, before the rounding
                                // applied to the stored value.
                                message("editor.value-set", "%path%", field.key(),
                                        "%value%", lang.number(viewer, value));
                                click();
                                refresh();
                            }));
            slot++;
        }

        set(36, Icons.back(lang, viewer),
                e -> later(() -> open(core, viewer, typeId, returnPage)));
        set(44, Icons.close(lang, viewer), e -> viewer.closeInventory());
    }

    /**
     * Any Number, whether Integer, Long or Double, is widened to double. null and every non-number
     * yield the fallback.
     */
    private static double number(Object value, double fallback) {
        return value instanceof Number n ? n.doubleValue() : fallback;
    }
}
