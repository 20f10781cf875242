// Stand-in for the Paper API (org.bukkit.event.inventory.PrepareItemCraftEvent).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final CraftingInventory matrix;

    /**
     * Ignores isRepair, which Paper's event returns from isRepair.
     */
    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        super(view);
        this.matrix = what;
    }

    @Override
    public CraftingInventory getInventory() {
        return matrix;
    }
}
