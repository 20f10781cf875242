// Stand-in for the Paper API (org.bukkit.inventory.ItemFlag).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_ADDITIONAL_TOOLTIP
}
