// Stand-in server (the host's part): the registries Bukkit.getRegistry serves (sounds, particles,
// enchantments); their contents are fixed, so they are shared by every server in the JVM.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;

public final class StandInRegistries {
    private static final Map<Class<?>, Registry<?>> REGISTRIES = Map.of(
            Sound.class, new StandInRegistry<>(sounds()),
            Particle.class, new StandInRegistry<>(Arrays.asList(Particle.values())),
            Enchantment.class, new StandInRegistry<>(StandInEnchantment.vanilla()));

    private StandInRegistries() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Keyed> Registry<T> get(Class<T> type) {
        Registry<T> registry = (Registry<T>) REGISTRIES.get(type);
        // An unsupported type throws here, whereas Bukkit's getRegistry answers null when no
        // registry exists.
        if (registry == null) throw new IllegalArgumentException("No stand-in registry for " + type.getName());
        return registry;
    }

    /** The sound keys of stand-in/sounds.txt. */
    private static List<StandInSound> sounds() {
        List<StandInSound> sounds = new ArrayList<>();
        try (InputStream in = StandInRegistries.class.getResourceAsStream("/stand-in/sounds.txt")) {
            if (in == null) throw new IllegalStateException("stand-in/sounds.txt is missing from the stand-in jar");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) sounds.add(new StandInSound(line));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sounds;
    }
}
