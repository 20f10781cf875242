package com.cydanex.crazychest.config;

import com.cydanex.crazychest.chest.HopperRecipes;
import com.cydanex.crazychest.crate.CrateKeyItem;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.util.ColorUtil;
import com.cydanex.crazychest.util.Numbers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Legge config.yml e prices.yml e tiene in cache i prezzi.
 * prices.yml usa i default della jar: l'utente sovrascrive solo ciò che cambia.
 */
public final class ConfigManager {

    private final Plugin plugin;
    private FileConfiguration config;
    private FileConfiguration prices;
    private File pricesFile;

    /**
     * Config jar da riportare nei file esistenti quando una nuova versione li cambia
     * (config.yml, prices.yml, chesttypes.yml, crates.yml, lang/).
     */
    static final String[] SHIPPED = {
        "config.yml", "prices.yml", "chesttypes.yml", "crates.yml",
        "lang/it.yml", "lang/en.yml"
    };

    /** Esempi estratti solo se mancano, senza porting tra versioni. */
    static final String[] EXAMPLES = {
        "esempi/it_IT/crates.yml"
    };

    /** Configurazioni rinominate tra versioni: old → new. */
    static final Map<String, String> RENAMES = Map.of(
            "integrations.shadow-basics", "integrations.shadow-essentials");

    private static final String HOLOGRAM_NOTE = "The shipped crates no longer set their own hologram lines: the hologram now shows"
            + " the text of each player's language (hologram.crate in lang/*.yml). The option still works"
            + " - if you want your lines back, copy 'hologram:' from the backup file under this crate again.";

    /** Note da segnalare per le chiavi di configurazione cambiate. */
    static final Map<String, String> NOTES = Map.ofEntries(
            Map.entry("crates.basic.hologram", HOLOGRAM_NOTE),
            Map.entry("crates.vote.hologram", HOLOGRAM_NOTE),
            Map.entry("crates.daily.hologram", HOLOGRAM_NOTE),
            Map.entry("crates.magic.hologram", HOLOGRAM_NOTE),
            Map.entry("crates.epic.hologram", HOLOGRAM_NOTE),
            Map.entry("license.public-ip-url",
                    "license.public-ip-url was removed: the public address now comes from the licence service."));

    /** Cache prezzi risolta dall'enum: niente lookup stringhe in Bukkit nelle somme vendita. */
    private volatile Map<Material, Double> priceCache = new LinkedHashMap<>();
    /** Cache prezzi per chiave di item personalizzata (in minuscolo). */
    private volatile Map<String, Double> customPriceCache = new LinkedHashMap<>();

    public ConfigManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** (Ri)carica entrambi i file. */
    public void load() {
        // Porting runs before the config is read, so reloadConfig() below sees the updated
        // config.yml.
        portShippedFiles();
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        this.pricesFile = new File(plugin.getDataFolder(), "prices.yml");
        if (!pricesFile.exists()) plugin.saveResource("prices.yml", false);
        // Jar defaults back the user file, so a key missing from prices.yml falls back to the
        // shipped value.
        this.prices = loadWithDefaults(pricesFile, "prices.yml");
        // Must follow the prices load, because the caches are built only from the prices just
        // loaded.
        rebuildPriceCache();

        // applica il materiale forzato delle chiavi
        CrateKeyItem.setForcedMaterial(getKeyForceMaterial());

        // azzera le ricette degli hopper
        HopperRecipes.reset();
    }

    /** Alias di load(). */
    public void reload() {
        load();
    }

    /**
     * Allinea i file jar-managed alla versione in esecuzione:
     * estrae quelli mancanti, applica il porting e ne logga ogni modifica.
     * Gli esempi vengono solo estratti se mancano, mai aggiornati.
     */
    private void portShippedFiles() {
        File folder = plugin.getDataFolder();
        // If the folder cannot be created, porting and examples are skipped, but load() still goes
        // on.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the plugin folder: " + folder);
            return;
        }
        for (String name : SHIPPED) {
            // Only names actually present in the jar are extracted, because saveResource rejects a
            // missing resource.
            if (!new File(folder, name).exists() && readResource(name) != null) {
                plugin.saveResource(name, false);
            }
        }
        ConfigPorter porter = new ConfigPorter(folder, plugin.getName(),
                plugin.getPluginMeta().getVersion(), RENAMES,
                NOTES, Set.of(),
                line -> plugin.getLogger().info(line));
        for (String name : SHIPPED) {
            try {
                // A failure is logged per file, and the loop moves on to the remaining shipped
                // files.
                porter.port(name, readResource(name), ConfigPorter.history(this::readResource, name));
            } catch (IOException failed) {
                plugin.getLogger().warning("Could not update " + name + ": " + failed.getMessage());
            }
        }
        try {
            // One report is written after all files have been ported.
            porter.writeReport();
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not write the PORTING file: " + failed.getMessage());
        }

        // esempi: estratti solo se mancano, mai sovrascritti
        for (String name : EXAMPLES) {
            if (!new File(folder, name).exists() && readResource(name) != null) {
                plugin.saveResource(name, false);
            }
        }
    }

    /** Legge una risorsa jar (null se assente). */
    private String readResource(String name) {
        try (InputStream stream = plugin.getResource(name)) {
            if (stream == null) return null;
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            // A read error is treated the same as a resource missing from the jar.
            return null;
        }
    }

    private FileConfiguration loadWithDefaults(File file, String resourceName) {
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        try (InputStream defStream = plugin.getResource(resourceName)) {
            if (defStream != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defStream, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // Without defaults the user file is still used, just with no fallback values.
            plugin.getLogger().log(Level.WARNING, "Could not load the defaults for " + resourceName, e);
        }
        return loaded;
    }

    /** Ricostruisce la cache prezzi dal prices.yml appena caricato. */
    private void rebuildPriceCache() {
        Map<Material, Double> fresh = new LinkedHashMap<>();
        ConfigurationSection section = prices.getConfigurationSection("material-prices");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Keys are matched case-insensitively. If two keys resolve to the same material,
                // the later one in the file wins.
                Material material = Material.matchMaterial(key);
                // An unknown name skips only that line, and the other prices still load.
                if (material == null) {
                    plugin.getLogger().warning("prices.yml: unknown material '" + key + "', line ignored.");
                    continue;
                }
                fresh.put(material, section.getDouble(key));
            }
        }
        // The finished map replaces the old one in a single volatile write, so readers see either
        // the whole old cache or the whole new one, never a half-built map.
        priceCache = fresh;

        Map<String, Double> freshCustom = new LinkedHashMap<>();
        ConfigurationSection customSection = prices.getConfigurationSection("custom-item-prices");
        if (customSection != null) {
            for (String key : customSection.getKeys(false)) {
                // Lowercased so lookups ignore case. Keys that differ only in case collapse, and
                // the last one wins.
                freshCustom.put(key.toLowerCase(Locale.ROOT), customSection.getDouble(key));
            }
        }
        // Swapped whole, like the material cache. A map fetched earlier through a getter keeps the
        // old prices after a reload.
        customPriceCache = freshCustom;
    }

    public boolean isBoostersEnabled() {
        return config.getBoolean("boosters.enabled", true);
    }

    /**
     * Materiale forzato per gli item chiave (TRIPWIRE_HOOK se non valido).
     * null se l'opzione e' vuota.
     */
    public Material getKeyForceMaterial() {
        String name = config.getString("keys.force-material", "TRIPWIRE_HOOK");
        // A blank value means no forced material. A name that is not valid or not an item falls
        // back to TRIPWIRE_HOOK.
        if (name == null || name.isBlank()) return null;
        Material material = Material.matchMaterial(name.trim());
        // solo materiali che esistono come item
        return (material != null && material.isItem()) ? material : Material.TRIPWIRE_HOOK;
    }

    /** Chiusura automatica delle casse (di default si). */
    public boolean isCrateAutoClose() {
        return config.getBoolean("keys.auto-close", true);
    }

    /**
     * Durata (secondi) delle particelle che disegnano un legame
     * (config hopper.link-particles-seconds), fra 1 e 120.
     */
    public int getLinkParticleSeconds() {
        // Clamped to 1..120: 0 becomes 1 and 500 becomes 120.
        return Math.max(1, Math.min(120, config.getInt("hopper.link-particles-seconds", 10)));
    }
    public FileConfiguration getConfig() { return config; }
    public FileConfiguration getPrices() { return prices; }

    /** Prefisso gia tradotto con i codici colore. */
    public String getPrefix() { return ColorUtil.color(config.getString("prefix", "")); }

    public boolean isEconomyEnabled() { return config.getBoolean("economy.enabled", true); }
    public String getEconomyProvider() { return config.getString("economy.provider", "AUTO").toUpperCase(Locale.ROOT); }
    public String getPriceSource() { return config.getString("economy.price-source", "AUTO").toUpperCase(Locale.ROOT); }

    public boolean isIntegrationEnabled(String id) {
        return config.getBoolean("integrations." + id, true);
    }

    /** {@code null} se il suono e' "none", assente o non valido. */
    public Sound getSound(String path) {
        String name = config.getString("sounds." + path);
        // "none" in any case disables the sound, as does a missing or blank value.
        if (name == null || name.isBlank() || name.equalsIgnoreCase("none")) return null;
        try {
            // Uppercased, so "entity_player_levelup" matches ENTITY_PLAYER_LEVELUP.
            return Sound.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound in config.yml (sounds." + path + "): " + name);
            return null;
        }
    }

    /** Intervallo di salvataggio dati in secondi. */
    public long getAutosaveIntervalSeconds() {
        return Numbers.parseSeconds(config.getString("storage.flush-interval", "30s"), 30);
    }

    public boolean isHologramEnabled() { return config.getBoolean("hologram.enabled", true); }
    public long getHologramUpdateSeconds() {
        // Floored at 1 second, so a zero or negative value never yields a zero interval.
        return Math.max(1, Numbers.parseSeconds(config.getString("hologram.update-interval", "2s"), 2));
    }
    public double getHologramHeight() { return config.getDouble("hologram.height", 1.15); }

    /** Provider ologrammi (default "AUTO"). */
    public String getHologramProvider() {
        return config.getString("hologram.provider", "AUTO").trim().toUpperCase(Locale.ROOT);
    }

    /** Raggio di visibilita' degli ologrammi. */
    public double getHologramViewRange() { return config.getDouble("hologram.view-range", 1.0); }

    /** Protezione degli item personalizzati (di default attiva). */
    public boolean isProtectCustomItems() { return config.getBoolean("limits.protect-custom-items", true); }

    /** Limite globale di chest piazzati per player (default -1). */
    public int getGlobalPlaceLimit() { return config.getInt("limits.max-placed-per-player", -1); }

    /** Mondi in blacklist (insensibile al case): in quelli piazzare e' vietato. */
    public boolean isWorldAllowed(String worldName) {
        List<String> blacklist = config.getStringList("limits.blacklisted-worlds");
        // An empty or missing list allows every world.
        for (String world : blacklist) if (world.equalsIgnoreCase(worldName)) return false;
        return true;
    }

    /** Esigi il permesso di costruzione per il piazzamento. */
    public boolean isProtectionRequired() { return config.getBoolean("limits.require-build-permission", true); }

    /**
     * Prezzo di vendita base di un materiale; 0 se non vendibile.
     * Lookup in cache: niente risoluzione stringhe a ogni vendita.
     */
    public double getMaterialPrice(Material material) {
        Double price = priceCache.get(material);
        // A missing price counts as 0, which isSellable() treats as not sellable.
        return price == null ? 0 : price;
    }

    /** Vista della cache prezzi. Live: non modificarla. */
    public Map<Material, Double> getMaterialPrices() { return priceCache; }

    /** Prezzo di vendita di un item personalizzato per chiave; 0 se non venduto. */
    public double getCustomItemPrice(String customId) {
        // A null id has no price.
        if (customId == null) return 0;
        Double price = customPriceCache.get(customId.toLowerCase(Locale.ROOT));
        return price == null ? 0 : price;
    }

    /** Vista della cache prezzi custom (live: non modificarla). */
    public Map<String, Double> getCustomItemPrices() { return customPriceCache; }

    /** Imposta il prezzo di vendita di un item personalizzato (<= 0 lo rimuove). */
    public void setCustomItemPrice(String customId, double price) {
        // Setting null deletes the key. The file is saved first, then the cache is rebuilt so it
        // matches the in-memory prices.
        prices.set("custom-item-prices." + customId.toLowerCase(Locale.ROOT), price <= 0 ? null : price);
        savePrices();
        rebuildPriceCache();
    }

    public boolean isSellable(Material material) { return getMaterialPrice(material) > 0; }

    /** Moltiplicatore di generazione del player in base alle permission (1.0 se nessuno). */
    public double getGenerationMultiplier(Player player) {
        // senza booster nella licenza: generazione sempre base
        if (!Licensing.limits().boosters()) return 1.0;
        return permissionMultiplier(player, "generation-multipliers");
    }

    /** Moltiplicatore di vendita del player in base alle permission (1.0 se nessuno). */
    public double getSellMultiplier(Player player) {
        if (!Licensing.limits().boosters()) return 1.0;
        return permissionMultiplier(player, "sell-multipliers");
    }

    /**
     * Returns the multiplier of the first entry, in list order, whose permission the player has,
     * not the highest. Entries that are not maps, lack a permission, or have a non-numeric
     * multiplier are skipped.
     */
    private double permissionMultiplier(Player player, String path) {
        // No player, or no list, gives the neutral multiplier.
        if (player == null) return 1.0;
        List<?> entries = prices.getList(path);
        if (entries == null) return 1.0;
        for (Object entry : entries) {
            if (!(entry instanceof Map<?, ?> map)) continue;
            Object permission = map.get("permission");
            Object multiplier = map.get("multiplier");
            if (permission != null && multiplier instanceof Number number && player.hasPermission(String.valueOf(permission))) {
                return number.doubleValue();
            }
        }
        return 1.0;
    }

    /** Aggiorna il prezzo base di un materiale (<= 0 lo rimuove). */
    public void setPrice(Material material, double price) {
        // The key uses the enum name, which matchMaterial accepts on the next rebuild.
        prices.set("material-prices." + material.name(), price <= 0 ? null : price);
        savePrices();
        rebuildPriceCache();
    }

    private void savePrices() {
        try {
            // A failed save is only logged, and the caller still rebuilds the cache from memory,
            // so prices apply until the next reload even if the file was not written.
            prices.save(pricesFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save prices.yml", e);
        }
    }
}
