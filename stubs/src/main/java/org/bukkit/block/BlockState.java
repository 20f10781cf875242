// Stand-in for the Paper API (org.bukkit.block.BlockState): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    boolean update();
    boolean update(boolean force);
}
