package com.cydanex.crazychest.chest;

import java.util.Locale;

/**
 * What to do with matching items.
 *
 * <p>Cycles {@code AUTO → SELL → KEEP → VOID → AUTO}.</p>
 */
public enum Disposition {

    AUTO,
    SELL,
    KEEP,
    VOID;

    /**
     * Moves one step along the cycle. previous() is its exact inverse, so next().previous()
     * returns this value.
     */
    public Disposition next() {
        return switch (this) {
            case AUTO -> SELL;
            case SELL -> KEEP;
            case KEEP -> VOID;
            case VOID -> AUTO;
        };
    }

    public Disposition previous() {
        return switch (this) {
            case AUTO -> VOID;
            case SELL -> AUTO;
            case KEEP -> SELL;
            case VOID -> KEEP;
        };
    }

    /** Lang key for this disposition's name. */
    public String langKey() {
        // For example, KEEP gives "disposition.keep". Locale.ROOT keeps the key the same whatever
        // the server's default locale is.
        return "disposition." + name().toLowerCase(Locale.ROOT);
    }
}
