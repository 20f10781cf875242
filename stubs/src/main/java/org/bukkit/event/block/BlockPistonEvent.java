// Stand-in for the Paper API (org.bukkit.event.block.BlockPistonEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    /**
     * Ignores direction, which Paper's event returns from getDirection.
     */
    public BlockPistonEvent(Block block, BlockFace direction) {
        super(block);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
