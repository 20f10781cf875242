// Stand-in server (the host's part): a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 boots to
// helmet, 40 off hand.
package stubs.server;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final StandInPlayer owner;
    private int heldSlot;

    StandInPlayerInventory(StandInPlayer owner) {
        super(InventoryType.PLAYER, 41, "Player", owner);
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    /** The held stack (live), an empty AIR stack when the hand is empty. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack stack = getItem(heldSlot);
        return stack != null ? stack : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        this.heldSlot = slot;
    }
}
