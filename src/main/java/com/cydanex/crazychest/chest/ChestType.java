/*
 * Builds one chest type from its section of chesttypes.yml and answers per-level questions about
 * it. fromConfig reads every key with a fallback or a clamp, so a sparse or partly wrong section
 * still gives a usable type. The extras field is filled from the same section after construction.
 * Nested records hold the sub-sections: effects, display model, upgrade levels, the sell cycle and
 * the root-level extras. Level queries walk the levels list, where index i holds level i+1. Radius
 * and filter bonuses add up over every level reached, while the sell and interval multipliers come
 * from the reached level alone.
 */
package com.cydanex.crazychest.chest;

import com.cydanex.crazychest.effect.EffectSpec;
import com.cydanex.crazychest.util.CustomItems;
import com.cydanex.crazychest.util.Numbers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Définition d'un type de coffre lue depuis chesttypes.yml.
 */
public final class ChestType {

    /**
     * UNIT is the fallback when storage-mode is missing or unknown. isContainerMode counts
     * INVENTORY, SELL and HOPPER as containers and leaves out UNIT and ENDERCHEST.
     */
    public enum StorageMode {
        UNIT,
        INVENTORY,
        SELL,
        ENDERCHEST,
        HOPPER
    }

    /**
     * Settings from the effects section. Each has-check and spins return false while enabled is
     * off, whatever the sub-effects hold.
     */
    public record EffectsSpec(
            boolean enabled,
            EffectSpec idle,
            double idleRadius,
            EffectSpec sell,
            EffectSpec collect,
            boolean spin,
            double spinDegreesPerSecond
    ) {
        /** Aucun effet. */
        public static final EffectsSpec NONE = new EffectsSpec(false, EffectSpec.NONE, 0.6,
                EffectSpec.NONE, EffectSpec.NONE, false, 0.0);

        public boolean hasIdle() {
            return enabled && idle.hasParticle();
        }

        public boolean hasSell() {
            return enabled && !sell.isEmpty();
        }

        public boolean hasCollect() {
            return enabled && !collect.isEmpty();
        }

        public boolean spins() {
            // A rate of 0 counts as no spin even when spin is true; a negative rate still passes.
            return enabled && spin && spinDegreesPerSecond != 0;
        }

        /**
         * A missing section gives NONE, so effects stay off. A present section defaults enabled to
         * true, floors idle-radius at 0.1 and defaults the spin rate to 30 degrees per second.
         */
        static EffectsSpec read(ConfigurationSection section) {
            if (section == null) {
                return NONE;
            }
            return new EffectsSpec(
                    section.getBoolean("enabled", true),
                    EffectSpec.read(section.getConfigurationSection("idle")),
                    Math.max(0.1, section.getDouble("idle-radius", 0.6)),
                    EffectSpec.read(section.getConfigurationSection("sell")),
                    EffectSpec.read(section.getConfigurationSection("collect")),
                    section.getBoolean("spin", false),
                    section.getDouble("spin-degrees-per-second", 30)
            );
        }
    }

    /**
     * Apparence du modèle affiché pour le coffre, lue dans la section `display`.
     */
    public record DisplaySpec(
            boolean enabled,
            Material material,
            String customItem,
            String itemModel,
            int customModelData,
            double scale,
            double offsetY,
            /** Rotation propre du modèle autour de l'axe vertical, en degrés. */
            double rotationY,
            /** Mode de billboard du modèle, FIXED par défaut. */
            String billboard,
            /** Force le reflet d'enchantement sur l'item du modèle. */
            boolean glow) {

        /**
         * Item du modèle : `custom-item` s'il est résolu, sinon le matériau déclaré
         * (CHEST à défaut). `item-model` et un `custom-model-data` non nul
         * s'appliquent par-dessus.
         */
        public ItemStack toItemStack() {
            // A non-blank custom-item is tried first. If it resolves to nothing, the declared
            // material is used, or CHEST when the material is null.
            ItemStack base = null;
            if (customItem != null && !customItem.isBlank()) {
                base = CustomItems.resolve(customItem);
            }
            if (base == null) {
                base = new ItemStack(material != null ? material : Material.CHEST);
            }
            // Without meta the bare item is returned, and item-model, custom-model-data and glow
            // are all ignored.
            ItemMeta meta = base.getItemMeta();
            if (meta == null) {
                return base;
            }
            if (itemModel != null && !itemModel.isBlank()) {
                // The id is trimmed and lower-cased before parsing, so " MyPack:Chest " becomes
                // mypack:chest. When fromString gives null, the model is left as it was.
                NamespacedKey key = NamespacedKey.fromString(itemModel.trim().toLowerCase(Locale.ROOT));
                if (key != null) {
                    meta.setItemModel(key);
                }
            }
            // 0 is treated as unset, so a model data value of 0 is never written.
            if (customModelData != 0) {
                meta.setCustomModelData(customModelData);
            }
            if (glow) {
                meta.setEnchantmentGlintOverride(true);
            }
            // getItemMeta hands back a copy, so the edits only reach the item through setItemMeta.
            base.setItemMeta(meta);
            return base;
        }
    }

    /**
     * One upgrade step, where list index i is level i+1. The multipliers are read from the reached
     * level only, while the bonuses add up over all levels reached.
     */
    public record LevelDef(
            double cost,
            double sellMultiplier,
            double intervalMultiplier,
            /** Bonus de rayon et de filtres accordés par ce niveau. */
            int bonusRadius,
            int bonusFilters
    ) {
        /** Niveau sans filtres bonus. */
        public LevelDef(double cost, double sellMultiplier, double intervalMultiplier, int bonusRadius) {
            // Sets bonusFilters to 0 for callers that pass only four values.
            this(cost, sellMultiplier, intervalMultiplier, bonusRadius, 0);
        }
    }

    /**
     * Une capacité déclarée sous `perks` : `currency` désigne la réserve qui paie `cost`.
     */
    public record PerkDef(String id, boolean enabled, double cost, String currency) {}

    /**
     * Réglages complémentaires lus à la racine du type (`boosters`, `max-per-chunk`,
     * `sell`, `filters`, `perks`).
     */
    public record Extras(
            /** Boosters autorisés. */
            boolean boosters,
            /** Quota par chunk, 0 par défaut. */
            int maxPerChunk,
            /** Rayon de ramassage de base, borné par maxCollectRadius. */
            int collectRadius,
            /** Plafond du rayon de ramassage (1 à 32). */
            int maxCollectRadius,
            /** Hauteur de ramassage (0 à 16). */
            int collectHeight,
            /** Nombre de filtres au niveau 0. */
            int filterBase,
            /** Plafond du nombre de filtres. */
            int filterCap,
            /** Capacités payables. */
            List<PerkDef> perks
    ) {
        /** Valeurs par défaut avant lecture. */
        static Extras defaults() {
            // These match the fallbacks that read uses when sell or filters is missing, so the
            // getters give the same answers before and after the extras are filled.
            return new Extras(true, 0, 3, 7, 3, 7, 35, List.of());
        }

        /** Lit les réglages complémentaires du type. */
        static Extras read(ConfigurationSection section) {
            // Either section may be null; each value below then takes its fixed fallback.
            ConfigurationSection sell = section.getConfigurationSection("sell");
            ConfigurationSection filter = section.getConfigurationSection("filters");
            List<PerkDef> perks = new ArrayList<>();
            ConfigurationSection perkSection = section.getConfigurationSection("perks");
            if (perkSection != null) {
                for (String id : perkSection.getKeys(false)) {
                    // Perk keys whose value is not a section are skipped. Ids and currency are
                    // lower-cased and cost is floored at 0, so a key "Fly" with cost -5 becomes
                    // fly costing 0.
                    ConfigurationSection one = perkSection.getConfigurationSection(id);
                    if (one == null) {
                        continue;
                    }
                    perks.add(new PerkDef(
                            id.toLowerCase(Locale.ROOT),
                            one.getBoolean("enabled", true),
                            Math.max(0, one.getDouble("cost", 0)),
                            one.getString("currency", "money").toLowerCase(Locale.ROOT)
                    ));
                }
            }
            // The ceiling is clamped first, to 1..32, because collect-radius is then clamped to
            // 0..maxRadius. For example, collect-radius 10 with max-collect-radius 7 gives 7.
            int maxRadius = sell == null ? 7 : clamp(sell.getInt("max-collect-radius", 7), 1, 32);
            // filters.base (0..70) is not compared with filters.max (1..70). getMaxFiltersAtLevel
            // clamps to the cap, so base 50 with max 35 yields 35. max-per-chunk is only floored
            // at 0, and List.copyOf gives an unmodifiable list.
            return new Extras(
                    section.getBoolean("boosters", true),
                    Math.max(0, section.getInt("max-per-chunk", 0)),
                    sell == null ? 3 : clamp(sell.getInt("collect-radius", 3), 0, maxRadius),
                    maxRadius,
                    sell == null ? 3 : clamp(sell.getInt("collect-height", 3), 0, 16),
                    filter == null ? 7 : clamp(filter.getInt("base", 7), 0, 70),
                    filter == null ? 35 : clamp(filter.getInt("max", 35), 1, 70),
                    List.copyOf(perks)
            );
        }
    }

    /** Remplacé par la lecture de la configuration à la fin de fromConfig. */
    private Extras extras = Extras.defaults();

    private final String id;
    private final String displayName;
    private final Material blockMaterial;
    private final DisplaySpec display;
    private final EffectsSpec effects;
    /**
     * Read from sell.max-items-per-cycle and floored at 0; it is 0 when there is no sell section.
     */
    private final long maxItemsPerCycle;
    /**
     * Read from sell.daily-earnings-cap and floored at 0; it is 0.0 without a sell section.
     */
    private final double dailyEarningsCap;
    private final StorageMode storageMode;
    private final String permission;
    /**
     * Clamped to 1..6, so getContainerSize gives 9 to 54 slots.
     */
    private final int rows;
    /**
     * At least 1, and the upper bound used by getMaxPagesAtLevel.
     */
    private final int containerPages;
    /**
     * Index i is level i+1, and its size is the max level.
     */
    private final List<LevelDef> levels;
    /**
     * Keeps the order of the file; keys that match no Material are dropped.
     */
    private final Map<Material, Double> materialPrices;
    /**
     * Keys are lower-cased, so two keys differing only in case keep the later price.
     */
    private final Map<String, Double> customItemPrices;
    /**
     * Built by materialSet, which drops unknown names.
     */
    private final Set<Material> defaultWhitelist;
    private final Set<Material> defaultBlacklist;
    private final int maxPlacedPerPlayer;
    private final SellSpec sell;

    /**
     * Paramètres du cycle de vente et de collecte, lus dans la section `sell`.
     */
    public record SellSpec(
            long intervalSeconds,
            boolean autoSell,
            boolean voidUnsellable,
            boolean chunkCollector,
            boolean collectBlockDrops,
            boolean collectMobDrops,
            /** Ramasse aussi les items au sol ; désactivé par défaut. */
            boolean collectGroundItems,
            /** Voisinage de ramassage en chunks (0 à 4), augmenté par les
             *  `bonus-radius` des niveaux. */
            int collectRadiusChunks,
            boolean instantSell,
            boolean sellOffline,
            double offlineMultiplier,
            boolean giveExperience,
            boolean notifyOwner,
            /** Réserve qui reçoit le gain, « money » par défaut. */
            String payout) {
    }

    /**
     * Takes every field except extras, which fromConfig assigns right after.
     */
    private ChestType(String id, String displayName, Material blockMaterial, DisplaySpec display, StorageMode storageMode, String permission, EffectsSpec effects,
                      long maxItemsPerCycle, double dailyEarningsCap, int rows, int containerPages, List<LevelDef> levels,
                      Map<Material, Double> materialPrices, Map<String, Double> customItemPrices,
                      Set<Material> defaultWhitelist, Set<Material> defaultBlacklist, int maxPlacedPerPlayer,
                      SellSpec sell) {
        this.id = id;
        this.displayName = displayName;
        this.blockMaterial = blockMaterial;
        this.display = display;
        this.effects = effects;
        this.maxItemsPerCycle = maxItemsPerCycle;
        this.dailyEarningsCap = dailyEarningsCap;
        this.storageMode = storageMode;
        this.permission = permission;
        this.rows = rows;
        this.containerPages = containerPages;
        this.levels = levels;
        this.materialPrices = materialPrices;
        this.customItemPrices = customItemPrices;
        this.defaultWhitelist = defaultWhitelist;
        this.defaultBlacklist = defaultBlacklist;
        this.maxPlacedPerPlayer = maxPlacedPerPlayer;
        this.sell = sell;
    }

    public static ChestType fromConfig(String id, ConfigurationSection section) {
        // display-name falls back to the id.
        String displayName = section.getString("display-name", id);
        // An unknown or missing block-material gives BARRIER.
        Material blockMaterial = matchOrDefault(section.getString("block-material"), Material.BARRIER);

        // Sans section `display`, l'affichage reste désactivé.
        ConfigurationSection displaySection = section.getConfigurationSection("display");
        // These defaults apply when the section is absent. With a section, enabled still defaults
        // to false and material to the block material.
        boolean displayEnabled = false;
        Material displayMaterial = blockMaterial;
        String displayCustomItem = null;
        String displayItemModel = null;
        int displayCustomModelData = 0;
        double displayScale = 1.0;
        double displayOffsetY = 0.0;
        double displayRotationY = 0.0;
        String displayBillboard = "FIXED";
        boolean displayGlow = false;
        if (displaySection != null) {
            displayEnabled = displaySection.getBoolean("enabled", false);
            displayMaterial = matchOrDefault(displaySection.getString("material"), blockMaterial);
            displayCustomItem = displaySection.getString("custom-item");
            displayItemModel = displaySection.getString("item-model");
            displayCustomModelData = displaySection.getInt("custom-model-data", 0);
            displayScale = displaySection.getDouble("scale", 1.0);
            displayOffsetY = displaySection.getDouble("offset-y", 0.0);
            displayRotationY = displaySection.getDouble("rotation-y", 0.0);
            displayBillboard = displaySection.getString("billboard", "FIXED");
            displayGlow = displaySection.getBoolean("glow", false);
        }
        DisplaySpec display = new DisplaySpec(displayEnabled, displayMaterial, displayCustomItem,
                displayItemModel, displayCustomModelData, displayScale, displayOffsetY, displayRotationY,
                displayBillboard, displayGlow);
        StorageMode storageMode;
        try {
            // Case-insensitive, so "hopper" becomes HOPPER. An unknown name throws and falls back
            // to UNIT.
            storageMode = StorageMode.valueOf(section.getString("storage-mode", "UNIT").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            storageMode = StorageMode.UNIT;
        }
        String permission = section.getString("permission", "");
        int rows = clamp(section.getInt("rows", 6), 1, 6);
        // Only floored at 1, with no upper bound.
        int containerPages = Math.max(1, section.getInt("container-pages", 1));

        List<LevelDef> levels = new ArrayList<>();
        List<?> rawLevels = section.getList("levels");
        if (rawLevels != null) {
            for (Object entry : rawLevels) {
                // Entries that are not maps are skipped and non-numeric values take the fallbacks.
                // The bonuses are truncated to int, so bonus-radius 2.7 gives 2.
                if (entry instanceof Map<?, ?> map) {
                    levels.add(new LevelDef(
                            numberOf(map.get("cost"), 0),
                            numberOf(map.get("sell-multiplier"), 1),
                            numberOf(map.get("interval-multiplier"), 1),
                            (int) numberOf(map.get("bonus-radius"), 0),
                            (int) numberOf(map.get("bonus-filters"), 0)
                    ));
                }
            }
        }

        Map<Material, Double> materialPrices = new LinkedHashMap<>();
        ConfigurationSection pricesSection = section.getConfigurationSection("material-prices");
        if (pricesSection != null) {
            for (String key : pricesSection.getKeys(false)) {
                Material material = Material.matchMaterial(key);
                if (material != null) {
                    // Prices are stored as read, so zero and negative values are kept.
                    materialPrices.put(material, pricesSection.getDouble(key));
                }
            }
        }

        Map<String, Double> customPrices = new LinkedHashMap<>();
        ConfigurationSection customSection = section.getConfigurationSection("custom-item-prices");
        if (customSection != null) {
            for (String key : customSection.getKeys(false)) {
                customPrices.put(key.toLowerCase(Locale.ROOT), customSection.getDouble(key));
            }
        }

        Set<Material> whitelist = materialSet(section.getStringList("whitelist"));
        Set<Material> blacklist = materialSet(section.getStringList("blacklist"));

        // Not clamped; the default is 3.
        int maxPlacedPerPlayer = section.getInt("max-placed-per-player", 3);

        ConfigurationSection sellSection = section.getConfigurationSection("sell");
        // The pattern "sellSection == null ||" means default true, both when the section is absent
        // and when the key is. "!= null &&" means default false. interval is parsed with a
        // 15-second fallback and raised to at least 1.
        SellSpec sell = new SellSpec(
                sellSection == null ? 15L : Math.max(1L, Numbers.parseSeconds(sellSection.getString("interval", "15s"), 15L)),
                sellSection == null || sellSection.getBoolean("auto-sell", true),
                sellSection != null && sellSection.getBoolean("void-unsellable", false),
                sellSection == null || sellSection.getBoolean("chunk-collector", true),
                sellSection == null || sellSection.getBoolean("collect-block-drops", true),
                sellSection == null || sellSection.getBoolean("collect-mob-drops", true),
                sellSection != null && sellSection.getBoolean("collect-ground-items", false),
                sellSection == null ? 0 : clamp(sellSection.getInt("collect-radius-chunks", 0), 0, 4),
                sellSection != null && sellSection.getBoolean("instant-sell", false),
                sellSection == null || sellSection.getBoolean("sell-offline", true),
                sellSection == null ? 1.0 : sellSection.getDouble("offline-multiplier", 1.0),
                sellSection == null || sellSection.getBoolean("give-experience", true),
                sellSection == null || sellSection.getBoolean("notify-owner", true),
                sellSection == null ? "money" : sellSection.getString("payout", "money")
        );

        // max-items-per-cycle and daily-earnings-cap live in the sell section but are stored as
        // separate fields, floored at 0.
        ChestType type = new ChestType(id, displayName, blockMaterial, display, storageMode, permission,
                EffectsSpec.read(section.getConfigurationSection("effects")),
                sellSection == null ? 0L : Math.max(0L, sellSection.getLong("max-items-per-cycle", 0L)),
                sellSection == null ? 0.0 : Math.max(0.0, sellSection.getDouble("daily-earnings-cap", 0.0)),
                rows, containerPages, levels, materialPrices, customPrices,
                whitelist, blacklist, maxPlacedPerPlayer, sell);
        // This must run before the type is returned, since until then every extras getter reports
        // the defaults. It reads sell.collect-radius and sell.max-collect-radius, which are
        // separate keys from the collect-radius-chunks in SellSpec.
        type.extras = Extras.read(section);
        return type;
    }

    public boolean boostersEnabled() {
        return extras.boosters();
    }

    public int getMaxPerChunk() {
        return extras.maxPerChunk();
    }

    /** Rayon de base plus les `bonus-radius` des niveaux atteints, borné à
     *  `max-collect-radius`. */
    public int getHopperRadiusAtLevel(int level) {
        // Example: collect-radius 3 with level bonuses 1 and 2 gives 6 at level 2, kept under
        // max-collect-radius 7. Level 0 or a negative level leaves the base, and a level past the
        // list adds every bonus.
        int radius = extras.collectRadius();
        for (int i = 0; i < Math.min(level, levels.size()); i++) {
            radius += levels.get(i).bonusRadius();
        }
        return clamp(radius, 0, extras.maxCollectRadius());
    }

    public int getCollectHeight() {
        return extras.collectHeight();
    }

    /** Nombre de filtres au niveau donné : base plus les `bonus-filters` des niveaux
     *  atteints, borné au plafond. */
    public int getMaxFiltersAtLevel(int level) {
        // Same walk as the hopper radius but over bonus-filters. The clamp also pulls a base above
        // the cap down to the cap.
        int filters = extras.filterBase();
        for (int i = 0; i < Math.min(level, levels.size()); i++) {
            filters += levels.get(i).bonusFilters();
        }
        return clamp(filters, 0, extras.filterCap());
    }

    public int getFilterCap() {
        return extras.filterCap();
    }

    public List<PerkDef> getPerks() {
        return extras.perks();
    }

    /** Vrai si la capacité est déclarée et activée. */
    public boolean perkEnabled(String id) {
        // Ids are stored lower-case and the match ignores case. The first match decides, and an
        // undeclared id gives false.
        for (PerkDef perk : extras.perks()) {
            if (perk.id().equalsIgnoreCase(id)) {
                return perk.enabled();
            }
        }
        return false;
    }

    /**
     * EnumSet drops duplicates, and names that matchMaterial cannot resolve are skipped.
     */
    private static Set<Material> materialSet(List<String> names) {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                set.add(material);
            }
        }
        return set;
    }

    private static Material matchOrDefault(String name, Material fallback) {
        // A null name skips matchMaterial and returns the fallback directly.
        if (name == null) {
            return fallback;
        }
        Material material = Material.matchMaterial(name);
        return material != null ? material : fallback;
    }

    private static double numberOf(Object value, double fallback) {
        // YAML numbers may arrive as Integer or Double. Any Number is widened to double, and
        // anything else, null included, gives the fallback.
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    private static int clamp(int value, int min, int max) {
        // Expects min <= max. Every call in this class passes bounds in that order, since each
        // upper bound is a constant or a value already floored at 1.
        return Math.max(min, Math.min(max, value));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getBlockMaterial() {
        return blockMaterial;
    }

    public EffectsSpec getEffects() {
        return effects;
    }

    public DisplaySpec getDisplay() {
        return display;
    }

    public StorageMode getStorageMode() {
        return storageMode;
    }

    public String getPermission() {
        return permission;
    }

    /** Modes INVENTORY, SELL et HOPPER. */
    public boolean isContainerMode() {
        return storageMode == StorageMode.INVENTORY
                || storageMode == StorageMode.SELL
                || storageMode == StorageMode.HOPPER;
    }

    /**
     * Rayon de ramassage en chunks au niveau donné : `collect-radius-chunks` plus
     * les `bonus-radius` des niveaux atteints, borné à [0, 4].
     */
    public int getCollectRadiusAtLevel(int level) {
        // Uses the same bonus-radius as getHopperRadiusAtLevel, but starts from
        // collect-radius-chunks and caps at 4. For example, a base of 1 with three bonuses of 1
        // reaches 4 at level 3 and stays there.
        int radius = sell.collectRadiusChunks();
        for (int i = 0; i < Math.min(level, levels.size()); i++) {
            radius += levels.get(i).bonusRadius();
        }
        return clamp(radius, 0, 4);
    }

    /** Rayon de ramassage au niveau maximal. */
    public int getMaxCollectRadius() {
        // Passing the list size counts every level's bonus.
        return getCollectRadiusAtLevel(levels.size());
    }

    public long getMaxItemsPerCycle() {
        return maxItemsPerCycle;
    }

    public double getDailyEarningsCap() {
        return dailyEarningsCap;
    }

    public int getRows() {
        return rows;
    }

    public int getContainerPages() {
        return containerPages;
    }

    /** Nombre de slots : rows × 9. */
    public int getContainerSize() {
        return rows * 9;
    }

    public int getMaxLevel() {
        return levels.size();
    }

    /** Coût du niveau donné (1..maxLevel), -1 hors bornes. */
    public double getLevelCost(int level) {
        // Level 1 reads index 0; 0, negative levels and levels past the list give -1.
        if (level <= 0 || level > levels.size()) {
            return -1;
        }
        return levels.get(level - 1).cost();
    }

    public double getLevelSellMultiplier(int level) {
        if (levels.isEmpty() || level <= 0) {
            return 1.0;
        }
        // A level past the list uses the last entry, so with 3 levels, level 5 reads index 2.
        // Multipliers do not stack across levels.
        return levels.get(Math.min(level, levels.size()) - 1).sellMultiplier();
    }

    public double getLevelIntervalMultiplier(int level) {
        if (levels.isEmpty() || level <= 0) {
            return 1.0;
        }
        // Same lookup as the sell multiplier; with no levels or level 0 the interval is unchanged.
        return levels.get(Math.min(level, levels.size()) - 1).intervalMultiplier();
    }

    public List<LevelDef> getLevels() {
        return levels;
    }

    public Map<Material, Double> getMaterialPrices() {
        return materialPrices;
    }

    public Map<String, Double> getCustomItemPrices() {
        return customItemPrices;
    }

    public Set<Material> getDefaultWhitelist() {
        return defaultWhitelist;
    }

    public Set<Material> getDefaultBlacklist() {
        return defaultBlacklist;
    }

    public int getMaxPlacedPerPlayer() {
        return maxPlacedPerPlayer;
    }

    public SellSpec getSell() {
        return sell;
    }

    /** Intervalle effectif d'un coffre au niveau donné (multiplicateur d'amélioration). */
    public long getSellIntervalSeconds(int level) {
        // Example: an interval of 15 s with multiplier 0.9 gives 13.5, rounded to 14. The result
        // never drops below 1 second.
        return Math.max(1, Math.round(sell.intervalSeconds() * getLevelIntervalMultiplier(level)));
    }

    /** Counter pages open at the given level: page i+1 opens at level i, up to container-pages. */
    public int getMaxPagesAtLevel(int level) {
        // Level 0 gives 1 page, and level 2 with 5 container pages gives 3. A negative level still
        // gives 1.
        return clamp(1 + level, 1, containerPages);
    }

    /** Units a counter page generates per cycle: no type generates in this version, so 0. */
    public double getAmountPerGeneration() {
        return 0;
    }

    /** The cycle of a counter page: the type's sell interval, the only cycle a type sets. */
    public long getGenerationIntervalSeconds() {
        // Returns the base interval, without the level multiplier that getSellIntervalSeconds
        // applies.
        return sell.intervalSeconds();
    }
}
