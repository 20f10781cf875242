// Stand-in server (the host's part): one entry of the sound registry.
package stubs.server;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;

public final class StandInSound implements Sound {
    private final NamespacedKey key;
    private final String name;

    StandInSound(String key) {
        this.key = NamespacedKey.minecraft(key);
        this.name = key.replace('.', '_').toUpperCase(Locale.ROOT);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
