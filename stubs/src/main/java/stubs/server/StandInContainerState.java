// Stand-in server (the host's part): the state of a container block (hopper, dropper, furnace, ...).
package stubs.server;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class StandInContainerState extends StandInBlockState implements InventoryHolder {
    private final Inventory inventory;

    StandInContainerState(StandInBlock block, StandInBlockData data, Inventory inventory) {
        super(block, data);
        this.inventory = inventory;
    }

    /** The live inventory of the placed block. */
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
