package com.cydanex.crazychest.effect;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A short, optional effect: one <b>particle</b> and one <b>sound</b>, either
 * of which may be empty to skip it.
 *
 * <pre>{@code
 * particle: FLAME        # any Particle (DUST = coloured dust)
 * count: 8               # number of particles / ring points
 * spread: 0.3            # scatter radius
 * speed: 0.02            # particle speed
 * colour: "255,80,40"    # for DUST: "r,g,b" or "#RRGGBB"; ignored otherwise
 * size: 1.0              # DUST size
 * sound: ENTITY_BLAZE_SHOOT   # Sound enum name or key ("item.trident.throw"); "" = mute
 * volume: 0.6
 * pitch: 1.0
 * }</pre>
 *
 * @param particle particle name (Particle enum name or key); empty = no particle
 * @param count    particle count / idle ring points
 * @param spread   position scatter
 * @param speed    particle speed
 * @param colour   colour for DUST (null if unset)
 * @param size     DUST size
 * @param sound    sound id (Sound enum or key); empty = no sound
 * @param volume   sound volume (0 = mute)
 * @param pitch    sound pitch
 */
public record EffectSpec(String particle, int count, double spread, double speed,
                         Color colour, float size, String sound, float volume, float pitch) {

    /**
     * Empty names make hasParticle and hasSound false; size 1 and pitch 1 are neutral values.
     */
    public static final EffectSpec NONE = new EffectSpec("", 0, 0, 0, null, 1f, "", 0f, 1f);

    /** True if this spec asks to render a particle burst. */
    public boolean hasParticle() {
        // A count of 0 disables the particle even when a name is set.
        return particle != null && !particle.isBlank() && count > 0;
    }

    /** True if this spec asks to play a sound. */
    public boolean hasSound() {
        // A volume of 0 mutes the sound even when a name is set.
        return sound != null && !sound.isBlank() && volume > 0f;
    }

    public boolean isEmpty() {
        return !hasParticle() && !hasSound();
    }

    /**
     * Reads a spec from config. A <b>null</b> section reads as {@link #NONE};
     * missing keys take their defaults, and no particle or sound is set
     * unless written.
     */
    public static EffectSpec read(ConfigurationSection sec) {
        if (sec == null) {
            return NONE;
        }
        String particle = sec.getString("particle", "");
        // Negative counts clamp to 0, which disables the particle.
        int count = Math.max(0, sec.getInt("count", 6));
        double spread = Math.max(0.0, sec.getDouble("spread", 0.3));
        double speed = Math.max(0.0, sec.getDouble("speed", 0.02));
        // Size never goes below 0.1.
        float size = (float) Math.max(0.1, sec.getDouble("size", 1.0));
        Color colour = null;
        // "colour"/"color": either spelling
        String rawColour = sec.getString("colour", sec.getString("color", ""));
        if (rawColour != null && !rawColour.isBlank()) {
            colour = parseColour(rawColour);
        }
        String sound = sec.getString("sound", "");
        float volume = (float) Math.max(0.0, sec.getDouble("volume", 0.6));
        // Pitch is clamped to 0.5–2.0: 3.0 reads as 2.0, 0.2 as 0.5.
        float pitch = (float) Math.max(0.5, Math.min(2.0, sec.getDouble("pitch", 1.0)));
        return new EffectSpec(particle == null ? "" : particle.trim(), count, spread, speed,
                colour, size, sound == null ? "" : sound.trim(), volume, pitch);
    }

    /** Parses "r,g,b" or "#RRGGBB" into a {@link Color}; null on bad input. */
    private static Color parseColour(String raw) {
        String s = raw.trim();
        try {
            if (s.startsWith("#")) {
                // The digits are parsed as one hex number with no length check; values outside
                // 0–FFFFFF make fromRGB throw, which returns null.
                return Color.fromRGB(Integer.parseInt(s.substring(1), 16));
            }
            String[] parts = s.split(",");
            if (parts.length != 3) {
                return null;
            }
            // Each component is clamped: "300,-5,40" gives 255, 0, 40.
            return Color.fromRGB(clamp(Integer.parseInt(parts[0].trim())),
                    clamp(Integer.parseInt(parts[1].trim())),
                    clamp(Integer.parseInt(parts[2].trim())));
        } catch (RuntimeException e) {
            // Catches both number format errors and fromRGB's rejection of the value.
            return null;
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
