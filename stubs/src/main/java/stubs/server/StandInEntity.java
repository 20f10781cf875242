// Stand-in server (the host's part): what every entity has (id, location, life, its scheduler).
package stubs.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.permissions.PermissionAttachmentInfo;

public abstract class StandInEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    protected final StandInServer server;
    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final StandInEntityScheduler scheduler;
    private Location location;
    private boolean dead;
    private boolean retired;
    private boolean persistent = true;

    protected StandInEntity(StandInServer server, UUID uniqueId, Location location) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.location = location.clone();
        this.scheduler = new StandInEntityScheduler(this, server.tasks());
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public int getEntityId() { return entityId; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead && !retired; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public EntityScheduler getScheduler() { return scheduler; }

    /** Removed from the world: its scheduler's tasks retire. */
    public boolean isRetired() {
        return retired;
    }

    /** Its chunk unloaded: out of the world (dead, its tasks retired) until the chunk loads again. */
    void unload() {
        dead = true;
        retired = true;
    }

    /** Its chunk loaded again: a saved entity is back (the stand-in keeps the same object). */
    void reload() {
        dead = false;
        retired = false;
    }

    @Override
    public boolean teleport(Location location) {
        if (dead) return false;
        this.location = location.clone();
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        retired = true;
        if (getWorld() instanceof StandInWorld world) world.removeEntity(this);
    }

    // An entity as a command sender: it receives no messages and holds only the defaults that apply to non-operators.
    @Override public void sendMessage(String message) { }
    @Override public void sendMessage(String... messages) { }
    @Override public Server getServer() { return server; }
    @Override public void setOp(boolean value) { }
    @Override public boolean hasPermission(String name) { return server.getPluginManager().hasPermission(name, Map.of(), false); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ", " + location.getBlockX() + " " + location.getBlockY()
                + " " + location.getBlockZ() + (dead ? ", dead" : "") + "}";
    }
}
