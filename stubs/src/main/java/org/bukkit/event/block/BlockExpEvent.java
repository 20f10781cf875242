// Stand-in for the Paper API (org.bukkit.event.block.BlockExpEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockExpEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Drops exp, which Paper keeps for getExpToDrop.
     */
    public BlockExpEvent(Block block, int exp) {
        super(block);
    }
}
