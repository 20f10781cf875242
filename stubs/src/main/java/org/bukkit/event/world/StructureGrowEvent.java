// Stand-in for the Paper API (org.bukkit.event.world.StructureGrowEvent).
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
    private boolean cancel;

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    private final List<BlockState> blocks;

    /**
     * Only the world and blocks are kept here, while Paper also keeps location, species, bonemeal
     * and player for its getters.
     */
    public StructureGrowEvent(Location location, TreeType species, boolean bonemeal, Player player,
                              List<BlockState> blocks) {
        super(location.getWorld());
        this.blocks = blocks;
    }

    /** The states the grown structure sets; removing one leaves that block alone. */
    public List<BlockState> getBlocks() {
        return blocks;
    }
}
