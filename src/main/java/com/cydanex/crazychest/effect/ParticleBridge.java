package com.cydanex.crazychest.effect;

import com.cydanex.crazychest.task.Scheduler;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Particles and sounds for ShadowCrazyChest's chest effects. The contract is
 * <b>fire-and-forget</b>: if an effect cannot be drawn, nothing happens.
 *
 * <ul>
 *   <li>Each particle effect is first offered to the <b>suite</b> (the
 *       {@code ParticleService} of ShadowEssentials, reached by reflection);
 *       if the suite is absent or does not confirm it drew it, the plugin
 *       renders it itself.</li>
 *   <li><b>Standard particles</b> are rendered with {@code World.spawnParticle},
 *       with their {@code data} where needed ({@code DUST}).</li>
 * </ul>
 *
 * <p>If the suite service answers with an error, the bridge drops it and
 * renders everything itself from then on.</p>
 *
 * <p>Particle and sound names are resolved once and cached; unknown names are
 * warned about once.</p>
 */
public final class ParticleBridge {

    /**
     * Referenced by name only and loaded through the hub's class loader in detect().
     */
    private static final String SERVICE = "net.shadowmc.essentials.api.particle.ParticleService";

    private final Plugin plugin;

    /** The service in operation, or null: then {@link #suiteBurst}==null and the plugin takes over. */
    private Object suiteService;
    private Method suiteBurst;        // burst(location, effect)
    private Method suiteBurstColour;  // burst(location, effect, color)

    /**
     * Both caches are keyed by the trimmed, lower-cased name and hold only successful lookups, so
     * an unknown name is looked up again on every call but warned about once.
     */
    private final Map<String, Particle> resolved = new ConcurrentHashMap<>();
    private final Map<String, Sound> sounds = new ConcurrentHashMap<>();
    /**
     * One set for every warning kind; the "data:", "particle:" and "sound:" prefixes keep the
     * entries apart.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public ParticleBridge(Plugin plugin) {this.plugin = plugin;
    }

    /**
     * Detects the suite's service. Safe to call again: it re-detects from scratch.
     * {@link #usingSuite()} is true afterwards only if the service and both
     * {@code burst} methods were found.
     */
    public void detect() {
        // Reset first, so a re-detect after the suite has gone away leaves the bridge rendering on
        // its own.
        suiteService = null;
        suiteBurst = null;
        suiteBurstColour = null;
        try {
            Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
            if (hub == null || !hub.isEnabled()) {
                return; // no suite, or it is off: the plugin renders them
            }
            // Looked up in the hub's class loader without running static initialisation.
            Class<?> api = Class.forName(SERVICE, false, hub.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(api);
            if (reg == null || reg.getProvider() == null) {
                return; // loaded but not registered: the plugin renders them
            }
            // Both overloads are resolved before any field is assigned, so a failure leaves all
            // three null.
            Method burst = api.getMethod("burst", Location.class, String.class);
            Method burstColour = api.getMethod("burst", Location.class, String.class, String.class);
            // Only at the end, complete set: all or none.
            suiteService = reg.getProvider();
            suiteBurst = burst;
            suiteBurstColour = burstColour;
            plugin.getLogger().info("Particles: hooked to the ShadowEssentials module.");
        } catch (Throwable absent) {
            suiteService = null;
            suiteBurst = null;
            suiteBurstColour = null;
        }
    }

    /** true if the suite's service is hooked. */
    public boolean usingSuite() {
        // suiteBurst serves as the single flag: detect() and suite() always set or clear all three
        // fields together.
        return suiteBurst != null;
    }

    // ========== bursts ==========

    /**
     * Draws a burst (through the suite or as a standard particle) and plays
     * its sound. Nothing for a null location, a location without world or a
     * null spec.
     */
    public void play(Location at, EffectSpec spec) {
        if (at == null || at.getWorld() == null || spec == null) {
            return;
        }
        Scheduler scheduler = Scheduler.get();
        // Off the owning thread, a copy is re-posted to the location's region; the rerun passes
        // this check and draws there.
        if (scheduler != null && !Scheduler.owns(at)) {
            // run again on the thread that owns the location
            Location spot = at.clone();
            scheduler.runAt(spot, () -> play(spot, spec));
            return;
        }
        // The suite gets the first try; the plugin renders the particle only when the suite is not
        // hooked or does not confirm. The sound is always played locally.
        if (spec.hasParticle() && !suite(at, spec.particle(), spec.colour())) {
            // standard: the plugin renders it
            spawn(at, spec, spec.count());
        }
        if (spec.hasSound()) {
            Sound sound = sound(spec.sound());
            if (sound != null) {
                at.getWorld().playSound(at, sound, spec.volume(), spec.pitch());
            }
        }
    }

    /**
     * Draws an idle-aura <b>ring</b> around a point: the same particle at
     * {@code spec.count()} points spaced around the circle, rotated by
     * {@code phase} so it seems to turn. Called by {@link ChestEffectTask}.
     *
     * @param centre chest centre
     * @param spec   idle particle (its sound is not used here)
     * @param radius ring radius
     * @param phase  initial angle: advance it each pass to get the rotation
     */
    public void ring(Location centre, EffectSpec spec, double radius, double phase) {
        if (centre == null || centre.getWorld() == null || spec == null || !spec.hasParticle()) {
            return;
        }
        Scheduler scheduler = Scheduler.get();
        if (scheduler != null && !Scheduler.owns(centre)) {
            // run again on the thread that owns the location
            Location spot = centre.clone();
            scheduler.runAt(spot, () -> ring(spot, spec, radius, phase));
            return;
        }
        // the suite draws its own aura
        if (suite(centre, spec.particle(), spec.colour())) {
            return;
        }
        // standard: one particle per point, in a circle around the centre
        int points = Math.max(1, spec.count());
        for (int i = 0; i < points; i++) {
            double angle = phase + (2.0 * Math.PI * i / points);
            Location point = centre.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // One particle per point; the spec's spread still scatters it around that point.
            spawn(point, spec, 1);
        }
    }

    private void spawn(Location at, EffectSpec spec, int count) {
        Particle particle = particle(spec.particle());
        if (particle == null) {
            return;
        }
        World world = at.getWorld();
        double spread = spec.spread();

        Object data = data(particle, spec);
        // A Void data type means no data is needed. Any other type except DustOptions is skipped,
        // with one warning per particle name.
        if (data == null && particle.getDataType() != Void.class) {
            // a particle needing data the plugin cannot build: warn once and skip
            if (warned.add("data:" + spec.particle())) {
                plugin.getLogger().warning("Particle " + spec.particle()
                        + " needs data the plugin cannot build: ignored.");
            }
            return;
        }
        if (data == null) {
            world.spawnParticle(particle, at, count, spread, spread, spread, spec.speed());
        } else {
            world.spawnParticle(particle, at, count, spread, spread, spread, spec.speed(), data);
        }
    }

    /**
     * Builds the data for particles that need it ({@code DustOptions});
     * null for the rest.
     */
    private Object data(Particle particle, EffectSpec spec) {
        if (particle.getDataType() == Particle.DustOptions.class) {
            // DUST without a configured colour falls back to fuchsia.
            return new Particle.DustOptions(spec.colour() == null ? Color.FUCHSIA : spec.colour(), spec.size());
        }
        return null;
    }

    // ========== resolution ==========

    /**
     * Resolves a particle by registry key or enum name; cached after the first
     * successful lookup.
     *
     * @return the particle or null if it is not recognised on this version
     */
    public Particle particle(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // The lower-cased form serves as cache and registry key; the enum fallback uses the
        // upper-cased original.
        String key = name.trim().toLowerCase(Locale.ROOT);
        Particle cached = resolved.get(key);
        if (cached != null) {
            return cached;
        }
        // A name without a namespace resolves under "minecraft", so "flame" and "FLAME" both match
        // minecraft:flame.
        Particle p = registryKey(key) == null ? null : Registry.PARTICLE_TYPE.get(registryKey(key));
        if (p == null) {
            // Enum name as a fallback ("FLAME")
            try {
                // For names that are not valid keys or are missing from the registry; valueOf
                // throws for unknown names.
                p = Particle.valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException unknown) {
                p = null;
            }
        }
        if (p == null) {
            if (warned.add("particle:" + key)) {
                plugin.getLogger().warning("Unknown particle: " + name
                        + " (check the name in chesttypes.yml or crates.yml).");
            }
            return null;
        }
        resolved.put(key, p);
        return p;
    }

    /**
     * Offers the effect to the suite's particle service; true only if the
     * service reports it drew it. On an error the suite is dropped for good.
     */
    public boolean suite(Location at, String effect, Color colour) {
        if (suiteBurst == null) {
            return false;
        }
        if (at == null || effect == null || effect.isBlank()) {
            return false;
        }
        try {
            // With a colour, the three-argument overload receives it as "#RRGGBB".
            Object ok = colour == null
                    ? suiteBurst.invoke(suiteService, at, effect.trim())
                    : suiteBurstColour.invoke(suiteService, at, effect.trim(), hex(colour));
            // A false or null reply makes the caller draw it itself.
            return Boolean.TRUE.equals(ok);
        } catch (Throwable failure) {
            plugin.getLogger().warning("The ShadowEssentials particle module answered with an error: "
                    + "from here on ShadowCrazyChest draws the particles itself.");
            // The suite stays dropped until detect() is called again.
            suiteBurst = null;
            suiteBurstColour = null;
            suiteService = null;
            return false;
        }
    }

    /**
     * Turns identifiers like {@code "minecraft:flame"} into a registry key;
     * null if the name is not a valid key.
     */
    static NamespacedKey registryKey(String name) {
        try {
            // An invalid key string gives null whether fromString returns null or throws.
            return NamespacedKey.fromString(name.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /** "#RRGGBB" writing the hub understands. */
    private static String hex(Color colour) {
        // E.g. (255, 80, 40) becomes "#FF5028".
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    /**
     * Resolves a sound by registry key or enum name; cached after the first
     * successful lookup. Unknown names are warned about once.
     *
     * @return the sound or null if it is not recognised
     */
    public Sound sound(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        Sound cached = sounds.get(normalized);
        if (cached != null) {
            return cached;
        }
        Sound s = registryKey(normalized) == null ? null : Registry.SOUNDS.get(registryKey(normalized));
        if (s == null) {
            // Enum name as a fallback
            try {
                // For enum names such as "ENTITY_BLAZE_SHOOT", after the registry lookup has
                // failed.
                s = Sound.valueOf(key.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException unknown) {
                s = null;
            }
        }
        if (s == null) {
            if (warned.add("sound:" + normalized)) {
                plugin.getLogger().warning("Unknown sound: " + key + ": ignored.");
            }
            return null;
        }
        sounds.put(normalized, s);
        return s;
    }
}
