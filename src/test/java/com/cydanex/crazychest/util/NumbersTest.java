/*
 * Tests Numbers, which turns duration text into seconds or ticks with a fallback for bad input. It
 * also formats integers, decimals, compact amounts and durations in the server language or a given
 * one.
 */
package com.cydanex.crazychest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumbersTest {

    @Test
    void parsesDurationsAndFallsBack() {
        assertEquals(15, Numbers.parseSeconds("15s", 1));
        assertEquals(1800, Numbers.parseSeconds("30M", 1));
        // The parts add up: 2h is 7200 and 30m is 1800, giving 9000.
        assertEquals(7200 + 1800, Numbers.parseSeconds("2h 30m", 1));
        assertEquals(86400, Numbers.parseSeconds("1d", 1));
        assertEquals(45, Numbers.parseSeconds("45", 1));
        // Ticks are seconds times 20, so 4s gives 80.
        assertEquals(80, Numbers.parseTicks("4s", 1));
        // Blank, foreign, negative and overflowing texts give the fallback.
        assertEquals(-1, Numbers.parseSeconds("", -1));
        assertEquals(-1, Numbers.parseSeconds("2x", -1));
        assertEquals(-1, Numbers.parseSeconds("-5s", -1));
        // The value is too large for the result, so the fallback comes back instead of a wrapped
        // number.
        assertEquals(-1, Numbers.parseSeconds("99999999999999999999d", -1));
        assertEquals(80, Numbers.parseTicks("soon", 80));
    }

    @Test
    void formatsInTheLanguage() {
        // Calls without a language, or with null, use this server language, so it is set before
        // they run.
        Numbers.setServerLanguage("en");
        assertEquals("1,234,567", Numbers.integer(1234567));
        assertEquals("1.234.567", Numbers.integer(1234567, "it"));
        assertEquals("1,234.5", Numbers.plain(1234.5, null));
        assertEquals("2,5", Numbers.plain(2.50, "it"));
        assertEquals("1.2K", Numbers.compact(1234));
        // 999,990 is shown as 1M rather than 1000K: when rounding would reach 1000, the next unit
        // up is used.
        assertEquals("1M", Numbers.compact(999_990));
        assertEquals("3,4M", Numbers.compact(3_400_000, "it"));
        assertEquals("999", Numbers.compact(999));
        // 90001 is 86400 + 3600 + 1, so one day, one hour and one second; the zero minutes are
        // left out.
        assertEquals("1g 1h 1s", Numbers.duration(90001, "g"));
        assertEquals("2m 5s", Numbers.duration(125, null));
        // Zero still gives 0s rather than empty text.
        assertEquals("0s", Numbers.duration(0, null));
        assertEquals("Diamond Ore", Numbers.prettify("DIAMOND_ORE"));
    }
}
