package com.cydanex.crazychest.chest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * InventoryHolder that identifies whose Ender Chest page an open inventory is.
 */
public final class EnderChestHolder implements InventoryHolder {

    private final UUID owner;
    private final int page;
    private Inventory inventory;

    public EnderChestHolder(UUID owner, int page) {
        this.owner = owner;
        this.page = page;
    }

    public UUID getOwner() { return owner; }
    public int getPage()   { return page; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public @NotNull Inventory getInventory() {
        // Null until setInventory runs, as in ChestHolder.
        return inventory;
    }
}
