// Stand-in server (the host's part): an item display entity.
package stubs.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public final class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
    private ItemStack item = new ItemStack(Material.AIR);

    public StandInItemDisplay(StandInServer server, Location location) {
        super(server, location);
    }

    @Override public ItemStack getItemStack() { return item.clone(); }
    @Override public void setItemStack(ItemStack item) { this.item = item == null ? new ItemStack(Material.AIR) : item.clone(); }
    /** How a client draws the item: nothing keeps it. */
    @Override public void setItemDisplayTransform(ItemDisplayTransform display) { }
    @Override public String getName() { return "Item Display " + item.getType().name(); }
}
