package com.cydanex.crazychest.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings the user's copies of the shipped files up to the running version: keys the shipped file
 * gained are added and renamed keys move. Where the jar holds the earlier shipped texts, a value
 * the user never changed follows the new default (or goes, when the new file drops it); any other
 * user value is kept. A file is backed up before it is rewritten, every change is logged, and
 * writeReport lists this start's changes in the PORTING file.
 */
public final class ConfigPorter {

    /**
     * Jar folder of earlier shipped texts: history/versions.txt names the versions, one a line,
     * and history/&lt;version&gt;/&lt;file&gt; holds that version's text of a file.
     */
    private static final String HISTORY = "history/";

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    private final Map<String, String> renames;
    private final Map<String, String> notes;
    /** Paths (with everything under them) left exactly as the user has them. */
    private final Set<String> untouched;
    private final Consumer<String> log;
    /** Names this start's backup folder and dates the report. */
    private final String started = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
    private final List<String> report = new ArrayList<>();

    public ConfigPorter(File dataFolder, String pluginName, String version, Map<String, String> renames,
                        Map<String, String> notes, Set<String> untouched, Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.renames = renames;
        this.notes = notes;
        this.untouched = untouched;
        this.log = log;
    }

    /** The earlier shipped texts of a file found in the jar; empty when it holds none. */
    public static List<String> history(Function<String, String> readResource, String fileName) {
        List<String> texts = new ArrayList<>();
        String index = readResource.apply(HISTORY + "versions.txt");
        if (index == null) return texts;
        for (String earlier : index.split("\\R")) {
            String text = earlier.isBlank() ? null : readResource.apply(HISTORY + earlier.trim() + "/" + fileName);
            if (text != null) texts.add(text);
        }
        return texts;
    }

    /**
     * Ports the user's copy of one shipped file. Nothing happens when the jar lacks the file
     * (shippedText null) or the user has no copy of it.
     */
    public void port(String fileName, String shippedText, List<String> history) throws IOException {
        File file = new File(dataFolder, fileName);
        if (shippedText == null || !file.isFile()) return;
        YamlConfiguration user = parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        YamlConfiguration shipped = parse(shippedText);
        List<YamlConfiguration> earlier = new ArrayList<>();
        for (String text : history) {
            earlier.add(parse(text));
        }
        List<String> changes = new ArrayList<>();

        // Renamed paths move with the user's value, in the file that now ships the new path.
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            String from = rename.getKey();
            String to = rename.getValue();
            if (!user.contains(from) || user.contains(to) || !shipped.contains(to) || kept(from) || kept(to)) continue;
            copy(user, from, user, to);
            user.set(from, null);
            changes.add(change("renamed " + from + " to " + to, from));
        }

        // A value equal to one an earlier version shipped was never changed by the user, so it
        // follows the new default; with no history nothing here runs.
        for (String path : user.getKeys(true)) {
            if (earlier.isEmpty() || kept(path) || user.isConfigurationSection(path)) continue;
            Object value = user.get(path);
            if (earlier.stream().noneMatch(old -> Objects.equals(value, old.get(path)))) continue;
            if (!shipped.contains(path)) {
                user.set(path, null);
                changes.add(change("removed " + path, path));
            } else if (!shipped.isConfigurationSection(path) && !Objects.equals(value, shipped.get(path))) {
                user.set(path, shipped.get(path));
                changes.add(change("updated " + path, path));
            }
        }

        // New shipped paths are added; one an earlier version shipped too was taken out by the
        // user and stays out.
        for (String path : shipped.getKeys(true)) {
            if (user.contains(path) || kept(path) || earlier.stream().anyMatch(old -> old.contains(path))) continue;
            copy(shipped, path, user, path);
            changes.add(change("added " + path, path));
        }

        if (changes.isEmpty()) return;
        File backup = new File(dataFolder, "backups/" + started + "/" + fileName);
        Files.createDirectories(backup.toPath().getParent());
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        user.save(file);
        record(fileName + ": backup of the earlier file in " + dataFolder.toPath().relativize(backup.toPath()));
        for (String line : changes) {
            record(fileName + ": " + line);
        }
    }

    /** Writes this start's changes to the PORTING file; a start without changes leaves it alone. */
    public void writeReport() throws IOException {
        if (report.isEmpty()) return;
        List<String> lines = new ArrayList<>();
        lines.add(pluginName + " " + version + ": changes made to your files at the start of " + started);
        lines.addAll(report);
        Files.write(new File(dataFolder, "PORTING.txt").toPath(), lines, StandardCharsets.UTF_8);
    }

    private void record(String line) {
        report.add(line);
        log.accept(line);
    }

    /** The change, with the note of its path (or of a path above it) when there is one. */
    private String change(String what, String path) {
        for (String at = path; !at.isEmpty(); at = at.contains(".") ? at.substring(0, at.lastIndexOf('.')) : "") {
            String note = notes.get(at);
            if (note != null) return what + " - " + note;
        }
        return what;
    }

    private boolean kept(String path) {
        return untouched.stream().anyMatch(root -> path.equals(root) || path.startsWith(root + "."));
    }

    /** Copies a value, or a whole section leaf by leaf, from one path to another. */
    private static void copy(ConfigurationSection from, String path, ConfigurationSection to, String target) {
        if (!from.isConfigurationSection(path)) {
            to.set(target, from.get(path));
            return;
        }
        to.createSection(target);
        ConfigurationSection section = from.getConfigurationSection(path);
        for (String key : section.getKeys(true)) {
            if (!section.isConfigurationSection(key)) to.set(target + "." + key, section.get(key));
        }
    }

    /** A broken file is reported, never taken for an empty one (which would get every default). */
    private static YamlConfiguration parse(String text) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
        } catch (InvalidConfigurationException broken) {
            throw new IOException("not valid YAML: " + broken.getMessage(), broken);
        }
        return yaml;
    }
}
