// Stand-in server (the host's part): a block position; what is there lives in the world.
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public StandInWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    /** With physics, the chests beside it pair or unpair (the only physics the stand-in has). */
    @Override
    public void setType(Material type, boolean applyPhysics) {
        world.set(x, y, z, StandInBlockData.of(type));
        if (applyPhysics) world.updateNeighbours(x, y, z);
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.set(x, y, z, ((StandInBlockData) data).clone());
        if (applyPhysics) world.updateNeighbours(x, y, z);
    }

    /** A snapshot; a container's state reaches the live inventory, as a placed state does on the real server. */
    @Override
    public BlockState getState() {
        StandInBlockData data = world.dataAt(x, y, z).clone();
        Inventory inventory = world.inventoryAt(x, y, z);
        // A block with no inventory always gets a plain state here, whereas the real server gives
        // other block entities, such as signs or banners, their own state types.
        if (inventory == null) return new StandInBlockState(this, data);
        return StandInChestState.isLidded(data.getMaterial())
                ? new StandInChestState(this, data, inventory) : new StandInContainerState(this, data, inventory);
    }

    /** What breaking it by hand drops: its item (grass gives dirt, stone cobblestone); a container's contents spill apart. */
    @Override
    public Collection<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        if (type == Material.GRASS_BLOCK) type = Material.DIRT;
        else if (type == Material.STONE) type = Material.COBBLESTONE;
        if (!type.isAir() && type.isItem() && type != Material.BEDROCK) drops.add(new ItemStack(type));
        return drops;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((y * 31 + x) * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + getType() + " at " + x + " " + y + " " + z + "}";
    }
}
