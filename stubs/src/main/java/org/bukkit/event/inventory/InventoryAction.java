// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryAction).
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, DROP_ALL_CURSOR,
    DROP_ONE_CURSOR, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR
}
