package com.cydanex.crazychest.util;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's NamespacedKeys, kept together for all the classes that use PDC.
 */
public final class Keys {

    /**
     * Marks an item as being a crate key: value = key id.
     */
    public static NamespacedKey CRATE_KEY_ID;

    /**
     * Id of a chest placed in the world (separates chests of the same type).
     */
    public static NamespacedKey CHEST_INSTANCE_ID;

    /**
     * Id of the chest type an ItemStack represents.
     */
    public static NamespacedKey CHEST_TYPE_ID;

    /**
     * Amount of slots a page upgrade item adds to a chest.
     */
    public static NamespacedKey PAGE_UPGRADE_AMOUNT;

    /**
     * Multiplier of a booster item.
     */
    public static NamespacedKey BOOSTER_MULTIPLIER;

    /**
     * Duration of the booster in seconds.
     */
    public static NamespacedKey BOOSTER_DURATION_SECONDS;

    /**
     * Marks GUI items with the action they trigger.
     */
    public static NamespacedKey GUI_ACTION;

    private Keys() {
    }

    /**
     * Every key is null until this runs, so it must precede any PDC access. The key becomes part
     * of data stored on items and blocks; renaming one leaves existing data unreadable.
     */
    public static void init(Plugin plugin) {
        // The namespace comes from the plugin's name, so these strings stay stable only while that
        // name does.
        CRATE_KEY_ID = new NamespacedKey(plugin, "crate_key_id");
        CHEST_INSTANCE_ID = new NamespacedKey(plugin, "chest_instance_id");
        CHEST_TYPE_ID = new NamespacedKey(plugin, "chest_type_id");
        PAGE_UPGRADE_AMOUNT = new NamespacedKey(plugin, "page_upgrade_amount");
        BOOSTER_MULTIPLIER = new NamespacedKey(plugin, "booster_multiplier");
        BOOSTER_DURATION_SECONDS = new NamespacedKey(plugin, "booster_duration_seconds");
        GUI_ACTION = new NamespacedKey(plugin, "gui_action");
    }
}
