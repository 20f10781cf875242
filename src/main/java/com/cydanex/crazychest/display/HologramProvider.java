package com.cydanex.crazychest.display;

import java.util.List;

import org.bukkit.Location;

/**
 * A way to show floating text over a chest block. {@link HologramBridge}
 * picks the implementation in use.
 */
public interface HologramProvider {

    /** Name shown in the logs and status. */
    String name();

    /** Creates or replaces the hologram with this id at the location. */
    void create(String id, Location location, List<String> lines);

    /** Updates the lines, if the hologram exists. */
    void update(String id, List<String> lines);

    /** Removes the hologram, if it exists. */
    void remove(String id);

    /** Whether a hologram with this id exists. */
    boolean exists(String id);

    /** Removes every hologram this provider created. */
    void removeAll();
}
