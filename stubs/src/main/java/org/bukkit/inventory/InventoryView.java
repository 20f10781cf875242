// Stand-in for the Paper API (org.bukkit.inventory.InventoryView): an open window, top plus player inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    void setItem(int slot, ItemStack item);
    ItemStack getItem(int slot);
    void setCursor(ItemStack item);
    ItemStack getCursor();
    /** The inventory a raw slot belongs to; null outside the window. */
    Inventory getInventory(int rawSlot);
    /** A raw slot as the slot index of its own inventory. */
    int convertSlot(int rawSlot);
    InventoryType.SlotType getSlotType(int slot);
    int countSlots();
    String getTitle();
}
