/*
 * Captures a chest's state as a record of plain strings, numbers and row lists, so a later save
 * can work from it instead of from the live chest. `of` reads the chest on the calling thread:
 * counter pages, containers, filters, the sell/keep/void rules, hopper filter columns and perks.
 * Materials become their enum names. Building a snapshot has one side effect: it clears the
 * chest's container dirty flag whenever it encodes the containers.
 */
package com.cydanex.crazychest.storage;

import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.chest.Disposition;
import com.cydanex.crazychest.chest.FilterSet;
import com.cydanex.crazychest.chest.HopperFilter;
import com.cydanex.crazychest.chest.PagesBack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;

public record ChestSnapshot(
        String id, String owner, String type, int level,
        String linkWorld, int linkX, int linkY, int linkZ,
        double totalEarnings, long totalSold,
        double boosterMultiplier, long boosterExpiry,
        boolean autoSellAll, boolean voidUnsellable, boolean collectChunk, boolean hologram,
        List<PageRow> pages, List<ContainerRow> containers,
        List<String> whitelist, List<String> blacklist,
        List<String> customWhitelist, List<String> customBlacklist,
        List<String> sellRules, List<String> keepRules, List<String> voidRules,
        List<String> hopperFilters, List<String> perks) {

    public record PageRow(int index, String material, boolean autoSell, double stored) {}

    public record ContainerRow(int index, String contents) {}

    /** Capture the current state of a chest, synchronously, for a later save. */
    public static ChestSnapshot of(ChestInstance chest) {
        List<PageRow> pages = new ArrayList<>();
        for (CounterPage page : chest.getCounters()) {
            // Pages that are neither configured nor holding any stored amount get no row, so only
            // pages with something to keep appear.
            if (!page.isConfigured() && page.getStored() <= 0) {
                continue;
            }
            // A page with no material keeps a null material name rather than being skipped.
            pages.add(new PageRow(page.getIndex(),
                    page.getMaterial() == null ? null : page.getMaterial().name(),
                    page.isAutoSell(), page.getStored()));
        }

        // An empty list here means the containers were not loaded or have not changed since the
        // last snapshot. It does not mean the chest has no containers.
        List<ContainerRow> containers = new ArrayList<>();
        if (chest.areContainersLoaded() && chest.areContainersDirty()) {
            List<Inventory> list = chest.getContainers();
            for (int i = 0; i < list.size(); i++) {
                // The row index is the container's position in the chest's list. Its contents may
                // be null when encoding fails.
                containers.add(new ContainerRow(i, encode(list.get(i))));
            }
            // Once the flag is cleared, this snapshot holds the only encoded copy of these
            // container changes. A second snapshot taken before the containers change again
            // carries no container rows.
            chest.clearContainersDirty();
        }

        FilterSet filters = chest.getFilters();
        List<String> wl = new ArrayList<>(filters.whitelist().size());
        for (Material m : filters.whitelist()) {
            wl.add(m.name());
        }
        List<String> bl = new ArrayList<>(filters.blacklist().size());
        for (Material m : filters.blacklist()) {
            bl.add(m.name());
        }

        List<String> sellRules = names(chest.getRules().of(Disposition.SELL));
        List<String> keepRules = names(chest.getRules().of(Disposition.KEEP));
        List<String> voidRules = names(chest.getRules().of(Disposition.VOID));

        List<String> hopperFilters = new ArrayList<>();
        List<HopperFilter> columns = chest.getHopperFilters();
        for (int i = 0; i < columns.size(); i++) {
            HopperFilter column = columns.get(i);
            // Only columns that are configured or have a target are kept. Each entry is prefixed
            // with its column index, so column 3 becomes "3|" followed by that column's serialized
            // form.
            if (column.isConfigured() || column.hasTarget()) {
                hopperFilters.add(i + "|" + column.serialize());
            }
        }

        List<String> perks = new ArrayList<>();
        for (String id : chest.getPerks()) {
            // Disabled perks are kept too, marked with "#off".
            perks.add(chest.getDisabledPerks().contains(id) ? id + "#off" : id);
        }

        return new ChestSnapshot(
                chest.getInstanceId().toString(),
                chest.getOwnerId() == null ? null : chest.getOwnerId().toString(),
                chest.getTypeId(), chest.getLevel(),
                chest.getLinkWorld(), chest.getLinkX(), chest.getLinkY(), chest.getLinkZ(),
                chest.getTotalEarnings(), chest.getTotalSold(),
                chest.getBoosterMultiplier(), chest.getBoosterExpiryMillis(),
                chest.isAutoSellAll(), chest.isVoidUnsellable(), chest.isCollectChunk(), chest.isHologram(),
                pages, containers,
                wl, bl, new ArrayList<>(filters.customWhitelist()), new ArrayList<>(filters.customBlacklist()),
                sellRules, keepRules, voidRules, hopperFilters, perks);
    }

    /**
     * Converts a material set to enum names in the set's own iteration order.
     */
    private static List<String> names(Set<Material> materials) {
        List<String> out = new ArrayList<>(materials.size());
        for (Material m : materials) {
            out.add(m.name());
        }
        return out;
    }

    /**
     * The contents pass through PagesBack.strip before encoding. An IOException gives null instead
     * of throwing, so one unencodable container does not stop the snapshot from being built.
     */
    private static String encode(Inventory inventory) {
        try {
            return ItemCodec.encode(PagesBack.strip(inventory.getContents()));
        } catch (IOException exception) {
            return null;
        }
    }
}
