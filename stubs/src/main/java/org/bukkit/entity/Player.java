// Stand-in for the Paper API (org.bukkit.entity.Player).
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.util.RayTraceResult;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();
    String getDisplayName();
    Locale locale();
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean performCommand(String command);
    void chat(String message);
    void updateInventory();
    void giveExp(int amount);
    void giveExpLevels(int amount);
    int getLevel();
    int getTotalExperience();
    void playSound(Location location, Sound sound, float volume, float pitch);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                           double offsetZ, double extra, T data);
    /** The block the player looks at within the distance, or null. */
    RayTraceResult rayTraceBlocks(double maxDistance);
}
