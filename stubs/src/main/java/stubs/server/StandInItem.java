// Stand-in server (the host's part): an item lying in the world.
package stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class StandInItem extends StandInEntity implements Item {
    private ItemStack stack;
    private int pickupDelay;

    public StandInItem(StandInServer server, Location location, ItemStack stack) {
        super(server, UUID.randomUUID(), location);
        this.stack = stack.clone();
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    @Override public int getPickupDelay() { return pickupDelay; }
    @Override public void setPickupDelay(int delay) { this.pickupDelay = Math.min(delay, Short.MAX_VALUE); }
    /** No player throws items in the stand-in: they come from drops, spills and spawns. */
    @Override public UUID getThrower() { return null; }
    @Override public String getName() { return "Item " + stack.getType().name() + " x" + stack.getAmount(); }
}
