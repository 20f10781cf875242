// Stand-in for the Paper API (org.bukkit.Sound): since 1.21.3 an interface over the sound registry.
package org.bukkit;

public interface Sound extends Keyed {

    /** The old enum-style name, e.g. ENTITY_PLAYER_LEVELUP for entity.player.levelup. */
    String name();

    /** Deprecated in Paper, kept for old enum names: the registered sound with that name. */
    @Deprecated
    static Sound valueOf(String name) {
        for (Sound sound : Registry.SOUNDS) {
            if (sound.name().equals(name)) return sound;
        }
        throw new IllegalArgumentException("No sound found with name " + name);
    }
}
