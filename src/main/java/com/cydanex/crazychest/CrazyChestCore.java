/*
 * Holds every service of the plugin and builds them in stages that the plugin must call in order.
 * The constructor makes the pieces that need only the plugin and the configuration object.
 * loadConfiguration reads the files and starts the license. openStorage connects the database and
 * its repositories, and buildServices wires the services that read and write through them. Each
 * stage passes already-built objects into the next constructors, so a getter for a later stage
 * returns null until that stage has run. onTierChanged redoes the parts that depend on the license
 * tier.
 */
package com.cydanex.crazychest;

import com.cydanex.crazychest.chest.BoosterManager;
import com.cydanex.crazychest.chest.ChestManager;
import com.cydanex.crazychest.chest.ChestTypeManager;
import com.cydanex.crazychest.chest.EnderChestManager;
import com.cydanex.crazychest.chest.HopperRecipes;
import com.cydanex.crazychest.chest.HopperService;
import com.cydanex.crazychest.chest.PagesBack;
import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.config.Lang;
import com.cydanex.crazychest.crate.CrateManager;
import com.cydanex.crazychest.display.ChestVisuals;
import com.cydanex.crazychest.display.CrateVisuals;
import com.cydanex.crazychest.display.HologramBridge;
import com.cydanex.crazychest.display.HologramLines;
import com.cydanex.crazychest.effect.ChestEffects;
import com.cydanex.crazychest.effect.ParticleBridge;
import com.cydanex.crazychest.integration.CurrencyBridge;
import com.cydanex.crazychest.integration.EconomyBridge;
import com.cydanex.crazychest.integration.ProtectionBridge;
import com.cydanex.crazychest.integration.SuiteBridge;
import com.cydanex.crazychest.license.LicenseService;
import com.cydanex.crazychest.license.Limits;
import com.cydanex.crazychest.sell.SellEngine;
import com.cydanex.crazychest.storage.ChestRepository;
import com.cydanex.crazychest.storage.Database;
import com.cydanex.crazychest.storage.KeyRepository;
import com.cydanex.crazychest.storage.PlayerRepository;
import com.cydanex.crazychest.util.CustomItems;
import com.cydanex.crazychest.util.Forms;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The wiring of the plugin, assembled as a single object.
 *
 * <p>The assembly order matters: configuration before a database, a database
 * before the repositories, the repositories before the services using them.
 *
 * <p>Access is exposed through methods of a single line.
 */
public final class CrazyChestCore {

    /**
     * The owning plugin, handed to most services as their Bukkit handle and also returned by
     * bukkit().
     */
    private final ShadowCrazyChestPlugin plugin;

    private final ConfigManager config;
    private final Lang lang;
    private final LicenseService license;

    /**
     * Assigned only by openStorage, so these stay null before it runs or when the database could
     * not be opened.
     */
    private Database database;
    private ChestRepository chestRepository;
    private PlayerRepository playerRepository;
    private KeyRepository keyRepository;

    private final ChestTypeManager chestTypes;
    private final BoosterManager boosters;
    private final EconomyBridge economy;
    private final CurrencyBridge currencies;
    private final ProtectionBridge protection;
    /**
     * Built together with the hologram bridge it receives, which exists only after buildServices,
     * hence not final.
     */
    private SuiteBridge suite;

    /**
     * These and the fields below stay null until buildServices runs.
     */
    private ChestManager chests;
    private SellEngine sell;
    private HopperService hoppers;

    private HologramBridge holograms;
    private ChestVisuals visuals;
    private CrateVisuals crateVisuals;
    private ParticleBridge particles;
    private ChestEffects chestEffects;
    private HologramLines hologramLines;

    private EnderChestManager enderChests;
    private CrateManager crates;

    public CrazyChestCore(ShadowCrazyChestPlugin plugin) {
        this.plugin = plugin;
        // The configuration object comes first because Lang, EconomyBridge and ProtectionBridge
        // all receive it.
        this.config = new ConfigManager(plugin);
        this.lang = new Lang(plugin, config);
        // The license receives this core while chestTypes and the later fields are still
        // unassigned, so its constructor can rely only on plugin, config and lang.
        this.license = new LicenseService(this);
        this.chestTypes = new ChestTypeManager(plugin);
        this.boosters = new BoosterManager();
        this.economy = new EconomyBridge(plugin, config);
        // CurrencyBridge takes the economy bridge, so economy must be assigned on the line before.
        this.currencies = new CurrencyBridge(plugin, economy);
        this.protection = new ProtectionBridge(plugin, config);
    }

    /** Loads what needs no database: configuration, license, chest types. */
    public void loadConfiguration() {
        // Configuration is read before the language files, since Lang was built on it.
        config.load();
        lang.load();
        license.start();
        chestTypes.load();
    }

    /** Opens the chosen database and its repositories. May throw on an unreachable database. */
    public void openStorage() {
        this.database = new Database(plugin, config);
        this.chestRepository = new ChestRepository(database);
        this.playerRepository = new PlayerRepository(database);
        this.keyRepository = new KeyRepository(database);
        // Once the player repository exists, Lang can look up a per-player locale through it;
        // before this call no such lookup is set.
        lang.setOverrideLookup(playerRepository::locale);
    }

    /** Builds the services needing a working storage. */
    public void buildServices() {
        // The order follows the constructor arguments: particles before chestEffects, chests
        // before sell, both before hologramLines, and holograms before visuals, crateVisuals and
        // suite.
        this.particles = new ParticleBridge(plugin);
        this.chestEffects = new ChestEffects(particles);
        this.chests = new ChestManager(plugin, config, chestTypes, chestRepository, playerRepository);
        this.sell = new SellEngine(config, chests, economy, currencies, boosters, chestEffects);
        // HopperService gets the whole core; chests and sell are already set when it is created.
        this.hoppers = new HopperService(this);
        this.holograms = new HologramBridge(plugin, config);
        this.visuals = new ChestVisuals(plugin, config, holograms);
        this.crateVisuals = new CrateVisuals(holograms, lang);
        this.hologramLines = new HologramLines(lang, chests, sell);
        this.enderChests = new EnderChestManager(chestRepository, lang);
        this.crates = new CrateManager(plugin, config, lang, economy, currencies, keyRepository,
                crateVisuals, particles);
        this.suite = new SuiteBridge(plugin, economy, currencies, protection, holograms);
        // These static helpers receive the language only after it has loaded, and the hopper
        // recipes are reset for this build.
        PagesBack.init(lang);
        Forms.useLang(lang);
        HopperRecipes.reset();
    }

    /**
     * Redoes what the free-versus-premium flag decides: the custom items
     * detection, the hologram provider, and the crates.
     */
    public void onTierChanged() {
        // holograms is assigned in buildServices, so null here means no service exists yet and
        // there is nothing to redo.
        if (holograms == null) {
            return;   // buildServices has not run yet
        }
        CustomItems.detect(plugin);
        holograms.detect();
        // crates is assigned later in buildServices than holograms, so it is checked on its own.
        if (crates != null) {
            crates.reload();
        }
    }

    // ------------------------------------------------------------------
    // Access
    // ------------------------------------------------------------------

    public ShadowCrazyChestPlugin plugin() { return plugin; }
    public ConfigManager config() { return config; }
    public Lang lang() { return lang; }
    public LicenseService license() { return license; }
    /**
     * Both ask the license on each call, so they reflect the current tier and are not cached here.
     */
    public boolean premium() { return license.isPremium(); }
    public Limits limits() { return license.limits(); }
    /**
     * Returns null before openStorage has run.
     */
    public Database database() { return database; }
    public ChestRepository chestRepository() { return chestRepository; }
    public PlayerRepository playerRepository() { return playerRepository; }
    public KeyRepository keyRepository() { return keyRepository; }
    public ChestTypeManager chestTypes() { return chestTypes; }
    public BoosterManager boosters() { return boosters; }
    public EconomyBridge economy() { return economy; }
    public CurrencyBridge currencies() { return currencies; }
    public HologramBridge holograms() { return holograms; }
    public ProtectionBridge protection() { return protection; }
    public SuiteBridge suite() { return suite; }
    public ChestManager chests() { return chests; }
    public SellEngine sell() { return sell; }
    public HopperService hoppers() { return hoppers; }
    public ChestVisuals visuals() { return visuals; }
    public CrateVisuals crateVisuals() { return crateVisuals; }
    public ParticleBridge particles() { return particles; }
    public ChestEffects chestEffects() { return chestEffects; }
    public HologramLines hologramLines() { return hologramLines; }
    public EnderChestManager enderChests() { return enderChests; }
    public CrateManager crates() { return crates; }
    /**
     * The same object as plugin(), typed as the Bukkit base class.
     */
    public JavaPlugin bukkit() { return plugin; }
}
