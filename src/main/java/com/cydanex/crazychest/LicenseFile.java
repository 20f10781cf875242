package com.cydanex.crazychest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The {@code license.yml} seeded into the data folder on first load.
 *
 * <p>A fully commented file with an empty key line: the key goes in, or the
 * in-game activation command writes the file itself, or the key is placed in
 * {@code plugins/ShadowControl/licenses.yml}.
 */
public final class LicenseFile {

    /**
     * Static methods only; never instantiated.
     */
    private LicenseFile() {}

    /**
     * Creates the seed file if it is missing: never overwrites an existing file.
     *
     * @param dataFolder the data folder to seed
     * @param display    the plugin name, as shown in the file's header
     * @param commandLabel the plugin's command label, for the in-game activation line
     * @param log        a logger reporting a failure, or {@code null}
     */
    public static void ensure(File dataFolder, String display, String commandLabel, Logger log) {
        // Nothing is thrown to the caller. A failure is only logged, and it is silent when log is
        // null.
        try {
            if (dataFolder == null) {
                return;
            }
            File file = new File(dataFolder, "license.yml");
            // An existing file is left as it is, even an edited one or one holding a key.
            if (file.exists()) {
                return;
            }
            // A data folder that cannot be created ends the method without a log line.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                return;
            }
            // Locale.ROOT keeps the derived names independent of the server's locale, so
            // "ShadowCrazyChest" gives SHADOWCRAZYCHEST_LICENSE and -Dshadowcrazychest.license.
            // The final "" makes the file end with a newline.
            String yaml = String.join("\n",
                    "# =====================================================================",
                    "#  " + display + " - license.yml",
                    "#",
                    "#  This is where the licence key goes. One line, between the quotes:",
                    "#",
                    "#      key: \"XXXX.XXXXXXXX...\"",
                    "#",
                    "#  Or activate it in game, and the plugin writes this file by itself:",
                    "#      /" + commandLabel + " license activate <key>",
                    "#",
                    "#  Running the whole Shadow suite? Put every key in ONE file instead,",
                    "#  one line per product, and leave this one empty:",
                    "#      plugins/ShadowControl/licenses.yml   ->   "
                            + display.toLowerCase(Locale.ROOT) + ": \"<key>\"",
                    "#",
                    "#  Where the key is looked for, in order: the environment variable",
                    "#  " + display.toUpperCase(Locale.ROOT) + "_LICENSE, the JVM property -D"
                            + display.toLowerCase(Locale.ROOT) + ".license,",
                    "#  this file, then plugins/ShadowControl/licenses.yml.",
                    "#",
                    "#  Without a key the plugin runs as the Free edition. Nothing is ever",
                    "#  deleted: what the Free edition does not load stays on disk and comes",
                    "#  back the moment a key arrives.",
                    "#",
                    "#  Keep this file private: it is worth exactly what the licence is worth.",
                    "# =====================================================================",
                    "key: \"\"",
                    "");
            // Creates the file and writes it as UTF-8.
            Files.writeString(file.toPath(), yaml, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException cause) {
            // Only the message is logged, not the stack trace.
            if (log != null) {
                log.warning("Could not write license.yml: " + cause.getMessage());
            }
        }
    }
}
