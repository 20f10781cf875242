package com.cydanex.crazychest.sell;

import com.cydanex.crazychest.chest.BoosterManager;
import com.cydanex.crazychest.chest.ChestInstance;
import com.cydanex.crazychest.chest.ChestManager;
import com.cydanex.crazychest.chest.ChestType;
import com.cydanex.crazychest.chest.CounterPage;
import com.cydanex.crazychest.chest.Disposition;
import com.cydanex.crazychest.chest.PagesBack;
import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.effect.ChestEffects;
import com.cydanex.crazychest.integration.CurrencyBridge;
import com.cydanex.crazychest.integration.EconomyBridge;
import com.cydanex.crazychest.license.Licensing;
import com.cydanex.crazychest.util.CustomItems;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Prices items, applies the multiplier chain, sells chest contents and pays
 * the owner.
 *
 * <h3>How a sale goes</h3>
 * The cycle collects what should be sold, prices it, credits the owner, and
 * only then deletes the originals. A failed credit leaves every item in place.
 */
public final class SellEngine {

    /** Result of one sell pass. {@code earned} already includes every multiplier. */
    public record SellResult(long amount, double earned) {
        public static final SellResult EMPTY = new SellResult(0, 0);
        /**
         * A result is empty only when both the count and the earnings are non-positive.
         */
        public boolean isEmpty() { return amount <= 0 && earned <= 0; }
        public SellResult plus(SellResult other) {
            return new SellResult(amount + other.amount, earned + other.earned);
        }
    }

    private final ConfigManager config;
    private final ChestManager chests;
    private final EconomyBridge economy;
    private final CurrencyBridge currencies;
    private final BoosterManager boosters;
    private final ChestEffects effects;

    public SellEngine(ConfigManager config, ChestManager chests, EconomyBridge economy,
                      CurrencyBridge currencies, BoosterManager boosters, ChestEffects effects) {
        this.config = config;
        this.chests = chests;
        this.economy = economy;
        this.currencies = currencies;
        this.boosters = boosters;
        this.effects = effects;
    }

    // ======================================================================
    // Prices
    // ======================================================================

    /**
     * The base sell price of an item: custom items are priced by ID first
     * (chest price, then global price), then the chest's material override,
     * then the economy plugin's shop price, then the static table - depending
     * on the configured price source.
     */
    public double basePrice(ChestType type, ItemStack sample) {
        // Null or air samples are worth nothing and are never passed on to the price sources.
        if (sample == null || sample.getType().isAir()) return 0;
        // Custom items first: the chest's own price, then the global one.
        String customId = CustomItems.idOf(sample);
        if (customId != null) {
            double own = type == null ? 0
                    : type.getCustomItemPrices().getOrDefault(customId.toLowerCase(), 0d);
            if (own > 0) return own;

            double global = config.getCustomItemPrice(customId);
            if (global > 0) return global;

            // Protected: no custom-item price known -> unsellable.
            // Otherwise the item falls through to the material prices.
            if (config.isProtectCustomItems()) return 0;
        }
        Material material = sample.getType();
        String source = config.getPriceSource();

        // The "SHADOW" source skips the chest's material override and the static table. "LOCAL"
        // skips the shop price. Any other value tries all three in order.
        if (type != null && !source.equals("SHADOW")) {
            Double override = type.getMaterialPrices().get(material);
            if (override != null && override > 0) return override;
        }
        if (!source.equals("LOCAL") && economy.hasShopPrices()) {
            // The sample is cloned with amount 1 so the shop quotes a unit price and the caller's
            // stack is left untouched.
            ItemStack one = sample.clone();
            one.setAmount(1);
            double shop = economy.shopSellPrice(one);
            if (shop > 0) return shop;
        }
        if (!source.equals("SHADOW")) {
            return config.getMaterialPrice(material);
        }
        return 0;
    }

    public double basePrice(ChestType type, Material material) {
        return basePrice(type, new ItemStack(material));
    }

    /**
     * Total sell multiplier applied to this chest's items: level scaling, then
     * the boosters when enabled (the chest's own and the global one stack),
     * then the owner's sell multiplier when online, or the type's offline
     * multiplier otherwise.
     */
    public double multiplierOf(ChestInstance instance, ChestType type) {
        // The factors multiply. For example, level 1.2 × chest booster 2 × global 1.5 × owner 1.1
        // = 3.96.
        double multiplier = type == null ? 1 : type.getLevelSellMultiplier(instance.getLevel());
        if (config.isBoostersEnabled() && Licensing.limits().boosters()
                && (type == null || type.boostersEnabled())) {
            multiplier *= instance.getActiveBoosterMultiplier();
            multiplier *= boosters.getGlobalMultiplier();
        }
        // Bukkit.getPlayer returns null for offline players, which selects the offline branch.
        Player owner = instance.getOwnerId() == null ? null : Bukkit.getPlayer(instance.getOwnerId());
        if (owner != null) {
            multiplier *= config.getSellMultiplier(owner);
        } else if (type != null) {
            multiplier *= type.getSell().offlineMultiplier();
        }
        return multiplier;
    }

    /** Price a single item against a specific chest. */
    public double unitPrice(ChestInstance instance, ItemStack sample) {
        ChestType type = chests.typeOf(instance);
        double base = basePrice(type, sample);
        // An unpriced item stays at 0 however large the multiplier is.
        return base <= 0 ? 0 : base * multiplierOf(instance, type);
    }

    public double unitPrice(ChestInstance instance, Material material) {
        return unitPrice(instance, new ItemStack(material));
    }

    public boolean isSellable(ChestInstance instance, ItemStack sample) {
        return unitPrice(instance, sample) > 0;
    }

    // ======================================================================
    // Container cycle
    // ======================================================================

    /**
     * Sell every container item in the instance (the cycle entry point).
     * Synchronised per instance so two passes never price or empty the same
     * containers at the same time.
     */
    public SellResult sellContainers(ChestInstance instance) {
        // Any other code that locks on the same instance object waits for this pass to finish.
        synchronized (instance) {
            return sellContainersLocked(instance);
        }
    }

    private SellResult sellContainersLocked(ChestInstance instance) {
        ChestType type = chests.typeOf(instance);
        if (type == null || !type.isContainerMode() || !hasOwnType(instance)) return SellResult.EMPTY;
        // Both checks run before the scan, so a chest that cannot be paid or has hit its daily cap
        // neither sells nor voids anything.
        if (!canPay(instance, type) || dailyCapReached(instance, type)) return SellResult.EMPTY;

        double multiplier = multiplierOf(instance, type);
        long cap = type.getMaxItemsPerCycle();

        Map<Material, Long> soldPerMaterial = new HashMap<>();
        long amount = 0;
        double earned = 0;
        List<Inventory> soldFrom = new ArrayList<>();
        List<Integer> soldSlots = new ArrayList<>();

        for (Inventory inv : instance.getContainers()) {
            ItemStack[] contents = inv.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack item = contents[slot];
                if (item == null || item.getType().isAir()) continue;
                // The back button belongs to the UI: it must never reach the register.
                if (PagesBack.is(item)) continue;

                // Protected custom items are never voided.
                boolean protectedItem = isProtected(type, item);

                double base = basePrice(type, item);
                Disposition fate = instance.getRules().decide(item.getType(), base > 0);
                // A KEEP decision turns into VOID only for unpriced items, and only when the chest
                // voids unsellables.
                if (fate == Disposition.KEEP && instance.isVoidUnsellable() && base <= 0) fate = Disposition.VOID;

                // Item filter: refused types are never sold.
                if (!instance.getFilters().accepts(item)) {
                    // The filter overrides whatever the rules decided, including SELL.
                    fate = instance.isVoidUnsellable() ? Disposition.VOID : Disposition.KEEP;
                }

                // A protected item marked VOID falls through to the SELL branch. Its base price is
                // 0 there, so it stays in its slot.
                if (fate == Disposition.VOID && !protectedItem) {
                    // Voiding happens during the scan rather than after the credit, so it is not
                    // undone when the payment below fails or when nothing ends up sold.
                    inv.setItem(slot, null);
                    instance.markContainersDirty();
                } else if (fate == Disposition.SELL && base > 0) {
                    // The cap is checked before a stack is added, so the stack that crosses it is
                    // sold whole. With a cap of 64 and stacks of 40, the first two stacks are sold
                    // (80 items) and the third stops the scan. A cap of 0 or less means no limit.
                    // The break only leaves the current container: later containers still void
                    // items and hit this check again at their first sellable stack.
                    if (cap > 0 && amount >= cap) break;
                    int count = item.getAmount();
                    // The multiplier is taken once before the scan, so every stack in the pass
                    // uses the same value. For example, base 2.5 × multiplier 1.5 × 64 items =
                    // 240.
                    earned += base * multiplier * count;
                    amount += count;
                    soldPerMaterial.merge(item.getType(), (long) count, Long::sum);
                    // soldFrom and soldSlots are parallel lists: entry i of each names one slot to
                    // clear after payment.
                    soldFrom.add(inv);
                    soldSlots.add(slot);
                }
            }
        }

        if (amount <= 0) return SellResult.EMPTY;

        SellResult result = new SellResult(amount, earned);
        if (!pay(instance, type, result)) {
            // Payment failed: the items stay where they are (all or none).
            return SellResult.EMPTY;
        }

        // Delete the originals only after a successful credit.
        for (int i = 0; i < soldFrom.size(); i++) {
            // Originals are deleted only after the credit succeeds, slot by slot, in scan order.
            soldFrom.get(i).setItem(soldSlots.get(i), null);
        }
        // Container contents changed, so they are flagged for saving.
        instance.markContainersDirty();

        settle(instance, result, soldPerMaterial);
        return result;
    }

    public boolean hasOwnType(ChestInstance instance) {
        return chests.typeManager().has(instance.getTypeId());
    }

    private boolean canPay(ChestInstance instance, ChestType type) {
        String payout = type == null ? "money" : type.getSell().payout();
        // Money needs the economy plugin and an owner; other currencies ask the currency bridge.
        if (payout == null || payout.equalsIgnoreCase("money")) {
            return canSell() && instance.getOwnerId() != null;
        }
        return currencies.canPay(instance.getOwnerId(), payout);
    }

    private boolean pay(ChestInstance instance, ChestType type, SellResult result) {
        // A zero-value result counts as paid, and no currency call is made.
        if (result.earned() <= 0) return true;
        UUID owner = instance.getOwnerId();
        if (owner == null) return false;
        String payout = type == null ? "money" : type.getSell().payout();
        return currencies.pay(owner, payout, result.earned(),
                "shadowcrazychest:" + instance.getTypeId());
    }

    /**
     * True when a custom item must NOT be paid: the protection switch is on
     * and neither the chest's price nor the global price for its ID is positive.
     */
    public boolean isProtected(ItemStack item) {
        return isProtected(null, item);
    }

    public boolean isProtected(ChestType type, ItemStack item) {
        if (!config.isProtectCustomItems()) return false;
        String id = CustomItems.idOf(item);
        if (id == null) return false; // vanilla items are priced by the normal table
        // Chest custom-item keys are matched in lower case, the same way basePrice looks them up.
        if (type != null && type.getCustomItemPrices().getOrDefault(id.toLowerCase(Locale.ROOT), 0d) > 0) return false;
        return config.getCustomItemPrice(id) <= 0;
    }

    // ======================================================================
    // Direct sells
    // ======================================================================

    /**
     * Sell a whole stack directly to the chest, if instant selling is allowed
     * and the stack passes the filter and the item rules.
     */
    public SellResult sellDirect(ChestInstance instance, ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return SellResult.EMPTY;
        ChestType type = chests.typeOf(instance);
        if (type == null || !hasOwnType(instance) || !instantSellAllowed(instance, type)) return SellResult.EMPTY;

        // Item filter: excluded materials are not bought.
        if (!instance.getFilters().accepts(stack)) return SellResult.EMPTY;

        double base = basePrice(type, stack);
        if (base <= 0) return SellResult.EMPTY;

        // Only items the rules mark as SELL are paid out.
        if (instance.getRules().decide(stack.getType(), true) != Disposition.SELL) {
            return SellResult.EMPTY;
        }

        int count = stack.getAmount();
        double earned = base * multiplierOf(instance, type) * count;
        SellResult result = new SellResult(count, earned);
        if (!pay(instance, type, result)) return SellResult.EMPTY;
        // A direct sell always covers exactly one material.
        settle(instance, result, Map.of(stack.getType(), (long) count));
        return result;
    }

    /**
     * Sell everything stored on one counter page, paid like a container pass: nothing leaves the
     * page unless the owner was credited.
     */
    public SellResult sellCounterPage(ChestInstance instance, int pageIndex) {
        ChestType type = chests.typeOf(instance);
        CounterPage page = instance.getCounter(pageIndex);
        if (type == null || page == null || !page.isConfigured() || !hasOwnType(instance)) return SellResult.EMPTY;
        if (!canPay(instance, type) || dailyCapReached(instance, type)) return SellResult.EMPTY;
        int count = page.getStoredWhole();
        double base = basePrice(type, page.getMaterial());
        if (count <= 0 || base <= 0) return SellResult.EMPTY;
        SellResult result = new SellResult(count, base * multiplierOf(instance, type) * count);
        if (!pay(instance, type, result)) return SellResult.EMPTY;
        page.addStored(-count);
        settle(instance, result, Map.of(page.getMaterial(), (long) count));
        return result;
    }

    /**
     * Is instant selling enabled AND payable right now? Offline owners only
     * earn when the type sells offline and the license allows offline earnings.
     */
    private boolean instantSellAllowed(ChestInstance instance, ChestType type) {
        // The cheap configuration and license checks come before the online and payment checks.
        if (!type.getSell().instantSell() || !instance.isAutoSellAll()) return false;
        if (!Licensing.limits().autoSell()) return false;
        boolean online = instance.getOwnerId() != null
                && Bukkit.getPlayer(instance.getOwnerId()) != null;
        // An offline owner is paid only when the type sells offline and the license allows offline
        // earnings.
        if (!online && !(type.getSell().sellOffline() && Licensing.limits().offlineEarnings())) return false;
        return canPay(instance, type) && !dailyCapReached(instance, type);
    }

    // ======================================================================
    // Economy guard
    // ======================================================================

    public boolean canSell() {
        if (economy.isAvailable()) return true;
        // compareAndSet lets exactly one caller log the warning, even across threads, for the life
        // of this engine.
        if (economyWarned.compareAndSet(false, true)) {
            Bukkit.getLogger().warning("[ShadowCrazyChest] No economy plugin: the chests keep what they collect instead of selling it. Install ShadowEconomy or Vault to make them pay.");
        }
        return false;
    }

    /** One warning, not one per sell click. */
    private final AtomicBoolean economyWarned = new AtomicBoolean();

    // ======================================================================
    // Daily earnings cap
    // ======================================================================

    private boolean dailyCapReached(ChestInstance instance, ChestType type) {
        double cap = type.getDailyEarningsCap();
        if (cap <= 0) return false;
        rollDay(instance);
        return instance.getDailyEarned() >= cap;
    }

    /** What this chest made today. */
    public double earnedToday(ChestInstance instance) {
        rollDay(instance);
        return instance.getDailyEarned();
    }

    private void rollDay(ChestInstance instance) {
        // The day key and the midnight timestamp below both use the system default zone, so they
        // describe the same day.
        LocalDate day = LocalDate.now();
        long today = day.toEpochDay();
        if (instance.getDailyDay() == today) return;

        // The day is marked started before seeding, so later calls on the same day return at the
        // check above.
        instance.startDay(today);
        // Seed today's earnings from the repository, counted from the start of the day.
        long since = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        chests.repository().seedDailyAsync(instance, since);
    }

    // ======================================================================
    // Settlement
    // ======================================================================

    /** Runs only after the sale has definitely succeeded. */
    private void settle(ChestInstance instance, SellResult result, Map<Material, Long> perMaterial) {
        if (!result.isEmpty() && instance.getCachedLocation() != null) {
            effects.sold(instance.getCachedLocation(), chests.typeOf(instance));
        }
        // The day is rolled before adding earnings, so a sale after midnight counts toward the new
        // day.
        rollDay(instance);
        instance.addDailyEarned(result.earned());
        instance.addEarnings(result.earned());
        instance.addSold(result.amount());
        instance.markDirty();

        UUID owner = instance.getOwnerId();
        if (owner == null) return; // no player totals, log or event without an owner

        chests.players().addTotals(owner, result.earned(), result.amount());

        if (config.getConfig().getBoolean("storage.log-sales", true)) {
            // The dominant material is the one with the highest sold count. Ties pick whichever
            // entry the map yields first, and an empty map gives null.
            Material dominant = perMaterial.entrySet().stream()
                    .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
            chests.repository().logSale(owner, instance.getInstanceId(),
                    dominant, result.amount(), result.earned());
        }

        ChestType sold = chests.typeOf(instance);
        // Map.copyOf hands listeners an unmodifiable copy, so they cannot alter the engine's
        // counts.
        Bukkit.getPluginManager().callEvent(new ChestSellEvent(instance, instance.getOwnerId(),
                sold == null ? null : sold.getId(), result.amount(), result.earned(),
                Map.copyOf(perMaterial)));
    }

    // ---------------- accessors ----------------

    public EconomyBridge economy() { return economy; }
    public BoosterManager boosters() { return boosters; }
    public CurrencyBridge currencies() { return currencies; }

    /** Formats an amount in the chest's payout currency. */
    public String formatEarnings(ChestType type, double amount) {
        return formatEarnings(type, amount, null);
    }

    public String formatEarnings(ChestType type, double amount, String languageTag) {
        return currencies.formatIn(languageTag, type == null ? "money" : type.getSell().payout(), amount);
    }
}
