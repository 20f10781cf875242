// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryMoveItemEvent): a hopper-like transfer.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
    private boolean cancel;

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private final ItemStack itemStack;

    /**
     * Ignores didSourceInitiate; Paper's event uses it to choose what getInitiator returns.
     */
    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory,
                                  boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
    }

    public Inventory getSource() {
        return sourceInventory;
    }

    public ItemStack getItem() {
        return itemStack.clone();
    }

    public Inventory getDestination() {
        return destinationInventory;
    }
}
