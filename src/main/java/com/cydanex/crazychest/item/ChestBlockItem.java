package com.cydanex.crazychest.item;

import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Keys;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The item that places a chest. It carries the chest's type id and instance id
 * so the individual chest can be recognised again.
 */
public final class ChestBlockItem {

    private ChestBlockItem() {
    }

    /** Build the item that places and identifies one chest. */
    public static ItemStack create(Lang lang, CommandSender viewer, ChestType type, UUID instanceId, int level) {
        ChestType.DisplaySpec display = type.getDisplay();
        String modeKey = "item.chest.mode." + type.getStorageMode().name().toLowerCase(Locale.ROOT);

        // A configured display gives the item its look; otherwise it falls back to the type's
        // block material.
        ItemStack base = display.enabled() ? display.toItemStack() : new ItemStack(type.getBlockMaterial());

        return new ItemBuilder(base)
                .rawName(lang.get(viewer, type.getMaxLevel() > 0 ? "item.chest.name" : "item.chest.name-nolevels",
                        "%type%", type.getDisplayName(), "%level%", String.valueOf(level)))
                .rawLore(lang.list(viewer, type.getMaxLevel() > 0 ? "item.chest.lore" : "item.chest.lore-nolevels",
                        "%type%", type.getDisplayName(),
                        "%level%", String.valueOf(level),
                        "%max_level%", String.valueOf(type.getMaxLevel()),
                        "%mode%", lang.get(viewer, modeKey),
                        "%id%", instanceId.toString().substring(0, 8)))
                .hideAttributes()
                .pdc(Keys.CHEST_INSTANCE_ID, PersistentDataType.STRING, instanceId.toString())
                .pdc(Keys.CHEST_TYPE_ID, PersistentDataType.STRING, type.getId())
                .build();
    }

    /** Read which individual chest an item places, absent for ordinary items. */
    public static Optional<UUID> instanceId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        String raw = meta.getPersistentDataContainer().get(Keys.CHEST_INSTANCE_ID, PersistentDataType.STRING);
        if (raw == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** Read the type id stamped on a chest item. */
    public static Optional<String> typeId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer()
                .get(Keys.CHEST_TYPE_ID, PersistentDataType.STRING));
    }

    public static boolean is(ItemStack item) {
        return instanceId(item).isPresent();
    }
}
