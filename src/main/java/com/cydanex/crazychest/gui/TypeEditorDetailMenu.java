/*
 * Edits one chest type's configuration in a six-row inventory. Each icon shows a current value
 * read from the ChestType; clicking it prompts for text, a number or a choice, or toggles a flag,
 * and writes the result by config path through chestTypes().setValue. Numeric fields and boolean
 * flags come from the NUMBERS and FLAGS tables keyed by slot. Adding one therefore needs a table
 * entry plus a matching case in current or readFlag. The model icon takes its item from the
 * cursor, and the levels, prices and back buttons pass returnPage along.
 */
package com.cydanex.crazychest.gui;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.util.CustomItems;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.ItemSpec;
import com.cydanex.crazychest.util.Numbers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Editor of one type: buttons driven by tables. */
public final class TypeEditorDetailMenu extends Menu {

    /**
     * One numeric setting: its config path, its icon, the suffix of its gui.editor.field language
     * keys, the min, max and step handed to the number prompt, and whether the value is saved as a
     * whole number.
     */
    private record Field(String path, Material icon, String labelKey,
                         double min, double max, double step, boolean integer) {}

    /**
     * Maps slot to field; the linked map keeps table order when the icons are placed.
     */
    private static final Map<Integer, Field> NUMBERS = new LinkedHashMap<>();
    static {
        NUMBERS.put(11, new Field("max-placed-per-player", Material.BEACON, "limit", 1, 64, 1, true));
        NUMBERS.put(12, new Field("rows", Material.BARREL, "rows", 1, 6, 1, true));
        NUMBERS.put(13, new Field("container-pages", Material.ENDER_CHEST, "container-pages", 1, 27, 1, true));
        NUMBERS.put(21, new Field("sell.offline-multiplier", Material.SKELETON_SKULL, "offline-multiplier", 0, 5, 0.05, false));
        NUMBERS.put(22, new Field("sell.collect-radius-chunks", Material.SPYGLASS, "collect-radius", 0, 4, 1, true));
    }

    /**
     * Maps slot to a boolean config path; the last path segment also names the flag's language
     * key.
     */
    private static final Map<Integer, String> FLAGS = new LinkedHashMap<>();
    static {
        FLAGS.put(29, "sell.auto-sell");
        FLAGS.put(30, "sell.void-unsellable");
        FLAGS.put(31, "sell.chunk-collector");
        FLAGS.put(32, "sell.instant-sell");
        FLAGS.put(33, "sell.sell-offline");
        FLAGS.put(34, "display.enabled");
    }

    private final String typeId;
    private final int returnPage;

    private TypeEditorDetailMenu(CrazyChestCore core, Player viewer, String typeId, int returnPage) {
        super(core, viewer);
        this.typeId = typeId;
        this.returnPage = returnPage;
    }

    public static void open(CrazyChestCore core, Player viewer, String typeId, int returnPage) {
        new TypeEditorDetailMenu(core, viewer, typeId, returnPage).open();
    }

    @Override
    protected String title() {
        return text("gui.editor.detail-title", "%type%", typeId);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        ChestType type = core.chestTypes().getTypeOrDefault(typeId);
        // When no type comes back, no icons are placed.
        if (type == null) return;
        border(Icons.FILLER_MAGENTA);
        fill(Icons.FILLER_DARK);

        set(10, Icons.of(lang, viewer, Material.NAME_TAG, "gui.editor.field.display-name",
                        "%value%", type.getDisplayName()),
                event -> askText("gui.editor.field.display-name.name",
                        "gui.editor.field.display-name.name", type.getDisplayName(), 64,
                        value -> save("display-name", value)));

        // Whole-number fields are rounded and saved as Integer, so 3.6 becomes 4; the others go
        // through round and are saved as Double. The sell interval below is saved differently, as
        // whole seconds with an "s" suffix, so 90.4 becomes "90s".
        NUMBERS.forEach((slot, field) -> set(slot, Icons.of(lang, viewer, field.icon(),
                        "gui.editor.field." + field.labelKey(), "%value%", read(type, field)),
                event -> askNumber("gui.editor.field." + field.labelKey() + ".name",
                        "gui.editor.field." + field.labelKey() + ".name",
                        field.min(), field.max(), field.step(), current(type, field),
                        value -> save(field.path(), field.integer()
                                ? (Object) Integer.valueOf((int) Math.round(value))
                                : Double.valueOf(round(value))))));

        set(23, Icons.of(lang, viewer, Material.GOLD_INGOT, "gui.editor.field.sell-interval",
                        "%value%", Numbers.duration(type.getSell().intervalSeconds())),
                event -> askNumber("gui.editor.field.sell-interval.name",
                        "gui.editor.field.sell-interval.name", 1, 3600, 1,
                        type.getSell().intervalSeconds(),
                        value -> save("sell.interval", Math.round(value) + "s")));

        set(24, Icons.of(lang, viewer, Material.SUNFLOWER, "gui.editor.field.payout",
                        "%value%", type.getSell().payout()),
                event -> askChoice("gui.editor.field.payout.name",
                        "gui.editor.field.payout.name",
                        core.sell().currencies().availableTypes(), type.getSell().payout(),
                        value -> save("sell.payout", value)));

        set(25, Icons.of(lang, viewer, Material.PAPER, "gui.editor.field.permission",
                        "%value%", type.getPermission().isBlank() ? "-" : type.getPermission()),
                event -> askText("gui.editor.field.permission.name",
                        "gui.editor.field.permission.name", type.getPermission(), 96,
                        value -> save("permission", value)));

        FLAGS.forEach((slot, path) -> {
            // The state is read when the menu is built, and the click saves its inverse, so each
            // click flips the stored value relative to what the icon showed.
            boolean on = readFlag(path, type);
            set(slot, Icons.toggle(lang, viewer, on, "gui.editor.flag." + flagKey(path), "%path%", path),
                    event -> save(path, !on));
        });

        set(37, Icons.of(lang, viewer, Material.EXPERIENCE_BOTTLE, "gui.editor.levels",
                        "%count%", String.valueOf(type.getMaxLevel())),
                event -> later(() -> TypeLevelsMenu.open(core, viewer, typeId, returnPage)));
        set(39, Icons.of(lang, viewer, Material.EMERALD, "gui.editor.prices",
                        "%materials%", String.valueOf(type.getMaterialPrices().size()),
                        "%custom%", String.valueOf(type.getCustomItemPrices().size())),
                event -> later(() -> TypePricesMenu.open(core, viewer, typeId, returnPage)));
        set(41, modelIcon(type), event -> setModelFromCursor(event.getCursor()));

        set(45, Icons.back(lang, viewer), event -> later(() ->
                TypeEditorMenu.open(core, viewer, returnPage)));
        set(49, Icons.close(lang, viewer), event -> viewer.closeInventory());
    }

    /**
     * The preview is the type's configured display item with a new name and a lore that describes
     * it and says whether the display is enabled.
     */
    private ItemStack modelIcon(ChestType type) {
        ItemStack preview = type.getDisplay().toItemStack();
        return new ItemBuilder(preview)
                .rawName(lang.name(viewer, "gui.editor.model"))
                .rawLore(lang.lore(viewer, "gui.editor.model",
                        "%item%", ItemSpec.describe(preview),
                        "%state%", text(type.getDisplay().enabled()
                                ? "gui.common.enabled" : "gui.common.disabled")))
                .hideAttributes().build();
    }

    /**
     * Captures the model from the item on the cursor: its custom item id when it has one,
     * otherwise the material plus any item model or custom model data.
     */
    private void setModelFromCursor(ItemStack cursor) {
        // An empty or air cursor changes nothing and only reports that an item is needed.
        if (cursor == null || cursor.getType().isAir()) {
            message("editor.need-cursor");
            error();
            return;
        }
        String customId = CustomItems.idOf(cursor);
        // The item model and custom model data saved for an earlier model are cleared first.
        core.chestTypes().setValue(typeId, "display.item-model", null);
        core.chestTypes().setValue(typeId, "display.custom-model-data", null);
        // A custom item id takes precedence and clears the material. Otherwise the material name
        // is stored and the custom item id is cleared, so only one of the two is ever set.
        if (customId != null) {
            core.chestTypes().setValue(typeId, "display.custom-item", customId);
            core.chestTypes().setValue(typeId, "display.material", null);
        } else {
            core.chestTypes().setValue(typeId, "display.custom-item", null);
            core.chestTypes().setValue(typeId, "display.material", cursor.getType().name());
            // An item model wins over custom model data; when the item has both, only the item
            // model is saved.
            if (cursor.hasItemMeta() && cursor.getItemMeta().hasItemModel()) {
                core.chestTypes().setValue(typeId, "display.item-model",
                        cursor.getItemMeta().getItemModel().toString());
            } else if (cursor.hasItemMeta() && cursor.getItemMeta().hasCustomModelData()) {
                core.chestTypes().setValue(typeId, "display.custom-model-data",
                        cursor.getItemMeta().getCustomModelData());
            }
        }
        // Capturing a model also switches the display on, whatever its previous state.
        core.chestTypes().setValue(typeId, "display.enabled", true);
        message("editor.item-set", "%path%", text("gui.editor.model.name"),
                "%item%", ItemSpec.describe(cursor));
        click();
        refresh();
    }

    private String read(ChestType type, Field field) {
        double value = current(type, field);
        // Whole-number fields are shown as integers after truncating to long; the others are shown
        // as decimals.
        return field.integer() ? lang.integer(viewer, (long) value) : lang.number(viewer, value);
    }

    private double current(ChestType type, Field field) {
        // Paths without a case here read as 0, so a new NUMBERS entry also needs a case.
        return switch (field.path()) {
            case "max-placed-per-player" -> type.getMaxPlacedPerPlayer();
            case "rows" -> type.getRows();
            case "container-pages" -> type.getContainerPages();
            case "sell.offline-multiplier" -> type.getSell().offlineMultiplier();
            case "sell.collect-radius-chunks" -> type.getSell().collectRadiusChunks();
            default -> 0;
        };
    }

    private static String flagKey(String path) {
        int dot = path.lastIndexOf('.');
        // Example: "sell.auto-sell" gives "auto-sell", "display.enabled" gives "enabled", and a
        // path without a dot is returned whole.
        return dot < 0 ? path : path.substring(dot + 1);
    }

    private boolean readFlag(String path, ChestType type) {
        return switch (path) {
            case "sell.auto-sell" -> type.getSell().autoSell();
            case "sell.void-unsellable" -> type.getSell().voidUnsellable();
            case "sell.chunk-collector" -> type.getSell().chunkCollector();
            case "sell.instant-sell" -> type.getSell().instantSell();
            case "sell.sell-offline" -> type.getSell().sellOffline();
            case "display.enabled" -> type.getDisplay().enabled();
            // Unlisted paths read as false, so a new FLAGS entry also needs a case here.
            default -> false;
        };
    }

    private static double round(double value) {
        // Rounds to two decimals: 1.234 becomes 123.4, rounds to 123, and ends as 1.23. With the
        // offline multiplier's 0.05 step, this drops floating-point tails such as
        // 0.15000000000000002.
        return Math.round(value * 100D) / 100D;
    }

    private void save(String path, Object value) {
        // Writes by config path. The message shows the path and value as given, for example
        // "sell.interval" and "90s".
        core.chestTypes().setValue(typeId, path, value);
        message("editor.value-set", "%path%", path, "%value%", String.valueOf(value));
        click();
        refresh();
    }
}
