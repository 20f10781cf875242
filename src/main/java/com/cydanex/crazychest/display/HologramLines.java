/*
 * Turns a chest instance into hologram text: a title line, then lines chosen by the type's storage
 * mode, then a booster line when one is active. Each line is a shared language message with its
 * placeholders filled, and add drops null or empty results, so a message set empty switches that
 * line off. An instance whose type cannot be found yields an empty list, which providers treat as
 * nothing to show. secondsToNextSell feeds the sell timer here and is also public.
 */
package com.cydanex.crazychest.display;

import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestManager;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.sell.SellEngine;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text of the hologram over a chest — the same for all the providers.
 * Empty messages are left out.
 */
public final class HologramLines {

    private final Lang lang;
    private final ChestManager chests;
    private final SellEngine sell;

    public HologramLines(Lang lang, ChestManager chests, SellEngine sell) {
        this.lang = lang;
        this.chests = chests;
        this.sell = sell;
    }

    public List<String> build(ChestInstance inst) {
        ChestType type = chests.typeOf(inst);
        if (type == null) return List.of();

        String owner = chests.players().nameOf(inst.getOwnerId());
        // The capacity of 5 is only a sizing hint; the list grows if more lines are added.
        List<String> lines = new ArrayList<>(5);

        // A type with a maximum level above 0 uses the levelled title; a maximum of 0 picks the
        // title without level placeholders.
        add(lines, lang.shared(type.getMaxLevel() > 0 ? "hologram.title" : "hologram.title-nolevels",
                "%type%", type.getDisplayName(), "%owner%", owner,
                "%level%", String.valueOf(inst.getLevel()),
                "%max_level%", String.valueOf(type.getMaxLevel())));

        // Lines that depend on the storage mode.
        switch (type.getStorageMode()) {
            case SELL -> {
                // The fill array holds used slots at index 0 and total slots at index 1, as the
                // placeholders below show.
                int[] fill = chests.fillState(inst);
                add(lines, lang.shared("hologram.sell-earnings",
                        "%earnings%", sell.formatEarnings(type, inst.getTotalEarnings()),
                        "%earnings_short%", Numbers.compact(inst.getTotalEarnings())));

                if (autoSells(inst, type)) {
                    // Shows at least one second: with interval 60 and 75 seconds elapsed,
                    // secondsToNextSell gives 0, but the timer shows 1.
                    long remaining = Math.max(1, secondsToNextSell(inst, type));
                    add(lines, lang.shared("hologram.sell-timer",
                            "%time%", Numbers.duration(remaining),
                            "%seconds%", String.valueOf(remaining)));
                } else {
                    add(lines, lang.shared("hologram.sell-manual"));
                }

                // Integer percentage, guarded against a zero total: 7 used of 27 gives 700 / 27 =
                // 25.
                add(lines, lang.shared("hologram.sell-fill",
                        "%used%", String.valueOf(fill[0]),
                        "%total%", String.valueOf(fill[1]),
                        "%percent%", String.valueOf(fill[1] == 0 ? 0 : fill[0] * 100 / fill[1])));
            }
            case INVENTORY -> {
                int[] fill = chests.fillState(inst);
                add(lines, lang.shared("hologram.storage",
                        "%used%", String.valueOf(fill[0]),
                        "%total%", String.valueOf(fill[1]),
                        "%items%", Numbers.compact(chests.countItems(inst))));
            }
            case UNIT -> {
                // An unconfigured unit slot shows the shared none text instead of a material name.
                CounterPage slot = inst.unitSlot();
                add(lines, lang.shared("hologram.unit",
                        "%material%", slot.isConfigured() ? Numbers.prettify(slot.getMaterial().name()) : lang.shared("gui.common.none"),
                        "%items%", Numbers.compact(slot.getStoredWhole())));
            }
            case HOPPER -> {
                // The target shows as x y z separated by spaces, or the none text when no link is
                // set.
                int[] fill = chests.fillState(inst);
                // Shows the coordinates of the linked target, if any.
                add(lines, lang.shared("hologram.hopper",
                        "%used%", String.valueOf(fill[0]),
                        "%total%", String.valueOf(fill[1]),
                        "%target%", inst.hasLink()
                                ? inst.getLinkX() + " " + inst.getLinkY() + " " + inst.getLinkZ()
                                : lang.shared("gui.common.none")));
            }
            // Ender chests show only their owner, with no fill or item count.
            case ENDERCHEST -> add(lines, lang.shared("hologram.enderchest", "%owner%", owner));
            default -> {
                // No extra lines for other modes.
            }
        }

        // The booster line is added after the mode lines, whatever the storage mode.
        if (inst.hasActiveBooster()) {
            add(lines, lang.shared("hologram.booster",
                    "%multiplier%", Numbers.plain(inst.getBoosterMultiplier()),
                    "%time%", Numbers.duration(inst.getBoosterRemainingSeconds())));
        }

        return lines;
    }

    /** Adds a line unless the message comes empty — for switching off a piece of text. */
    private void add(List<String> lines, String line) {
        // Null or empty messages are skipped, so configuring a message as empty hides that line.
        if (line != null && !line.isEmpty()) lines.add(line);
    }

    /**
     * Whether this chest sells on its own: auto-sell is on for the chest, the
     * type allows it and the license covers it.
     */
    private boolean autoSells(ChestInstance inst, ChestType type) {
        // All three must be true; otherwise the manual-sell line is shown in place of the timer.
        return inst.isAutoSellAll() && type.getSell().autoSell() && Licensing.limits().autoSell();
    }

    /** Seconds until the chest's next sale at its level's interval, never negative. */
    public long secondsToNextSell(ChestInstance inst, ChestType type) {
        // The interval depends on the instance's current level, so upgrading can change the
        // countdown.
        long interval = type.getSellIntervalSeconds(inst.getLevel());
        // Whole seconds, truncated: a sale 90.9 seconds ago counts as 90.
        long elapsed = (System.currentTimeMillis() - inst.getLastSellMillis()) / 1000L;
        // Never negative: an interval of 60 with 45 elapsed gives 15, and an overdue sale gives 0.
        return Math.max(0, interval - elapsed);
    }

}
