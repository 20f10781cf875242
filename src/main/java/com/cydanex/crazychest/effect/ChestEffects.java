package com.cydanex.crazychest.effect;

import com.cydanex.crazychest.chest.ChestType;

import org.bukkit.Location;

/**
 * Chest effects: the subtle <b>ambient ring</b> and the <b>one-shot
 * punctuations</b> (sale, collect). Configurable per chest type via
 * {@code effects:}; the ambient one is driven by the {@link ChestEffectTask}
 * tick.
 */
public final class ChestEffects {

    private final ParticleBridge particles;

    public ChestEffects(ParticleBridge particles) {
        this.particles = particles;
    }

    public ParticleBridge particles() {return particles;
    }

    // ----- ambient (driven by the tick; the task already checked visibility) -----

    /** Draws the idle ring around a chest. */
    public void idle(Location loc, ChestType type, double phase) {
        if (type == null || !type.getEffects().hasIdle() || loc == null) {
            return;
        }
        ChestType.EffectsSpec e = type.getEffects();
        // The ring is centred on the block centre; radius comes from the type, the phase from the
        // task.
        particles.ring(centre(loc), e.idle(), e.idleRadius(), phase);
    }

    // ----- one-shot -----

    /** On sale: a burst just above the chest. */
    public void sold(Location loc, ChestType type) {
        if (type == null || !type.getEffects().hasSell() || loc == null) {
            return;
        }

        // 0.4 above the centre is 0.9 above the block origin: for a chest at y = 64 the burst is
        // at 64.9, just under the top face.
        particles.play(centre(loc).add(0, 0.4, 0), type.getEffects().sell());
    }

    /** On collection: a mini celebration from the chest itself. */
    public void collected(Location loc, ChestType type) {
        if (type == null || !type.getEffects().hasCollect() || loc == null) {
            return;
        }

        particles.play(centre(loc).add(0, 0.4, 0), type.getEffects().collect());
    }

    /** Centre of the block (the cell the chest occupies). */
    private static Location centre(Location loc) {
        // Works on a copy, so the caller's location is unchanged: (10, 64, -3) becomes (10.5,
        // 64.5, -2.5).
        return loc.clone().add(0.5, 0.5, 0.5);
    }
}
