package com.cydanex.crazychest.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Resolves descriptors of items (vanilla material or custom id, with metas: name,
 * lore, custom-model-data, item-model, glow, unbreakable, hide-attributes and
 * enchantments) to ItemStack.
 */
public final class ItemSpec {

    private ItemSpec() {
    }

    /**
     * An item value can be an ItemStack, a section, a map or a bare id. Converts it
     * (or falls back) in a single place.
     */
    public static ItemStack readValue(Object raw, Material fallback, Logger log) {
        // The result is a copy, so changing it never alters the configured stack.
        if (raw instanceof ItemStack is) return is.clone();
        if (raw instanceof ConfigurationSection section) return read(section, fallback, log);
        // The map is wrapped under the path "item", so warnings about it name that path.
        if (raw instanceof Map<?, ?> map) return read(asSection(map, "item"), fallback, log);
        // A bare string is resolved only through CustomItems. If that fails, it is logged and the
        // fallback is used.
        if (raw instanceof String id) {
            var custom = CustomItems.resolve(id);
            if (custom != null) return custom;
            log.warning("Item not recognised: " + id);
        }
        // Other value types, and a null raw, fall back without a warning. A null fallback yields
        // null.
        return fallback == null ? null : new ItemStack(fallback);
    }

    /**
     * Builds the ItemStack that the section describes. fallback is the vanilla
     * material used if the section doesn't declare one of its own.
     */
    public static ItemStack read(ConfigurationSection section, Material fallback, Logger log) {
        if (section == null) return fallback == null ? null : new ItemStack(fallback);
        // Fast path: a serialized ItemStack comes back whole.
        if (section.contains("==")) {
            var exact = ConfigurationSerialization.deserializeObject(section.getValues(false));
            if (exact instanceof ItemStack is) return is;
        }
        ItemStack item = base(section, fallback, log);
        if (item == null) return null;
        // The amount is clamped to [1, max stack size], defaulting to the current amount. For
        // example, 100 on a 64-stack item gives 64, and 0 gives 1.
        item.setAmount(Math.max(1, Math.min(section.getInt("amount", item.getAmount()), item.getMaxStackSize())));

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        if (section.isString("name")) meta.setDisplayName(ColorUtil.color(section.getString("name")));
        if (section.isList("lore")) meta.setLore(ColorUtil.color(section.getStringList("lore")));
        if (section.contains("custom-model-data")) {
            // 0 means "no custom model data" and leaves the meta untouched.
            int cmd = section.getInt("custom-model-data", 0);
            if (cmd != 0) meta.setCustomModelData(cmd);
        }
        String itemModel = section.getString("item-model");
        if (itemModel != null && !itemModel.isBlank()) {
            // The id is trimmed and lowercased before parsing. For example, " Pack:Ruby " becomes
            // "pack:ruby", and a bare "ruby" gets the minecraft namespace.
            var modelKey = NamespacedKey.fromString(itemModel.trim().toLowerCase(Locale.ROOT));
            if (modelKey != null) {
                meta.setItemModel(modelKey);
            } else {
                log.warning("Invalid item-model in " + section.getCurrentPath() + ": " + itemModel);
            }
        }
        // This gives the enchanted shine without needing an enchantment.
        if (section.getBoolean("glow", false)) meta.setEnchantmentGlintOverride(Boolean.TRUE);
        if (section.getBoolean("unbreakable", false)) meta.setUnbreakable(true);
        // By default hide the attributes, the "Unbreakable" line and the additional tooltip.
        if (section.getBoolean("hide-attributes", true)) {
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        }
        // The meta must be stored before enchanting, because applyEnchantments reads it again from
        // the item.
        item.setItemMeta(meta);
        applyEnchantments(item, section.getStringList("enchantments"), log);
        return item;
    }

    /**
     * Priority: custom-item > head > material > fallback.
     */
    private static ItemStack base(ConfigurationSection section, Material fallback, Logger log) {
        String customId = section.getString("custom-item");
        if (customId != null && !customId.isBlank()) {
            var custom = CustomItems.resolve(customId);
            if (custom != null) return custom;
            log.warning("custom-item '" + customId + "' not available in " + section.getCurrentPath()
                    + ": using the fallback material.");
        }
        String head = section.getString("head");
        // A head wins over material, and its result is returned as is, without the fallback.
        if (head != null && !head.isBlank()) return CustomItems.head(head);

        String name = section.getString("material");
        // A section with no material key uses the fallback silently; only an unknown name is
        // logged.
        if (name == null) return fallback == null ? null : new ItemStack(fallback);
        Material material = Material.matchMaterial(name);
        if (material == null) {
            log.warning("Unknown material in " + section.getCurrentPath() + ": " + name
                    + " (using " + fallback + ").");
            material = fallback;
        }
        return material == null ? null : new ItemStack(material);
    }

    /**
     * Entries "name:level" applied after the meta.
     */
    private static void applyEnchantments(ItemStack item, List<String> entries, Logger log) {
        if (entries.isEmpty()) return;
        ItemMeta meta = item.getItemMeta(); // now has the displayName/lore already applied
        for (String entry : entries) {
            // The format is "name:level"; for example, "sharpness:5" gives level 5. A missing or
            // unparsable level stays 1.
            String[] split = entry.split(":");
            Enchantment ench = lookup(split[0]);
            if (ench == null) {
                log.warning("Unknown enchantment: " + split[0]);
                continue;
            }
            int level = 1;
            if (split.length > 1) {
                try {
                    level = Integer.parseInt(split[1].trim());
                } catch (NumberFormatException e) {
                    log.warning("Invalid enchantment level: " + entry);
                }
            }
            // Passing true allows levels beyond the vanilla maximum.
            meta.addEnchant(ench, level, true);
        }
        item.setItemMeta(meta);
    }

    /**
     * Looks the enchantment up by its minecraft key, else by the key part of any
     * registered enchantment, ignoring case.
     */
    private static Enchantment lookup(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        // A name that is no valid key (a space, say) finds nothing and is reported as unknown.
        NamespacedKey id = key.isEmpty() ? null : NamespacedKey.fromString(key);
        Enchantment byKey = id == null ? null : Registry.ENCHANTMENT.get(id);
        if (byKey != null) return byKey;
        // The fallback scan matches non-minecraft namespaces by the key part alone. The first
        // match in registry order wins.
        for (Enchantment enchantment : Registry.ENCHANTMENT) {
            if (enchantment.getKey().getKey().equalsIgnoreCase(key)) return enchantment;
        }
        return null;
    }

    /**
     * Wraps a map as a section of a standalone configuration, so the same code can
     * read it like a YAML section.
     */
    public static ConfigurationSection asSection(Map<?, ?> map, String name) {
        // Each call builds a new configuration, so sections from different maps never share state.
        return new MemoryConfiguration().createSection(name, map);
    }

    /**
     * Short name of an item for menus: displayName if it has one, else the custom
     * id, else the prettified vanilla material.
     */
    public static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "-";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        String customId = CustomItems.idOf(item);
        if (customId != null) return customId;
        // This is reached only for items with no display name and no custom id.
        return Numbers.prettify(item.getType().name());
    }
}
