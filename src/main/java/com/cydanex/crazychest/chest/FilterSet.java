package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.util.CustomItems;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A material and custom-item filter made of a whitelist and a blacklist.
 *
 * <p>Blacklisted entries are always rejected. When both whitelists are empty everything else is
 * accepted; otherwise only whitelisted entries are. The sets are mutated in place.</p>
 */
public final class FilterSet {

    private final Set<Material> whitelist = EnumSet.noneOf(Material.class);
    private final Set<Material> blacklist = EnumSet.noneOf(Material.class);
    /** Lowercased custom-item ids that are always accepted unless custom-blacklisted. */
    private final Set<String> customWhitelist = new LinkedHashSet<>();
    private final Set<String> customBlacklist = new LinkedHashSet<>();

    /** Seeds a set with the chest type's default whitelist and blacklist. */
    public static FilterSet fromDefaults(ChestType type) {
        // The custom lists start empty. The defaults are copied in, so later edits change only
        // this set.
        FilterSet set = new FilterSet();
        set.whitelist.addAll(type.getDefaultWhitelist());
        set.blacklist.addAll(type.getDefaultBlacklist());
        return set;
    }

    /**
     * This is the live set: changes made through it change this filter directly.
     */
    public Set<Material> whitelist() {
        return whitelist;
    }

    public Set<Material> blacklist() {
        return blacklist;
    }

    /** Lowercased custom ids this set always accepts. */
    public Set<String> customWhitelist() {
        return customWhitelist;
    }

    /** Lowercased custom ids this set always rejects. */
    public Set<String> customBlacklist() {
        return customBlacklist;
    }

    /**
     * Whether this set accepts the given stack's item, including its custom identity.
     *
     * <p>A custom item listed on the custom blacklist or whitelist is decided by that list; any
     * other item falls back to the material check.</p>
     */
    public boolean accepts(ItemStack item) {
        // A null or air stack is never accepted, even when every list is empty.
        if (item == null || item.getType().isAir()) {
            return false;
        }
        String custom = CustomItems.idOf(item);
        if (custom != null) {
            // Ids are compared lowercased, which matches how the toggle methods store them.
            String key = custom.toLowerCase(Locale.ROOT);
            if (customBlacklist.contains(key)) {
                return false;
            }
            if (customWhitelist.contains(key)) {
                return true;
            }
        }
        // No custom rule matched: fall through to an ordinary material check.
        return acceptsMaterial(item.getType(), custom != null);
    }

    /** Whether this set accepts a bare {@link Material}, using the material lists only. */
    public boolean accepts(Material type) {
        if (type == null || type.isAir()) {
            return false;
        }
        return acceptsMaterial(type, false);
    }

    /**
     * The blacklist always wins over the whitelist. A non-empty custom whitelist on its own also
     * switches materials to whitelist-only.
     */
    boolean acceptsMaterial(Material type, boolean hasCustomIdentity) {
        if (blacklist.contains(type)) {
            return false;
        }
        // Both whitelists must be empty to accept everything. With custom whitelist {"ruby"} and
        // no materials, plain stone is rejected.
        if (whitelist.isEmpty() && customWhitelist.isEmpty()) {
            return true;
        }
        return whitelist.contains(type);
    }

    /** Toggles a material on the whitelist; also removes it from the blacklist when adding. */
    public boolean toggleWhitelist(Material type) {
        // Returns true when the material was added and false when it was removed.
        if (whitelist.remove(type)) {
            return false;
        }
        whitelist.add(type);
        // Toggling keeps a material off both lists. The replace methods do not touch the other
        // list, and in that case the blacklist check wins.
        blacklist.remove(type);
        return true;
    }

    /** Toggles a material on the blacklist; also removes it from the whitelist when adding. */
    public boolean toggleBlacklist(Material type) {
        if (blacklist.remove(type)) {
            return false;
        }
        blacklist.add(type);
        whitelist.remove(type);
        return true;
    }

    /** Toggles a custom-item id on the custom whitelist; also removes it from the custom blacklist when adding. */
    public boolean toggleCustomWhitelist(String customId) {
        // A null id throws a NullPointerException here.
        String key = customId.toLowerCase(Locale.ROOT);
        if (customWhitelist.remove(key)) {
            return false;
        }
        customWhitelist.add(key);
        customBlacklist.remove(key);
        return true;
    }

    /** Toggles a custom-item id on the custom blacklist; also removes it from the custom whitelist when adding. */
    public boolean toggleCustomBlacklist(String customId) {
        String key = customId.toLowerCase(Locale.ROOT);
        if (customBlacklist.remove(key)) {
            return false;
        }
        customBlacklist.add(key);
        customWhitelist.remove(key);
        return true;
    }

    /** Replaces the material whitelist with the given materials. */
    public void replaceWhitelist(Collection<Material> types) {
        // Only the material whitelist is replaced; the custom whitelist is left as it is.
        whitelist.clear();
        whitelist.addAll(types);
    }

    /** Replaces the material blacklist with the given materials. */
    public void replaceBlacklist(Collection<Material> types) {
        blacklist.clear();
        blacklist.addAll(types);
    }

    /**
     * This clears both the material and the custom whitelist.
     */
    public void clearWhitelist() {
        whitelist.clear();
        customWhitelist.clear();
    }

    public void clearBlacklist() {
        blacklist.clear();
        customBlacklist.clear();
    }

    public void clear() {
        clearWhitelist();
        clearBlacklist();
    }

    public int sizeWhitelist() {
        return whitelist.size() + customWhitelist.size();
    }

    public int sizeBlacklist() {
        return blacklist.size() + customBlacklist.size();
    }

    /** True when neither list has any entry. */
    public boolean isEmpty() {
        return sizeWhitelist() == 0 && sizeBlacklist() == 0;
    }
}
