// Stand-in for the Paper API (org.bukkit.entity.LivingEntity).
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who dealt the killing blow, or null. */
    Player getKiller();
    void setKiller(Player killer);
}
