package com.cydanex.crazychest.item;

import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.util.ItemBuilder;
import com.cydanex.crazychest.util.Keys;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A booster item. Its multiplier and duration are stamped on the item itself,
 * so boosters of different strengths can all coexist.
 */
public final class BoosterItem {

    /** What a booster item carries. */
    public record BoosterData(double multiplier, int durationSeconds) {
    }

    private BoosterItem() {
    }

    /** Build a booster item granting the given multiplier for the given time. */
    public static ItemStack create(Lang lang, CommandSender viewer, double multiplier, int durationSeconds, int amount) {
        String mult = lang.number(viewer, multiplier);
        String time = lang.duration(viewer, durationSeconds);
        return new ItemBuilder(Material.NETHER_STAR, amount)
                .rawName(lang.get(viewer, "item.booster.name", "%multiplier%", mult, "%time%", time))
                .rawLore(lang.list(viewer, "item.booster.lore",
                        "%multiplier%", mult, "%time%", time, "%minutes%", String.valueOf(durationSeconds / 60)))
                .glow(true)
                .hideAttributes()
                .pdc(Keys.BOOSTER_MULTIPLIER, PersistentDataType.DOUBLE, multiplier)
                .pdc(Keys.BOOSTER_DURATION_SECONDS, PersistentDataType.INTEGER, durationSeconds)
                .build();
    }

    /** Read a booster's strength and duration, absent for any other item. */
    public static Optional<BoosterData> read(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        Double multiplier = container.get(Keys.BOOSTER_MULTIPLIER, PersistentDataType.DOUBLE);
        Integer duration = container.get(Keys.BOOSTER_DURATION_SECONDS, PersistentDataType.INTEGER);
        if (multiplier == null || duration == null) {
            return Optional.empty();
        }
        return Optional.of(new BoosterData(multiplier, duration));
    }

    public static boolean is(ItemStack item) {
        return read(item).isPresent();
    }
}
