// Stand-in for the Paper API (org.bukkit.event.entity.EntityExplodeEvent).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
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

    private final List<Block> blocks;
    private final float yield;

    /**
     * Ignores location, which Paper's event returns from getLocation.
     */
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        super(what);
        this.blocks = blocks;
        this.yield = yield;
    }

    /** The blocks the explosion destroys; removing one spares it. */
    public List<Block> blockList() {
        return blocks;
    }

    public float getYield() {
        return yield;
    }
}
