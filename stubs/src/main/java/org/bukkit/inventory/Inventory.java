// Stand-in for the Paper API (org.bukkit.inventory.Inventory).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    int getMaxStackSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    ItemStack[] getContents();
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    boolean contains(Material material);
    int first(Material material);
    int firstEmpty();
    boolean isEmpty();
    void clear();
    List<HumanEntity> getViewers();
    InventoryType getType();
    InventoryHolder getHolder();
    Location getLocation();
}
