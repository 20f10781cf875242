/*
 * Marks a Bukkit inventory with the chest instance id and page index, so code that receives the
 * inventory can tell which chest and page it shows. getInventory returns null until setInventory
 * has been called with the inventory built for this holder.
 */
package com.cydanex.crazychest.chest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * InventoryHolder that identifies which instance + page an open CrazyChest
 * menu belongs to.
 */
public final class ChestHolder implements InventoryHolder {

    private final UUID instanceId;
    private final int pageIndex;
    /**
     * This field is the only non-final state and is set after construction, because the inventory
     * is created with this holder as its owner.
     */
    private Inventory inventory;

    public ChestHolder(UUID instanceId, int pageIndex) {
        this.instanceId = instanceId;
        this.pageIndex  = pageIndex;
    }

    public UUID getInstanceId() { return instanceId; }
    public int getPageIndex()   { return pageIndex; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
