package com.cydanex.crazychest.util;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numbers and durations as text, in a language's own format, and durations read from the
 * configuration ("15s", "30m", "2h", "1d").
 */
public final class Numbers {

    /** One part of a duration: a whole number with an optional unit (no unit means seconds). */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhd]?)\\s*");
    private static final String[] SUFFIXES = {"", "K", "M", "B", "T"};

    /** Day unit of the server language (general.day-unit); null until the languages load. */
    private static volatile String dayUnit;
    private static volatile String serverLanguage = "en";

    private Numbers() {
    }

    public static void setDayUnit(String unit) {
        dayUnit = unit;
    }

    public static void setServerLanguage(String tag) {
        serverLanguage = tag == null || tag.isBlank() ? "en" : tag;
    }

    /** The default language tag, never null. */
    public static String serverLanguage() {
        return serverLanguage;
    }

    /** An enum name as words: "DIAMOND_ORE" becomes "Diamond Ore". */
    public static String prettify(String enumName) {
        StringBuilder out = new StringBuilder(enumName.length());
        for (String word : enumName.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
        }
        return out.toString();
    }

    public static String plain(double value) {
        return plain(value, null);
    }

    /** A full number, grouped, with at most two decimals and no trailing zeros. */
    public static String plain(double value, String languageTag) {
        NumberFormat format = NumberFormat.getNumberInstance(locale(languageTag));
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    public static String integer(long value) {
        return integer(value, null);
    }

    /** A grouped whole number. */
    public static String integer(long value, String languageTag) {
        return NumberFormat.getIntegerInstance(locale(languageTag)).format(value);
    }

    public static String compact(double value) {
        return compact(value, null);
    }

    /** An abbreviated number: 1234 becomes "1.2K", 3400000 becomes "3.4M". */
    public static String compact(double value, String languageTag) {
        int unit = 0;
        // 999.95 and up would round to "1000" with one decimal, so it moves to the next unit.
        while (Math.abs(value) >= 999.95 && unit < SUFFIXES.length - 1) {
            value /= 1000;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale(languageTag));
        format.setMaximumFractionDigits(1);
        return format.format(value) + SUFFIXES[unit];
    }

    public static String duration(long seconds) {
        return duration(seconds, dayUnit);
    }

    /** Seconds as "1d 2h 3m 4s", leaving out the zero parts; a null day unit reads "d". */
    public static String duration(long seconds, String dayUnit) {
        if (seconds <= 0) return "0s";
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append(dayUnit == null || dayUnit.isBlank() ? "d" : dayUnit).append(' ');
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        if (rest > 0) out.append(rest).append("s ");
        return out.toString().trim();
    }

    /**
     * Reads a duration such as "15s", "30m", "2h", "1d" or "1h 30m" (a bare number is seconds).
     * Blank, negative, invalid or overflowing text gives the fallback.
     */
    public static long parseSeconds(String text, long fallback) {
        if (text == null || text.isBlank()) return fallback;
        Matcher part = PART.matcher(text.trim().toLowerCase(Locale.ROOT));
        long total = 0;
        int end = 0;
        try {
            while (part.lookingAt()) {
                long unit = switch (part.group(2)) {
                    case "m" -> 60L;
                    case "h" -> 3600L;
                    case "d" -> 86400L;
                    default -> 1L;
                };
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(part.group(1)), unit));
                end = part.end();
                part.region(end, part.regionEnd());
            }
        } catch (ArithmeticException | NumberFormatException tooLarge) {
            return fallback;
        }
        // Anything left unread (or nothing read at all) makes the whole text invalid.
        return end == 0 || end != part.regionEnd() ? fallback : total;
    }

    /** Like {@link #parseSeconds}, in ticks (20 per second); the fallback is already in ticks. */
    public static long parseTicks(String text, long fallback) {
        long seconds = parseSeconds(text, -1);
        return seconds < 0 || seconds > Long.MAX_VALUE / 20 ? fallback : seconds * 20;
    }

    /** The locale of a tag such as "it" or "en_US"; null means the server language. */
    private static Locale locale(String languageTag) {
        String tag = languageTag == null || languageTag.isBlank() ? serverLanguage : languageTag;
        return Locale.forLanguageTag(tag.replace('_', '-'));
    }
}
