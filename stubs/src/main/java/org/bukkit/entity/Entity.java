// Stand-in for the Paper API (org.bukkit.entity.Entity).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    int getEntityId();
    boolean teleport(Location location);
    boolean isDead();
    boolean isValid();
    void remove();
    boolean isPersistent();
    void setPersistent(boolean persistent);
    EntityScheduler getScheduler();
}
