// Stand-in server (the host's part): an inventory. As in CraftBukkit, getItem/getContents hand out
// the stored stacks themselves (changing one changes the slot) and setItem stores a copy.
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Holds its slots in one array and takes its holder from a supplier, so a block's inventory can
 * hand out a fresh block state on each call. The maximum stack size is fixed at 64 whatever the
 * type, and searches and addItem scan only storageSize slots, which a subclass can shrink.
 */
public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final ItemStack[] items;
    private final String title;
    private final Supplier<InventoryHolder> holder;
    private final Location location;
    private final List<HumanEntity> viewers = new ArrayList<>();

    /** An inventory with a fixed holder (a menu, a player, or none). */
    public StandInInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this(type, size, title, () -> holder, null);
    }

    /** A block's inventory: the holder is a fresh state of the block each time, as on the real server. */
    public StandInInventory(InventoryType type, int size, String title, Supplier<InventoryHolder> holder, Location location) {
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
        this.holder = holder;
        this.location = location;
    }

    /** The title a window on this inventory shows (section-coloured). */
    public String title() {
        return title;
    }

    /** The slots addItem and the searches use (the player inventory: the 36 storage slots). */
    protected int storageSize() {
        return items.length;
    }

    public void addViewer(HumanEntity viewer) {
        if (!viewers.contains(viewer)) viewers.add(viewer);
    }

    public void removeViewer(HumanEntity viewer) {
        viewers.remove(viewer);
    }

    @Override public int getSize() { return items.length; }
    /**
     * Fixed at 64 for every inventory type; nothing here changes it.
     */
    @Override public int getMaxStackSize() { return 64; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder.get(); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    @Override
    public Location getLocation() {
        if (location != null) return location.clone();
        return holder.get() instanceof Entity entity ? entity.getLocation() : null;
    }

    /** The stored stack (live), or null; a stack emptied through a live reference empties its slot. */
    @Override
    public ItemStack getItem(int index) {
        ItemStack stack = items[index];
        if (stack != null && (stack.getType().isAir() || stack.getAmount() <= 0)) {
            items[index] = null;
            return null;
        }
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.getAmount() < slot.getMaxStackSize() && slot.isSimilar(item)) return i;
        }
        return -1;
    }

    /** Tops up similar stacks first, then fills empty slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            while (true) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
                    if (item.getAmount() > max) {
                        ItemStack stack = item.clone();
                        stack.setAmount(max);
                        setItem(free, stack);
                        item.setAmount(item.getAmount() - max);
                    } else {
                        setItem(free, item);
                        break;
                    }
                } else {
                    ItemStack stack = getItem(partial);
                    int total = item.getAmount() + stack.getAmount();
                    if (total <= stack.getMaxStackSize()) {
                        stack.setAmount(total);
                        break;
                    }
                    stack.setAmount(stack.getMaxStackSize());
                    item.setAmount(total - stack.getMaxStackSize());
                }
            }
        }
        return leftover;
    }

    @Override
    public boolean contains(Material material) {
        return first(material) != -1;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.getType() == material) return i;
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (getItem(i) != null) return false;
        }
        return true;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
