/*
 * Checks which language a player's messages use: a language picked with scc lang, otherwise the
 * client locale given on join, otherwise the default from config.yml, with English for any key a
 * language lacks. The picked language is stored, so it outlasts a restart, and it is read back
 * asynchronously on join, which is why each test calls awaitAsync before sending commands. The
 * last test guards the display of a language tag against a Turkish JVM default locale.
 */
package com.cydanex.crazychest.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydanex.crazychest.ServerTest;

import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Languages (job 47): the client's language, the chosen one, the default, and the fallbacks per key. */
class LangTest extends ServerTest {

    @Test
    void anItalianClientReadsItalianFallingBackToEnglishUntilAnotherLanguageIsChosen() throws Exception {
        run("join Marco it_it");
        server.awaitAsync();
        // The permission message exists in Italian, but the unknown-language message is expected
        // in English, which shows that the fallback works per key.
        String out = run("as Marco scc give", "as Marco scc lang xx");
        assertTrue(out.contains("[Marco] [CrazyChest] Non hai il permesso per farlo."), out);
        assertTrue(out.contains("[Marco] [CrazyChest] Unknown language: xx"), out);
        // Choosing en is stored across the restart and then wins over the it_it client locale.
        run("as Marco scc lang en");
        restart();
        run("join Marco it_it");
        server.awaitAsync(); // the stored choice is read back off the main thread on joining
        out = run("as Marco scc give");
        assertTrue(out.contains("[Marco] [CrazyChest] You do not have permission to do that."), out);
    }

    @Test
    void choiceBeatsClientLocaleWhichBeatsTheDefault() throws Exception {
        edit("config.yml", "  default: en", "  default: it");
        run("scc reload");
        // With the default set to it, the de_de client is expected to get the Italian default, and
        // the en_us client English.
        run("join Hans de_de", "join Amy en_us", "join Marco it_it");
        server.awaitAsync();
        String out = run("as Marco scc lang en",
                "as Hans scc give", "as Amy scc give", "as Marco scc give", "scc give Nobody sellchest");
        assertTrue(out.contains("[Hans] [CrazyChest] Non hai il permesso per farlo."), out);
        assertTrue(out.contains("[Amy] [CrazyChest] You do not have permission to do that."), out);
        assertTrue(out.contains("[Marco] [CrazyChest] You do not have permission to do that."), out);
        // The console has no player, so its messages use the default language.
        assertTrue(out.contains("[CrazyChest] Giocatore Nobody non trovato."), out);
        // Without per-player languages the client locale no longer counts; the choice still does.
        edit("config.yml", "  per-player: true", "  per-player: false");
        // After the reload with per-player off, players already online switch at once.
        out = run("scc reload", "as Amy scc give", "as Marco scc give");
        assertTrue(out.contains("[Amy] [CrazyChest] Non hai il permesso per farlo."), out);
        assertTrue(out.contains("[Marco] [CrazyChest] You do not have permission to do that."), out);
    }

    @Test
    void aLanguageWithoutDisplayNameShowsItsTagInCapitalsWhateverTheServerLocale() throws Exception {
        // A new language file holding only a prefix has no display name.
        Files.writeString(folder.resolve("plugins/ShadowCrazyChest/lang/fi.yml"), "prefix: \"[CC] \"\n");
        Locale before = Locale.getDefault();
        // Under Turkish rules an upper-cased i becomes a dotted capital I, so "FI" only appears if
        // the tag is capitalised without regard to the locale; the finally block restores the
        // default for later tests.
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            String out = run("scc reload", "join Alex", "as Alex scc lang");
            assertTrue(out.contains("[Alex] fi - FI ("), out);
        } finally {
            Locale.setDefault(before);
        }
    }
}
