// Stand-in server (the host's part): an open window: the top inventory above the player's own, with
// raw slot numbers as the client counts them.
package stubs.server;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Top-slot types are known here only for the crafting grids and the three furnace kinds; every
 * other window, such as a brewing stand, anvil or stonecutter, reports CONTAINER for all its top
 * slots, where Bukkit's own view marks their fuel, input and result slots.
 */
public final class StandInInventoryView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private final String title;

    StandInInventoryView(StandInPlayer player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public StandInPlayerInventory getBottomInventory() { return player.getInventory(); }
    @Override public StandInPlayer getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
    @Override public String getTitle() { return title; }

    /** The player's own window (no container open) also shows armour and the off hand. */
    private boolean own() {
        return getType() == InventoryType.CRAFTING;
    }

    @Override
    public int countSlots() {
        return own() ? 46 : top.getSize() + 36;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            throw new IllegalArgumentException("Slot " + rawSlot + " greater than inventory slot count");
        }
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int numInTop = top.getSize();
        if (rawSlot < numInTop) return rawSlot;
        int slot = rawSlot - numInTop;
        if (own()) {
            if (slot < 4) return 39 - slot;
            if (slot == 40) return 40;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public SlotType getSlotType(int slot) {
        if (slot == OUTSIDE || slot < 0) return SlotType.OUTSIDE;
        if (slot < top.getSize()) {
            if (own() || getType() == InventoryType.WORKBENCH) return slot == 0 ? SlotType.RESULT : SlotType.CRAFTING;
            if (getType() == InventoryType.FURNACE || getType() == InventoryType.BLAST_FURNACE || getType() == InventoryType.SMOKER) {
                return slot == 2 ? SlotType.RESULT : slot == 1 ? SlotType.FUEL : SlotType.CRAFTING;
            }
            return SlotType.CONTAINER;
        }
        int converted = convertSlot(slot);
        if (converted >= 36) return converted == 40 ? SlotType.QUICKBAR : SlotType.ARMOR;
        return converted < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    /** Outside the window the item drops at the player's feet, as on the real server. */
    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        } else if (item != null) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }
}
