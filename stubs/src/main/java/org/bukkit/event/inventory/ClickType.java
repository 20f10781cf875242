// Stand-in for the Paper API (org.bukkit.event.inventory.ClickType).
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Unlike Paper, this enum has no NUMBER_KEY, DROP or other click kinds beyond these six.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, DOUBLE_CLICK;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }
}
