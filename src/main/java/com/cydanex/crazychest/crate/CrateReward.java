/*
 * Holds one crate reward read from a config section: weight, rare and broadcast flags, an optional
 * permission, payouts, console commands, item rewards, and a display item and name. fromConfig
 * reads payouts and items first, then chooses the display item, and a display with nothing else to
 * give becomes the reward item itself. getItems and getDisplay return clones, while rawItems
 * exposes the stored list.
 */
package com.cydanex.crazychest.crate;

import com.cydanex.crazychest.util.ColorUtil;
import com.cydanex.crazychest.util.ItemSpec;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CrateReward {

    private final String id;
    private final int weight;
    private final boolean rare;
    private final boolean broadcast;
    private final String permission;
    private final Map<String, Double> payouts;
    private final List<String> commands;
    private final List<ItemStack> items;
    private final ItemStack display;
    private final String displayName;

    private CrateReward(String id, int weight, boolean rare, boolean broadcast, String permission,
                        Map<String, Double> payouts, List<String> commands, List<ItemStack> items,
                        ItemStack display, String displayName) {
        this.id = id;
        this.weight = weight;
        this.rare = rare;
        this.broadcast = broadcast;
        this.permission = permission;
        this.payouts = payouts;
        this.commands = commands;
        this.items = items;
        this.display = display;
        this.displayName = displayName;
    }

    public static CrateReward fromConfig(String id, ConfigurationSection section, java.util.logging.Logger logger) {
        // Reads "weight", falls back to "chance", then to 1. The result is clamped to at least 1,
        // so 0 or -5 become 1.
        int weight = Math.max(1, section.getInt("weight", section.getInt("chance", 1)));
        boolean rare = section.getBoolean("rare", false);
        // When not set, broadcast follows the rare flag.
        boolean broadcast = section.getBoolean("broadcast", rare);
        String permission = section.getString("permission", "");
        List<String> commands = new ArrayList<>(section.getStringList("commands"));
        Map<String, Double> payouts = readPayouts(section);
        List<ItemStack> items = readItems(section, logger);

        ItemStack display;
        Object rawDisplay = section.get("display");
        // A display given with no items, commands or payouts is also given to the player, so the
        // reward is never left with nothing to hand out.
        if (rawDisplay != null) {
            display = ItemSpec.readValue(rawDisplay, Material.STONE, logger);
            if (items.isEmpty() && commands.isEmpty() && payouts.isEmpty())
                items.add(asRewardItem(display, section));
        } else if (!items.isEmpty()) {
            display = items.get(0).clone();
        } else {
            // With no display and no items, a payout reward shows gold and anything else shows
            // paper.
            display = new ItemStack(payouts.isEmpty() ? Material.PAPER : Material.GOLD_INGOT);
        }

        // An explicit name is colour-translated. Otherwise the display item's own name is used,
        // and failing that the prettified material name.
        String displayName = section.getString("name");
        if (displayName == null) {
            displayName = display.hasItemMeta() && display.getItemMeta().hasDisplayName()
                    ? display.getItemMeta().getDisplayName()
                    : Numbers.prettify(display.getType().name());
        } else {
            displayName = ColorUtil.color(displayName);
        }

        return new CrateReward(id, weight, rare, broadcast, permission, payouts, commands, items, display, displayName);
    }

    /**
     * Money comes from "money", or "amount" if unset. The shortcut keys are read next, then the
     * payouts section with lowercased keys, which overwrites a shortcut of the same name: xp: 10
     * with payouts.XP: 20 leaves xp at 20. Only positive values are kept.
     */
    private static Map<String, Double> readPayouts(ConfigurationSection section) {
        Map<String, Double> payouts = new LinkedHashMap<>();

        double money = section.getDouble("money", section.getDouble("amount", 0.0));
        if (money > 0.0) payouts.put("money", money);

        for (String shortcut : new String[] { "xp", "xp-levels", "tokens", "points" }) {
            double value = section.getDouble(shortcut, 0.0);
            if (value > 0.0) payouts.put(shortcut, value);
        }

        ConfigurationSection extended = section.getConfigurationSection("payouts");
        if (extended != null) {
            for (String key : extended.getKeys(false)) {
                double value = extended.getDouble(key, 0.0);
                if (value > 0.0) payouts.put(key.toLowerCase(Locale.ROOT), value);
            }
        }
        return payouts;
    }

    /**
     * Entries that fail to parse to an item, or parse to air, are dropped.
     */
    private static List<ItemStack> readItems(ConfigurationSection section, java.util.logging.Logger logger) {
        List<ItemStack> items = new ArrayList<>();
        List<?> raw = section.getList("items");
        if (raw == null) return items;
        for (Object entry : raw) {
            ItemStack item = ItemSpec.readValue(entry, null, logger);
            if (item != null && !item.getType().isAir()) items.add(item);
        }
        return items;
    }

    public String getId() {
        return id;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isRare() {
        return rare;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * A blank permission counts as none.
     */
    public boolean hasPermission() {
        return permission != null && !permission.isBlank();
    }

    public Map<String, Double> getPayouts() {
        return payouts;
    }

    public double getMoney() {
        return payouts.getOrDefault("money", 0.0);
    }

    public List<String> getCommands() {
        return commands;
    }

    /**
     * With keep-name set, the clone is returned unchanged. Otherwise a named item with no lore,
     * enchantments or custom model data loses its name, so a display label is not given to the
     * player, while decorated items keep theirs.
     */
    private static ItemStack asRewardItem(ItemStack display, ConfigurationSection section) {
        ItemStack given = display.clone();
        if (section.getBoolean("keep-name", false)) return given;

        ItemMeta meta = given.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            boolean craftedOnPurpose = meta.hasLore()
                    || !given.getEnchantments().isEmpty()
                    || meta.hasCustomModelData();
            if (craftedOnPurpose) return given;
            meta.setDisplayName(null);
            given.setItemMeta(meta);
        }
        return given;
    }

    /**
     * Returns clones, so callers can change amounts or meta without touching the stored items.
     */
    public List<ItemStack> getItems() {
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack item : items) copies.add(item.clone());
        return copies;
    }

    /**
     * Returns the stored list itself, so any change to it alters this reward.
     */
    public List<ItemStack> rawItems() {
        return items;
    }

    public ItemStack getDisplay() {
        return display.clone();
    }

    public String getDisplayName() {
        return displayName;
    }
}
