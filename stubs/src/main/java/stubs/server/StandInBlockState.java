// Stand-in server (the host's part): a snapshot of a block (type and data), written back by update().
package stubs.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandInBlockState implements BlockState {
    private final StandInBlock block;
    private StandInBlockData data;

    StandInBlockState(StandInBlock block, StandInBlockData data) {
        this.block = block;
        this.data = data;
    }

    @Override public Material getType() { return data.getMaterial(); }
    @Override public void setType(Material type) { if (type != getType()) data = StandInBlockData.of(type); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public World getWorld() { return block.getWorld(); }
    @Override public int getX() { return block.getX(); }
    @Override public int getY() { return block.getY(); }
    @Override public int getZ() { return block.getZ(); }
    @Override public Location getLocation() { return block.getLocation(); }

    /** Writes the snapshot back; without force, only while the block still has the snapshot's type. */
    @Override
    public boolean update(boolean force) {
        if (block.getType() != getType() && !force) return false;
        if (block.getType() == getType()) block.getWorld().setData(block.getX(), block.getY(), block.getZ(), data.clone());
        else block.setBlockData(data);
        return true;
    }
}
