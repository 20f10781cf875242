// Stand-in server (the host's part): text helpers for what the server prints.
package stubs.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class StandInText {
    private StandInText() {
    }

    /** Legacy section-coloured text of a component. */
    public static String legacy(Component component) {
        return component == null ? null : LegacyComponentSerializer.legacySection().serialize(component);
    }

    /** A component from section-coloured text. */
    public static Component component(String legacy) {
        return legacy == null ? null : LegacyComponentSerializer.legacySection().deserialize(legacy);
    }

    /** The text without colour and format codes (section codes, including the hex form). */
    public static String strip(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    /** A component as plain text. */
    public static String plain(Component component) {
        return strip(legacy(component));
    }
}
