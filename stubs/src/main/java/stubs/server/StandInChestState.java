// Stand-in server (the host's part): the state of a container with a lid (chest, trapped chest,
// barrel, shulker box); the lid acts on the placed block at once.
package stubs.server;

import org.bukkit.Material;
import org.bukkit.block.Lidded;
import org.bukkit.inventory.Inventory;

public final class StandInChestState extends StandInContainerState implements Lidded {

    StandInChestState(StandInBlock block, StandInBlockData data, Inventory inventory) {
        super(block, data, inventory);
    }

    static boolean isLidded(Material material) {
        return material == Material.CHEST || material == Material.TRAPPED_CHEST || material == Material.BARREL
                || material.name().endsWith("SHULKER_BOX");
    }

    private StandInWorld world() {
        return (StandInWorld) getWorld();
    }

    @Override
    public void open() {
        world().setLidOpen(getX(), getY(), getZ(), true);
    }

    @Override
    public void close() {
        world().setLidOpen(getX(), getY(), getZ(), false);
    }

    @Override
    public boolean isOpen() {
        return world().isLidOpen(getX(), getY(), getZ());
    }
}
