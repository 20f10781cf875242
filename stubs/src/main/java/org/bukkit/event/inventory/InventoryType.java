// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryType).
package org.bukkit.event.inventory;

public enum InventoryType {
    /**
     * Unlike Paper, this enum has only these thirteen types, with no ENDER_CHEST, ANVIL and
     * others.
     */
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), FURNACE(3, "Furnace"),
    WORKBENCH(10, "Crafting"), CRAFTING(5, "Crafting"), BREWING(5, "Brewing"), PLAYER(41, "Player"),
    HOPPER(5, "Item Hopper"), SHULKER_BOX(27, "Shulker Box"), BARREL(27, "Barrel"), BLAST_FURNACE(3, "Blast Furnace"),
    SMOKER(3, "Smoker");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }

    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
