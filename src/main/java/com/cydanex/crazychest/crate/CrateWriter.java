/*
 * Each public operation reloads crates.yml from disk, changes one path and saves the whole file
 * straight back, so no parsed state is held between calls and each edit is a full read and write.
 * Reward edits go through rewards(), which deep-copies every entry into mutable string-keyed maps,
 * and writeRewards(), which replaces the whole list. A reward is addressed by its position in that
 * config-order list, and the editing methods return without writing when the index is out of
 * range. Crate ids pass through normalise before any path is built.
 */
package com.cydanex.crazychest.crate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Reads and writes crate entries in crates.yml.
 */
public final class CrateWriter {

    private final Plugin plugin;

    public CrateWriter(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Called on every load and save; the bundled default is copied out only when the file is
     * missing, and the false flag means an existing file is never overwritten.
     */
    private File file() {
        File f = new File(plugin.getDataFolder(), "crates.yml");
        if (!f.exists()) {
            plugin.saveResource("crates.yml", false);
        }
        return f;
    }

    public YamlConfiguration load() {
        return YamlConfiguration.loadConfiguration(file());
    }

    /**
     * A failed write is logged at warning level and swallowed, so callers cannot tell that the
     * change was lost.
     */
    public void save(YamlConfiguration data) {
        try {
            data.save(file());
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save crates.yml", ex);
        }
    }

    /** Create a fresh crate entry with default settings. */
    public boolean createCrate(String id, String displayName, String keyName) {
        // The id is normalised before the existence check, so "My Crate" and "my_crate" address
        // the same section; an existing section is left untouched and false is returned.
        id = normalise(id);
        YamlConfiguration data = load();
        if (data.isConfigurationSection("crates." + id)) {
            return false;
        }
        String base = "crates." + id;
        data.set(base + ".display-name", displayName);
        data.set(base + ".permission", "");
        data.set(base + ".animation", "CSGO");
        data.set(base + ".duration", "4s");
        data.set(base + ".broadcast-rare", true);
        data.set(base + ".rewards-per-open", 1);

        data.set(base + ".key.material", "TRIPWIRE_HOOK");
        data.set(base + ".key.name", keyName);
        data.set(base + ".key.glow", true);

        data.set(base + ".preview-item.material", "CHEST");
        data.set(base + ".preview-item.name", displayName);

        data.set(base + ".rewards", new ArrayList<>());
        save(data);
        return true;
    }

    public void deleteCrate(String id) {
        YamlConfiguration data = load();
        // Setting a path to null removes the whole crate section, rewards included.
        data.set("crates." + normalise(id), null);
        save(data);
    }

    /** Set a scalar option under a crate section, e.g. {@code setValue(id, "animation", "CSGO")}. */
    public void setValue(String id, String key, Object value) {
        YamlConfiguration data = load();
        data.set("crates." + normalise(id) + "." + key, value);
        save(data);
    }

    public void setItem(String id, String path, ItemStack item) {
        YamlConfiguration data = load();
        String base = "crates." + normalise(id) + "." + path;
        data.set(base, null);
        data.set(base, item.clone());
        save(data);
    }

    /** A crate's rewards as mutable maps, in config order. */
    public List<Map<String, Object>> rewards(String id) {
        YamlConfiguration data = load();
        List<Map<String, Object>> out = new ArrayList<>();
        // Each entry is copied so that edits made by callers work on private maps, not on the
        // loaded configuration.
        for (Map<?, ?> raw : data.getMapList("crates." + normalise(id) + ".rewards")) {
            out.add(copy(raw));
        }
        return out;
    }

    /**
     * Recurses into nested maps and turns every key into a string with String.valueOf; values that
     * are not maps, such as lists and items, are kept as the same objects.
     */
    private static Map<String, Object> copy(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            Object v = e.getValue();
            out.put(String.valueOf(e.getKey()), v instanceof Map<?, ?> nested ? copy(nested) : v);
        }
        return out;
    }

    /** Write the whole reward list back. */
    private void writeRewards(String id, List<Map<String, Object>> rewards) {
        YamlConfiguration data = load();
        data.set("crates." + normalise(id) + ".rewards", rewards);
        save(data);
    }

    /** Add a reward seeded from the given item. */
    public void addReward(String crateId, ItemStack held) {
        List<Map<String, Object>> rewards = rewards(crateId);
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("id", freeId(rewards, held));
        reward.put("weight", 10);
        reward.put("rare", false);
        // Only a real item adds the items and display fields; a null or air item leaves a reward
        // with just id, weight and rare.
        if (held != null && !held.getType().isAir()) {
            reward.put("items", new ArrayList<>(List.of(held.clone())));
            // The item itself is also the spinner face.
            reward.put("display", held.clone());
        }
        rewards.add(reward);
        writeRewards(crateId, rewards);
    }

    /** Item rewards are named after the material, with a numeric suffix when taken. */
    private static String freeId(List<Map<String, Object>> rewards, ItemStack held) {
        String base = held == null || held.getType().isAir()
                ? "reward" : held.getType().name().toLowerCase(Locale.ROOT);
        String id = base;
        // Suffixes start at 2, so if the list already holds diamond and diamond_2, a held diamond
        // tries diamond, then diamond_2, and ends on diamond_3.
        for (int n = 2; containsId(rewards, id); n++) {
            id = base + "_" + n;
        }
        return id;
    }

    private static boolean containsId(List<Map<String, Object>> rewards, String id) {
        for (Map<String, Object> reward : rewards) {
            // The id is compared with equals, so a stored id that is not a string never counts as
            // taken.
            if (id.equals(reward.get("id"))) {
                return true;
            }
        }
        return false;
    }

    public void removeReward(String crateId, int index) {
        List<Map<String, Object>> rewards = rewards(crateId);
        if (index < 0 || index >= rewards.size()) {
            return;
        }
        rewards.remove(index);
        writeRewards(crateId, rewards);
    }

    /** Set one scalar field of a reward; {@code null} removes the field. */
    public void setRewardValue(String crateId, int index, String key, Object value) {
        List<Map<String, Object>> rewards = rewards(crateId);
        if (index < 0 || index >= rewards.size()) {
            return;
        }
        if (value == null) {
            rewards.get(index).remove(key);
        } else {
            rewards.get(index).put(key, value);
        }
        writeRewards(crateId, rewards);
    }

    /** Write a single payout key: top-level money/xp/xp-levels/tokens/points,
     *  or one entry of the {@code payouts:} map otherwise. A value <= 0 clears it. */
    public void setRewardPayout(String crateId, int index, String currency, double value) {
        List<Map<String, Object>> rewards = rewards(crateId);
        if (index < 0 || index >= rewards.size()) {
            return;
        }
        Map<String, Object> reward = rewards.get(index);
        // These five names are stored at the reward's top level; any other currency name goes into
        // the nested payouts map. Because a value of zero or less removes the key, zero can never
        // be stored.
        if (List.of("money", "xp", "xp-levels", "tokens", "points").contains(currency)) {
            if (value <= 0) {
                reward.remove(currency);
            } else {
                reward.put(currency, value);
            }
        } else {
            Object existing = reward.get("payouts");
            // The payouts map is copied or created fresh, and the key is dropped entirely once its
            // last entry is removed, so no empty payouts map is written.
            Map<String, Object> payouts = existing instanceof Map<?, ?> m ? copy(m) : new LinkedHashMap<>();
            if (value <= 0) {
                payouts.remove(currency);
            } else {
                payouts.put(currency, value);
            }
            if (payouts.isEmpty()) {
                reward.remove("payouts");
            } else {
                reward.put("payouts", payouts);
            }
        }
        writeRewards(crateId, rewards);
    }

    /**
     * Replace a reward's <em>given</em> item list.
     *
     * <p>Does not touch {@code display}, which is what the reward looks like in the spinner.
     */
    public void setRewardItems(String crateId, int index, List<ItemStack> items) {
        List<Map<String, Object>> rewards = rewards(crateId);
        if (index < 0 || index >= rewards.size()) {
            return;
        }
        Map<String, Object> reward = rewards.get(index);
        // An empty list removes the items key instead of storing an empty list.
        if (items.isEmpty()) {
            reward.remove("items");
        } else {
            List<ItemStack> copies = new ArrayList<>(items.size());
            for (ItemStack item : items) {
                copies.add(item.clone());
            }
            reward.put("items", copies);
        }
        writeRewards(crateId, rewards);
    }

    /** Set what the reward renders as. */
    public void setRewardDisplay(String crateId, int index, ItemStack display) {
        List<Map<String, Object>> rewards = rewards(crateId);
        if (index < 0 || index >= rewards.size()) {
            return;
        }
        rewards.get(index).put("display", display.clone());
        writeRewards(crateId, rewards);
    }

    public List<String> rewardCommands(String crateId, int index) {
        List<Map<String, Object>> rewards = rewards(crateId);
        if (index < 0 || index >= rewards.size()) {
            return List.of();
        }
        Object existing = rewards.get(index).get("commands");
        // A missing or non-list value gives a new mutable empty list, while an out-of-range index
        // above gives an immutable one; every element is turned into a string.
        return existing instanceof List<?> list
                ? list.stream().map(String::valueOf).collect(Collectors.toList()) : new ArrayList<>();
    }

    public void setRewardCommands(String crateId, int index, List<String> commands) {
        // An empty list clears the key through setRewardValue's null branch.
        setRewardValue(crateId, index, "commands", commands.isEmpty() ? null : commands);
    }

    public List<String> crateIds() {
        ConfigurationSection section = load().getConfigurationSection("crates");
        // Only the direct children of crates are returned, as a new list; with no crates section
        // the result is an immutable empty list.
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    public static String normalise(String raw) {
        // The text is trimmed and lower-cased, then each character outside a-z, 0-9, underscore
        // and hyphen becomes an underscore, so " My Crate! " gives "my_crate_"; null gives an
        // empty string.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }
}
