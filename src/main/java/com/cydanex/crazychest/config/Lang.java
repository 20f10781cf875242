package com.cydanex.crazychest.config;

import com.cydanex.crazychest.util.ColorUtil;
import com.cydanex.crazychest.util.Numbers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Language manager: one <code>lang/&lt;tag&gt;.yml</code> file per language, with fallback to the jar
 * defaults.
 *
 * <h3>Lookup order for a text</h3>
 *
 * <ol>
 *   <li>The file of the language chosen for the viewer (provided by the override lookup).</li>
 *   <li>If no choice: the Minecraft client language of the player (e.g. {@code de_de} → file {@code de}) —
 *       only if {@code language.per-player} is enabled.</li>
 *   <li>The {@code language.default} file (site-wide fallback).</li>
 *   <li>{@code en}.</li>
 *   <li>Otherwise <code>[lang: path]</code> so the gap becomes visible at once.</li>
 * </ol>
 *
 * <p><b>Prefix</b>: every message gets the prefix of the language that will show it, via {@link #prefixed}.</p>
 *
 * <p><b>Templates with arguments</b>: put tokens such as <code>%name%</code> in the text and fill them via
 * {@link #get(CommandSender, String, Object...)}; the substitutions are applied first and the colors once
 * afterwards.</p>
 */
public final class Lang {

    private final Plugin plugin;
    private final ConfigManager config;

    /**
     * Replaced as a whole by load(), never edited in place, so readers see either the old or the
     * new set of files.
     */
    private volatile Map<String, LangFile> files = new LinkedHashMap<>();
    private volatile String defaultTag = "en";
    private boolean perPlayer = true;

    // The viewers' chosen languages, set from the outside via setOverrideLookup.
    // A function keeps this class decoupled from the storage.
    private Function<UUID, String> overrideLookup = uuid -> null;

    /** Keys already warned "missing everywhere": otherwise it would flood the log on every use. */
    private final Set<String> warnedMissing = ConcurrentHashMap.newKeySet();

    public Lang(Plugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Links the viewer's language lookup to the data storage.
     */
    public void setOverrideLookup(Function<UUID, String> lookup) {
        this.overrideLookup = lookup == null ? uuid -> null : lookup;
    }

    // ---------------------------------------------------------------- caricamento

    /**
     * Loads every language file in the folder.
     */
    public void load() {
        // Built in a fresh map so lookups running during a reload keep using the previous files
        // until the swap.
        Map<String, LangFile> loaded = new LinkedHashMap<>();
        File folder = new File(plugin.getDataFolder(), "lang");

        // A failure is only logged; listFiles then returns null, which the check below handles.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the lang/ folder.");
        }

        // Materialize the bundled languages.
        for (String bundled : new String[]{"it", "en"}) {
            File file = new File(folder, bundled + ".yml");
            // Only copied when absent, so an edited file on disk is never overwritten.
            if (!file.exists()) {
                plugin.saveResource("lang/" + bundled + ".yml", false);
            }
        }

        // Load EVERY .yml found: including custom languages.
        File[] found = folder.listFiles((dir, fileName) -> fileName.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (found != null) {
            for (File file : found) {
                String name = file.getName();
                // Strips the 4 characters of ".yml" and lowercases, e.g. "DE.yml" becomes "de".
                // Two names that differ only by case share a tag, and the one listed later
                // replaces the earlier.
                String tag = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
                loaded.put(tag, LangFile.load(plugin, tag, file));
            }
        }

        // Lowercased to match the tags built above.
        String requestedDefault = config.getConfig().getString("language.default", "en").toLowerCase(Locale.ROOT);
        perPlayer = config.getConfig().getBoolean("language.per-player", true);

        // If the default language file is missing, fall back to en, otherwise whatever is there.
        String resolvedDefault = requestedDefault;
        if (!loaded.containsKey(resolvedDefault)) {
            plugin.getLogger().warning("language.default = '" + resolvedDefault
                    + "' but lang/" + resolvedDefault + ".yml does not exist: using 'en'.");
            // Order: "en" if loaded, then the first file listed, then "en" even with no file, in
            // which case every lookup misses and shows the missing-text mark.
            resolvedDefault = loaded.containsKey("en") ? "en" : loaded.keySet().stream().findFirst().orElse("en");
        }

        // Everything ready: publish it in one go.
        this.files = loaded;
        // Set only after the map is complete, together with the new files.
        this.defaultTag = resolvedDefault;

        // Shared number settings, in the server language.
        LangFile defaultFile = loaded.get(resolvedDefault);
        // Must run after the files are published, since lookupIn reads this.files; the value is
        // null when the key is missing everywhere.
        Numbers.setDayUnit(lookupIn(defaultFile, "general.day-unit"));
        Numbers.setServerLanguage(resolvedDefault);
        // Cleared so gaps are reported once more after a reload.
        warnedMissing.clear();

        plugin.getLogger().info("Languages loaded: " + String.join(", ", loaded.keySet())
                + " (default: " + resolvedDefault + ", per player: " + (perPlayer ? "yes" : "no") + ").");
    }

    /** Full rebuild. */
    public void reload() {
        load();
    }

    public Map<String, LangFile> files() {
        return files;
    }

    public String defaultTag() {
        return defaultTag;
    }

    public boolean isKnownTag(String tag) {
        // Case-insensitive: "DE" matches the tag "de".
        return tag != null && files.containsKey(tag.toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- risoluzione

    /**
     * Resolves the language tag for this viewer.
     *
     * @return the tag, never <code>null</code>
     */
    public String tagFor(CommandSender sender) {
        if (sender instanceof Player player) {
            String choice = overrideLookup.apply(player.getUniqueId());
            // The stored choice is not lowercased, so it only matches when saved as a lowercase
            // tag; an unknown tag falls through.
            if (choice != null && files.containsKey(choice)) return choice;

            // The client language counts only when there is no valid stored choice.
            if (perPlayer) {
                String client = clientTag(player);
                if (client != null && files.containsKey(client)) return client;
            }
        }
        return defaultTag;
    }

    /**
     * The language part of the player's client locale (<code>it_it</code> → <code>it</code>).
     */
    private String clientTag(Player player) {
        // Throwable also covers errors raised when locale() does not exist on the running server.
        try {
            Locale locale = player.locale();
            // e.g. a locale de_DE gives "de".
            return locale == null ? null : locale.getLanguage().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null; // very old API: ignore the per-player part
        }
    }

    public LangFile file(CommandSender sender) {
        LangFile resolved = files.get(tagFor(sender));
        // Can still be null when even the default tag has no file.
        return resolved != null ? resolved : files.get(defaultTag);
    }

    /**
     * The file of a specific language, or the default language's file if it does not exist.
     */
    public LangFile fileByTag(String tag) {
        // A null tag becomes an empty key so it falls through to the default file.
        LangFile resolved = files.get(tag == null ? "" : tag.toLowerCase(Locale.ROOT));
        return resolved != null ? resolved : files.get(defaultTag);
    }

    private String lookup(CommandSender sender, String path) {
        return lookupIn(file(sender), path);
    }

    /**
     * Searches the chosen file, then the site default, then <code>en</code>.
     */
    private String lookupIn(LangFile chosen, String path) {
        String text = chosen == null ? null : chosen.string(path);
        if (text != null) return text;

        LangFile sitewide = files.get(defaultTag);
        // Identity checks skip a file already searched, e.g. when the viewer's language is the
        // default.
        if (sitewide != null && sitewide != chosen) {
            text = sitewide.string(path);
            if (text != null) return text;
        }

        LangFile english = files.get("en");
        // Skipped when English was already searched as the chosen or default file.
        if (english != null && english != chosen && english != sitewide) {
            text = english.string(path);
            if (text != null) return text;
        }

        return null;
    }

    /**
     * Like {@link #lookup(CommandSender, String)}, but handles text lists.
     */
    private List<String> lookupList(CommandSender sender, String path) {
        return lookupListIn(file(sender), path);
    }

    private List<String> lookupListIn(LangFile chosen, String path) {
        List<String> list = chosen == null ? null : chosen.stringList(path);
        if (list != null) return list;

        LangFile sitewide = files.get(defaultTag);
        if (sitewide != null && sitewide != chosen) {
            list = sitewide.stringList(path);
            if (list != null) return list;
        }

        LangFile english = files.get("en");
        // Searched even when it is the chosen file; a second miss still ends in null.
        if (english != null) {
            list = english.stringList(path);
            if (list != null) return list;
        }

        return null;
    }

    // ---------------------------------------------------------------- text

    /**
     * Text in the viewer's language, colored and with placeholder substitutions applied.
     * <p>If the path is missing everywhere: <code>[lang: path]</code> and one line in the log
     * (only the first time).</p>
     */
    public String get(CommandSender sender, String path, Object... replacements) {
        String text = lookup(sender, path);
        if (text == null) return missing(path);
        // Substitutions come before coloring, so "&" codes inside a value are colored too, e.g. a
        // value "&aBob" shows green.
        return ColorUtil.color(apply(text, replacements));
    }

    /**
     * The visible mark of a gap, and the single log warning for it.
     */
    private String missing(String path) {
        // add returns false for a path already seen, so each gap is logged once until the next
        // load.
        if (warnedMissing.add(path)) {
            plugin.getLogger().warning("Missing text '" + path + "' in every language file and in the jar.");
        }
        return ColorUtil.color("&c[lang: " + path + "]");
    }

    /**
     * Like {@link #get}, but prepends the viewer's prefix (the one of their language).
     */
    public String prefixed(CommandSender sender, String path, Object... replacements) {
        String text = lookup(sender, path);
        if (text == null) return missing(path);
        // The prefix is joined before coloring so its "&" codes are translated; substitutions
        // apply only to the text, not the prefix.
        return ColorUtil.color(prefix(sender) + apply(text, replacements));
    }

    // ---------------------------------------------------------------- shortcut numbers / durate

    /**
     * A duration formatted with the day unit read from <code>general.day-unit</code> in the viewer's language.
     */
    public String duration(CommandSender sender, long seconds) {
        // The day unit may be null when the key is missing everywhere.
        return Numbers.duration(seconds, lookup(sender, "general.day-unit"));
    }

    /**
     * A full number formatted for the <b>reader</b>'s language.
     */
    public String number(CommandSender reader, double value) {
        return Numbers.plain(value, tagFor(reader));
    }

    /**
     * A whole number in the <b>reader</b>'s language.
     */
    public String integer(CommandSender reader, long value) {
        return Numbers.integer(value, tagFor(reader));
    }

    /**
     * An abbreviated number in the <b>reader</b>'s language.
     */
    public String compact(CommandSender reader, double value) {
        return Numbers.compact(value, tagFor(reader));
    }

    /**
     * A text list, colored and with substitutions, in the viewer's language.
     */
    public List<String> list(CommandSender sender, String path, Object... replacements) {
        List<String> list = lookupList(sender, path);
        // A missing list yields one visible mark line instead of an empty list.
        if (list == null) return List.of(missing(path));

        List<String> out = new ArrayList<>(list.size());
        for (String line : list) {
            out.add(ColorUtil.color(apply(line, replacements)));
        }
        return out;
    }

    // ---------------------------------------------------------------- chiavi sensate: oggetti

    /**
     * Name of an item (<code>path.name</code>) in the viewer's language.
     */
    public String name(CommandSender sender, String path, Object... replacements) {
        return get(sender, path + ".name", replacements);
    }

    /**
     * Lore of an item (<code>path.lore</code>), colored and with substitutions, in the viewer's language.
     *
     * @return the lore lines, or an empty list if there are none
     */
    public List<String> lore(CommandSender sender, String path, Object... replacements) {
        List<String> lore = lookupList(sender, path + ".lore");
        // Unlike list(), a missing lore gives no mark and no log warning.
        if (lore == null) return List.of();

        List<String> out = new ArrayList<>(lore.size());
        for (String line : lore) {
            out.add(ColorUtil.color(apply(line, replacements)));
        }
        return out;
    }

    // ---------------------------------------------------------------- chiavi sensate: messaggi

    /**
     * Sends a chat message with the <b>viewer's</b> prefix.
     *
     * <p>If the text exists but is empty, no message is sent.</p>
     */
    public void send(CommandSender sender, String key, Object... replacements) {
        String text = lookup(sender, key);
        // Only an existing empty text suppresses the message; a missing one still sends the mark
        // via prefixed().
        if (text != null && text.isEmpty()) return; // lasciato vuoto di proposito

        sender.sendMessage(prefixed(sender, key, replacements));
    }

    /**
     * The template of the viewer's language <b>before</b> any substitution, with its placeholders intact.
     * Uses the same lookup as {@link #get} (viewer → default → en → <code>null</code>).
     */
    public String raw(CommandSender sender, String key) {
        return lookup(sender, key);
    }

    /**
     * Sends a given text (not a key) with the viewer's prefix: <code>&</code> colors and placeholder
     * substitutions applied.  If it is null or empty, it sends nothing.
     */
    public void sendText(CommandSender sender, String text, Object... replacements) {
        // Nothing is looked up here; the text is used as given.
        if (text == null || text.isEmpty()) return;

        sender.sendMessage(ColorUtil.color(prefix(sender) + apply(text, replacements)));
    }

    /**
     * Sends a text WITHOUT the prefix.  If the text exists but is empty, nothing is sent.
     */
    public void sendRaw(CommandSender sender, String key, Object... replacements) {
        String text = lookup(sender, key);
        if (text != null && text.isEmpty()) return; // lasciato vuoto di proposito

        sender.sendMessage(get(sender, key, replacements));
    }

    /**
     * Sends a text list <b>line by line</b>, without prefix.
     */
    public void sendList(CommandSender sender, String path, Object... replacements) {
        for (String line : list(sender, path, replacements)) {
            sender.sendMessage(line);
        }
    }

    /**
     * Shared (non per-viewer) text in the default language (with fallback to en).  No prefix.
     */
    public String shared(String path, Object... replacements) {
        // The default file may be absent; lookupIn accepts a null file and tries "en".
        String text = lookupIn(files.get(defaultTag), path);
        if (text == null) return missing(path);
        return ColorUtil.color(apply(text, replacements));
    }

    /**
     * Like {@link #shared}, but for lists; an empty list if the path is missing.
     */
    public List<String> sharedList(String path, Object... replacements) {
        List<String> lines = lookupListIn(files.get(defaultTag), path);
        // A missing path gives an empty list, not a mark.
        if (lines == null) return List.of();

        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(ColorUtil.color(apply(line, replacements)));
        }
        return out;
    }

    /**
     * A text for the <b>log/console</b>: English when available, with no color codes.
     */
    public String console(String path, Object... replacements) {
        LangFile english = files.get("en");
        // English first; otherwise the default-language text, and with that the missing mark,
        // stripped of colors.
        String text = english == null ? null : lookupIn(english, path);
        if (text == null) return ColorUtil.strip(shared(path, replacements));
        return ColorUtil.strip(ColorUtil.color(apply(text, replacements)));
    }

    // ---------------------------------------------------------------- interno

    /**
     * The prefix of the language that will show a message.
     */
    public String prefix(CommandSender sender) {
        String text = lookup(sender, "prefix");
        // The config prefix is used only when no language file has "prefix"; empty when both are
        // missing.
        return text != null ? text : config.getConfig().getString("prefix", "");
    }

    /**
     * Token → value substitution, with the replacements given as pairs.
     */
    private static String apply(String text, Object... replacements) {
        if (replacements == null || replacements.length == 0) return text;

        String result = text;
        // Reads pairs token, value; a trailing odd element is ignored, e.g. ("%a%", 1, "%b%")
        // replaces only %a%.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String token = String.valueOf(replacements[i]);
            // A null value removes the token.
            String value = replacements[i + 1] == null ? "" : String.valueOf(replacements[i + 1]);
            // Applied in order, so a later token is also replaced inside values already inserted:
            // ("%a%", "%b%", "%b%", "x") turns "%a%" into "x".
            result = result.replace(token, value);
        }
        return result;
    }
}
