package com.cydanex.crazychest.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The edges of the gates the Free edition is held to, and the full edition's lack of them. */
class LimitsTest {

    @Test
    void freeGatesStopAtTheirLimitsAndFullHasNone() {
        // Players online: the limit itself is still allowed.
        assertTrue(Limits.FREE.allowsPlayers(20));
        assertFalse(Limits.FREE.allowsPlayers(21));
        // Chest types and crates by their zero-based place in the list: the first two.
        assertTrue(Limits.FREE.allowsChestType(1));
        assertFalse(Limits.FREE.allowsChestType(2));
        assertTrue(Limits.FREE.allowsCrate(1));
        assertFalse(Limits.FREE.allowsCrate(2));
        assertTrue(Limits.FULL.allowsPlayers(10_000));
        assertTrue(Limits.FULL.allowsChestType(99));
        assertTrue(Limits.FULL.allowsCrate(99));
    }
}
