// Stand-in for the Paper API (org.bukkit.block.BlockState): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    boolean update(boolean force);
}
