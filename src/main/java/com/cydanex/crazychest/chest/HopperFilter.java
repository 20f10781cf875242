package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.util.CustomItems;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * An item filter bound to one hopper.
 *
 * <p>A filter holds a single concrete item (one {@link Material}, plus the {@link CustomItems
 * custom id} when it is a custom item) and a mode:</p>
 * <ul>
 *   <li>{@link Mode#WHITELIST} — only matching items are claimed.</li>
 *   <li>{@link Mode#BLACKLIST} — everything except matching items is claimed.</li>
 * </ul>
 *
 * <p>It may also be bound to a {@linkplain #setTarget target} block.</p>
 */
public final class HopperFilter {

    /** Whether the filter claims matching items ({@link #WHITELIST}) or everything but them ({@link #BLACKLIST}). */
    public enum Mode { WHITELIST, BLACKLIST }

    /**
     * A null material means the filter is unconfigured; sameItem and claims then return false.
     */
    private Material material;
    /** Lowercased custom id, or {@code null} for a vanilla material filter. */
    private String customId;
    private Mode mode = Mode.WHITELIST;
    /** Whether the filter currently claims anything. */
    private boolean active = true;

    /** World name of the bound block, or {@code null} when the filter has no target. */
    private String targetWorld;
    private int targetX;
    private int targetY;
    private int targetZ;

    public Material getMaterial() {
        return material;
    }

    public String getCustomId() {
        return customId;
    }

    /** True once a filter item has been configured. */
    public boolean isConfigured() {
        return material != null;
    }

    /** Sets the filtered item from a representative stack: its material plus its custom-item id, if any. */
    public void setItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            clearItem();
            return;
        }
        this.material = item.getType();
        String id = CustomItems.idOf(item);
        this.customId = id == null ? null : id.toLowerCase(Locale.ROOT);
    }

    /** Removes the filtered item. */
    public void clearItem() {
        this.material = null;
        this.customId = null;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // A null mode falls back to WHITELIST, so mode is never null.
        this.mode = mode == null ? Mode.WHITELIST : mode;
    }

    /** Flips between whitelist and blacklist. */
    public void toggleMode() {
        this.mode = mode == Mode.WHITELIST ? Mode.BLACKLIST : Mode.WHITELIST;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void toggleActive() {
        this.active = !active;
    }

    // ---------------------------------------------------------------- target

    /** True when the filter is bound to a block. */
    public boolean hasTarget() {
        // A blank world name also counts as unbound.
        return targetWorld != null && !targetWorld.isBlank();
    }

    /** Binds (or re-points) the filter at {@code block}, or clears the target when {@code block} or its world is null. */
    public void setTarget(Location block) {
        if (block == null || block.getWorld() == null) {
            clearTarget();
            return;
        }
        this.targetWorld = block.getWorld().getName();
        this.targetX = block.getBlockX();
        this.targetY = block.getBlockY();
        this.targetZ = block.getBlockZ();
    }

    /** Unbinds the filter from its target block. */
    public void clearTarget() {
        this.targetWorld = null;
        // Coordinates are zeroed so an unbound filter always serializes as "0;0;0".
        this.targetX = 0;
        this.targetY = 0;
        this.targetZ = 0;
    }

    /** The bound block, or {@code null} when the filter has no target (or its world is not loaded). */
    public Location getTarget() {
        if (!hasTarget()) {
            return null;
        }
        World world = Bukkit.getWorld(targetWorld);
        return world == null ? null : new Location(world, targetX, targetY, targetZ);
    }

    /** A human-readable {@code "x y z"}, or {@code null} when there is no target. */
    public String targetText() {
        return hasTarget() ? targetX + " " + targetY + " " + targetZ : null;
    }

    /** True when this filter targets the exact block {@code block}. */
    public boolean pointsAt(Location block) {
        // Matching uses the world name and block coordinates, so any location inside the same
        // block counts.
        return hasTarget() && block != null && block.getWorld() != null
                && targetWorld.equals(block.getWorld().getName())
                && targetX == block.getBlockX() && targetY == block.getBlockY() && targetZ == block.getBlockZ();
    }

    /**
     * True when {@code item} is the configured filter item: for a custom filter the same custom id,
     * otherwise the same material and no custom id.
     */
    public boolean sameItem(ItemStack item) {
        if (item == null || material == null) {
            return false;
        }
        String id = CustomItems.idOf(item);
        // A custom filter matches on id alone, whatever the stack's material. A vanilla filter
        // rejects custom items even when their material is the same.
        if (customId != null) {
            return id != null && customId.equalsIgnoreCase(id);
        }
        return id == null && item.getType() == material;
    }

    /**
     * Whether this filter claims {@code item}: an active, configured filter claims matching items in
     * whitelist mode and non-matching items in blacklist mode.
     */
    public boolean claims(ItemStack item) {
        // An inactive or unconfigured filter claims nothing in either mode, so an empty blacklist
        // filter does not claim everything.
        if (!active || material == null || item == null || item.getType().isAir()) {
            return false;
        }
        boolean same = sameItem(item);
        return mode == Mode.WHITELIST ? same : !same;
    }

    /**
     * Persists the filter as {@code "MATERIAL;customid;MODE;active;world;x;y;z"}; absent values are
     * written as empty fields.
     */
    public String serialize() {
        // For example, an active, unbound plain diamond filter gives
        // "DIAMOND;;WHITELIST;1;;0;0;0", which is always 8 fields.
        return String.join(";",
                material == null ? "" : material.name(),
                customId == null ? "" : customId,
                mode.name(),
                active ? "1" : "0",
                targetWorld == null ? "" : targetWorld,
                String.valueOf(targetX),
                String.valueOf(targetY),
                String.valueOf(targetZ));
    }

    /** Parses a value written by {@link #serialize()}; blank input yields an unconfigured filter. */
    public static HopperFilter parse(String data) {
        HopperFilter filter = new HopperFilter();
        if (data == null || data.isBlank()) {
            return filter;
        }
        // A limit of -1 keeps trailing empty fields, so empty middle or trailing values do not
        // shift the field count.
        String[] parts = data.split(";", -1);
        if (parts.length > 0 && !parts[0].isBlank()) {
            // matchMaterial returns null for an unknown name, which leaves the filter
            // unconfigured.
            filter.material = Material.matchMaterial(parts[0]);
        }
        if (parts.length > 1 && !parts[1].isBlank()) {
            filter.customId = parts[1].toLowerCase(Locale.ROOT);
        }
        if (parts.length > 2) {
            try {
                // An unknown mode name falls back to WHITELIST instead of failing the whole parse.
                filter.mode = Mode.valueOf(parts[2]);
            } catch (IllegalArgumentException ignored) {
                filter.mode = Mode.WHITELIST;
            }
        }
        if (parts.length > 3) {
            // Anything other than "1" reads as inactive. If the field is missing, the filter stays
            // active.
            filter.active = "1".equals(parts[3]);
        }
        // A target needs all 8 fields and a world name. One bad coordinate clears the whole
        // target, so it is never left half set.
        if (parts.length > 7 && !parts[4].isBlank()) {
            try {
                filter.targetWorld = parts[4];
                filter.targetX = Integer.parseInt(parts[5]);
                filter.targetY = Integer.parseInt(parts[6]);
                filter.targetZ = Integer.parseInt(parts[7]);
            } catch (NumberFormatException ignored) {
                filter.clearTarget();
            }
        }
        return filter;
    }
}
