package com.cydanex.crazychest.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A language file: a YAML whose fallback is the jar default of THE SAME language, if one is bundled.
 *
 * <p>The bundled default (or English, for languages not bundled with the jar) also serves as a
 * <b>reference</b>: {@link #completionPercent()} compares the file against it.</p>
 */
public final class LangFile {

    private final String tag;
    private final String displayName;
    private final YamlConfiguration yaml;
    /** Default of THE SAME language, also used for lookups. */
    private final YamlConfiguration bundled;
    /** Reference for tracking the translation.  The language's own default; if
     * that one does not exist (custom language), English. */
    private final YamlConfiguration reference;

    private LangFile(String tag, YamlConfiguration yaml, YamlConfiguration bundled) {
        // The bundled default also serves as the completion reference.
        this(tag, yaml, bundled, bundled);
    }

    private LangFile(String tag, YamlConfiguration yaml, YamlConfiguration bundled,
                     YamlConfiguration reference) {
        this.tag = tag;
        this.yaml = yaml;
        this.bundled = bundled;
        this.reference = reference;

        String name = yaml.getString("meta.display-name");
        if (name == null && bundled != null) name = bundled.getString("meta.display-name");
        // e.g. tag "de" without meta.display-name shows "DE".
        this.displayName = name != null ? name : tag.toUpperCase(Locale.ROOT);
    }

    /**
     * Package-private factory for a file built in memory.
     */
    static LangFile of(String tag, YamlConfiguration yaml, YamlConfiguration bundled) {
        return new LangFile(tag, yaml, bundled);
    }

    /**
     * Loads a file from disk, using the jar default as defaults.
     */
    static LangFile load(Plugin plugin, String tag, File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration bundled = null;

        try (InputStream defaults = plugin.getResource("lang/" + tag + ".yml")) {
            if (defaults != null) {
                bundled = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8));
                // With defaults set, the YAML getters fall back to the bundled file for missing
                // keys.
                yaml.setDefaults(bundled);
                // Keeps the defaults out of the file's own contents, so the completion count sees
                // only what the file holds.
                yaml.options().copyDefaults(false);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the defaults of lang/" + tag + ".yml", e);
        }

        // Reference for completeness: the language's own default if it is bundled, otherwise English.
        YamlConfiguration reference = bundled;
        if (reference == null) {
            // A language with no bundled default is measured against English.
            try (InputStream english = plugin.getResource("lang/en.yml")) {
                if (english != null) {
                    reference = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(english, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        }

        return new LangFile(tag, yaml, bundled, reference);
    }

    public String tag() {
        return tag;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The text at the path (file, then the bundled default of the same language), or <code>null</code>
     * if the key is missing in both.
     */
    public String string(String path) {
        String text = yaml.getString(path);
        // Needed for files built by of(), which have no defaults attached.
        if (text == null && bundled != null) text = bundled.getString(path);
        return text;
    }

    /**
     * A text list from the file, then from the bundled default.  A single stored line is
     * promoted to a list with a single element, so callers treat it the same way.
     */
    public List<String> stringList(String path) {
        if (yaml.isList(path)) return yaml.getStringList(path);
        if (bundled != null && bundled.isList(path)) return bundled.getStringList(path);

        String single = string(path);
        // A single string becomes a one-element list; null when the path is missing in both.
        return single == null ? null : List.of(single);
    }

    /**
     * True if the path exists in the file or in the bundled default.
     */
    public boolean has(String path) {
        return string(path) != null || yaml.isList(path)
                || (bundled != null && bundled.isList(path));
    }

    /**
     * Percentage of the reference's leaf keys present in the file itself (0-100).
     * <p>Sections are not counted; with no reference the result is 100.</p>
     */
    public int completionPercent() {
        if (reference == null) return 100;

        Set<String> keys = reference.getKeys(true);
        int total = 0;
        int done = 0;

        for (String key : keys) {
            // Sections would inflate the total with keys that hold no text.
            if (reference.isConfigurationSection(key)) continue; // solo le foglie contano

            total++;
            // ignoreDefault is true; otherwise every key present in the bundled default would
            // count as translated.
            if (yaml.contains(key, true)) done++;
        }

        // Rounded to nearest, e.g. 37 of 40 keys gives 92.5, shown as 93; an empty reference
        // counts as 100.
        return total == 0 ? 100 : (int) Math.round(done * 100.0 / total);
    }
}
