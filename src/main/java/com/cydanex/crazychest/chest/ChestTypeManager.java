/*
 * Holds the loaded chest types, keyed by lower-case id in file order, and rewrites chesttypes.yml
 * for admin edits. load builds a new map from the types section and swaps it in. It then
 * recomputes two summaries: the largest SELL-mode collect radius and whether any type has effects
 * on. Every edit, the level editor included, reloads the file, sets one path, saves and reloads
 * the types, so memory follows the file after each change. Level edits read the whole levels list,
 * change it and write it all back.
 */
package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.license.Licensing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Registre des types de coffre lus depuis chesttypes.yml.
 */
public final class ChestTypeManager {

    private final Plugin plugin;
    /**
     * Volatile so that readers on other threads see the new map once load assigns it. load builds
     * a fresh map and swaps it in rather than editing this one.
     */
    private volatile Map<String, ChestType> types = new LinkedHashMap<>();
    /** Plus grand rayon de ramassage accessible parmi les types SELL. */
    private int maxCollectRadius;

    /** Au moins un type a ses effets activés. */
    private boolean anyEffects;

    public ChestTypeManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        Map<String, ChestType> loaded = new LinkedHashMap<>();
        File file = new File(plugin.getDataFolder(), "chesttypes.yml");
        if (!file.exists()) {
            // On first run, copies the bundled default file out without overwriting anything.
            plugin.saveResource("chesttypes.yml", false);
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection typesSection = config.getConfigurationSection("types");
        if (typesSection != null) {
            for (String typeId : typesSection.getKeys(false)) {
                ConfigurationSection section = typesSection.getConfigurationSection(typeId);
                if (section == null) {
                    continue;
                }
                // Lower-cased so lookups through getType and has match. Ids that differ only in
                // case collapse into one, and the later one wins.
                String id = typeId.toLowerCase(Locale.ROOT);
                try {
                    loaded.put(id, ChestType.fromConfig(id, section));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Could not load the chest type '" + typeId + "'", e);
                }
            }
        }
        this.types = loaded;
        // Reset so that a radius from a removed type does not survive a reload. Only SELL types
        // count, at their full-level radius.
        this.maxCollectRadius = 0;
        this.anyEffects = loaded.values().stream().anyMatch(type -> type.getEffects().enabled());
        for (ChestType type : loaded.values()) {
            if (type.getStorageMode() == ChestType.StorageMode.SELL) {
                maxCollectRadius = Math.max(maxCollectRadius, type.getMaxCollectRadius());
            }
        }
        if (loaded.isEmpty()) {
            plugin.getLogger().severe("chesttypes.yml defines no chest type at all: "
                + "the chest features stay idle until you add at least one.");
        } else {
            plugin.getLogger().info("Loaded " + loaded.size() + " chest types: "
                + String.join(", ", loaded.keySet()) + ".");
        }
    }

    public void reload() {
        load();
    }

    /** Écrit une valeur du type dans chesttypes.yml puis recharge les types. */
    public void setValue(String typeId, String path, Object value) {
        // The file is read again here, so changes made on disk since the last load are kept.
        File file = new File(plugin.getDataFolder(), "chesttypes.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("types." + typeId + "." + path, value);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save chesttypes.yml", e);
        }
        // Runs even when saving failed, in which case the reload shows the file as it stood
        // before.
        reload();
    }

    // --- Éditeur des niveaux d'améliorations (panneau d'un type) -------------

    public List<Map<String, Object>> levels(String typeId) {
        File file = new File(plugin.getDataFolder(), "chesttypes.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<Map<String, Object>> levels = new ArrayList<>();
        // Keys are turned into strings so that callers can put values by name.
        for (Map<?, ?> raw : config.getMapList("types." + typeId + ".levels")) {
            Map<String, Object> level = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                level.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            levels.add(level);
        }
        return levels;
    }

    /** Réécrit toute la liste des niveaux. */
    private void writeLevels(String typeId, List<Map<String, Object>> levels) {
        setValue(typeId, "levels", levels);
    }

    /**
     * An out-of-range index changes nothing and writes nothing.
     */
    public void setLevelValue(String typeId, int index, String key, Object value) {
        List<Map<String, Object>> levels = levels(typeId);
        if (index < 0 || index >= levels.size()) {
            return;
        }
        levels.get(index).put(key, value);
        writeLevels(typeId, levels);
    }

    /** Une amélioration de plus : le coût double et les multiplicateurs glissent. */
    public void addLevel(String typeId) {
        // Example: a last level with cost 5000, sell 1.10 and interval 0.90 gives cost 10000, sell
        // 1.25 and interval 0.80, and the interval stops at 0.1. Missing values in the last level
        // use 5000 and 1.0, and the new level's bonus-radius is 0.
        List<Map<String, Object>> levels = levels(typeId);
        Map<String, Object> next = new LinkedHashMap<>();
        if (levels.isEmpty()) {
            next.put("cost", 5000.0);
            next.put("sell-multiplier", 1.10);
            next.put("interval-multiplier", 0.90);
            next.put("bonus-radius", 0);
        } else {
            Map<String, Object> last = levels.get(levels.size() - 1);
            next.put("cost", number(last.get("cost"), 5_000.0) * 2.0);
            next.put("sell-multiplier", number(last.get("sell-multiplier"), 1.0) + 0.15);
            next.put("interval-multiplier", Math.max(0.1, number(last.get("interval-multiplier"), 1.0) - 0.10));
            next.put("bonus-radius", 0);
        }
        levels.add(next);
        writeLevels(typeId, levels);
    }

    public void removeLevel(String typeId, int index) {
        List<Map<String, Object>> levels = levels(typeId);
        if (index < 0 || index >= levels.size()) {
            return;
        }
        levels.remove(index);
        writeLevels(typeId, levels);
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number n ? n.doubleValue() : fallback;
    }

    /** Édite le prix d'un item dans le barème du type : `custom` = la clé d'un item
     *  personnalisé, sinon le matériau vanilla. Un prix nul ou négatif retire l'entrée. */
    public void setTypePrice(String typeId, String key, double price, boolean custom) {
        // Goes through setValue, so the file is saved and the types are reloaded.
        setValue(typeId, (custom ? "custom-item-prices." : "material-prices.") + key,
                price <= 0 ? null : Double.valueOf(price));
    }

    /** Au moins un type a ses effets activés. */
    public boolean anyEffects() {
        return anyEffects;
    }

    /** Plus grand rayon de ramassage accessible parmi les types SELL. */
    public int maxCollectRadius() {
        return maxCollectRadius;
    }

    public Optional<ChestType> getType(String id) {
        // A null id turns into an empty lookup and gives an empty Optional.
        return Optional.ofNullable(types.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Résout un identifiant persisté : à défaut, le type « sellchest », sinon le
     * premier type connu.
     */
    public ChestType getTypeOrDefault(String id) {
        ChestType type = types.get(id == null ? "" : id.toLowerCase(Locale.ROOT));
        if (type != null) {
            return type;
        }
        ChestType sell = types.get("sellchest");
        // Returns null only when no type loaded.
        return sell != null ? sell : types.values().stream().findFirst().orElse(null);
    }

    public boolean has(String id) {
        return id != null && types.containsKey(id.toLowerCase(Locale.ROOT));
    }

    /** Identifiants disponibles. */
    public Set<String> getTypeIds() {
        // A key view of the map current at call time; a later reload does not change it.
        return types.keySet();
    }

    /**
     * Vrai si la licence autorise le type à son rang dans le fichier.
     */
    public boolean isUsable(String typeId) {
        int index = 0;
        for (String id : types.keySet()) {
            // The position counts loaded types in file order, leaving out skipped ones. typeId is
            // compared exactly, so it must be the lower-case id; unknown ids give false.
            if (id.equals(typeId)) return Licensing.limits().allowsChestType(index);
            index++;
        }
        return false;
    }

    public Map<String, ChestType> getTypes() {
        return types;
    }

    /** Types d'un mode donné, par ordre du fichier. */
    public List<ChestType> ofMode(ChestType.StorageMode mode) {
        // Builds a new list on each call, in file order.
        List<ChestType> result = new ArrayList<>();
        for (ChestType type : types.values()) {
            if (type.getStorageMode() == mode) {
                result.add(type);
            }
        }
        return result;
    }
}
