package com.cydanex.crazychest.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Colour codes: the files write them with '&amp;', the game reads them with the section sign.
 */
public final class ColorUtil {

    private static final Pattern AMPERSAND = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern SECTION = Pattern.compile("\u00a7[0-9a-fk-orxA-FK-ORX]");

    private ColorUtil() {
    }

    /** Turns "&amp;a" style codes into section-sign codes; codes already translated stay as they are. */
    public static String color(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        var matcher = AMPERSAND.matcher(text);
        while (matcher.find()) {
            // Lowercased, as the game writes its own codes.
            matcher.appendReplacement(out, "\u00a7" + matcher.group(1).toLowerCase());
        }
        return matcher.appendTail(out).toString();
    }

    public static List<String> color(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(color(line));
        }
        return out;
    }

    /** Removes section-sign colour codes, e.g. for the console. */
    public static String strip(String text) {
        return text == null ? null : SECTION.matcher(text).replaceAll("");
    }

    /** A Component from text that is already section-sign coloured; line breaks are kept. */
    public static Component component(String text) {
        return text == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(text);
    }
}
