// Stand-in for the Paper API (org.bukkit.World).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    List<Entity> getEntities();
    List<Player> getPlayers();
    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location,
                                                             double xRadius, double yRadius, double zRadius);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
