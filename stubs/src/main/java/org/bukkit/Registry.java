// Stand-in for the Paper API (org.bukkit.Registry).
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = Bukkit.getRegistry(Enchantment.class);
    Registry<Particle> PARTICLE_TYPE = Bukkit.getRegistry(Particle.class);
    Registry<Sound> SOUNDS = Bukkit.getRegistry(Sound.class);

    /**
     * This stub declares only get, not Bukkit's match or Paper's getOrThrow.
     */
    T get(NamespacedKey key);
}
