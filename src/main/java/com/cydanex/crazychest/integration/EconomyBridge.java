package com.cydanex.crazychest.integration;

import com.cydanex.crazychest.config.ConfigManager;
import com.cydanex.crazychest.util.Numbers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Pays sales to the economy provider: a bridge that hooks onto an existing
 * economy plugin rather than minting its own. ShadowEconomy is preferred, and
 * is the only one offering sub-currencies because the Vault interface speaks a
 * single one.
 *
 * <p>Bound to {@code ShadowEconomyAPI} by reflection: it holds no compile-time
 * reference, so a change in signatures rejects the provider instead of
 * surfacing as an error.</p>
 */
public final class EconomyBridge {

    /**
     * Held as strings and loaded with Class.forName, so neither API has to be present at load
     * time.
     */
    private static final String SHADOW_API = "net.shadowmc.economy.api.ShadowEconomyAPI";
    private static final String VAULT_API = "net.milkbowl.vault.economy.Economy";

    /** Which provider backs the economy. */
    public enum Kind { NONE, SHADOW, VAULT }

    private final Plugin plugin;
    private final ConfigManager config;

    private Kind kind = Kind.NONE;
    private Object provider;
    private String currency = "";

    private Method mBalance;
    private Method mDeposit;
    private Method mWithdraw;
    private Method mFormat;
    private Method mFormatIn;

    // The server-shop prices of ShadowEconomy.
    private Method mSellPrice;
    private Method mSellValue;
    private Method mSellFor;

    public EconomyBridge(Plugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /** Resolves the provider. Idempotent; logs only when the provider changes. */
    public void detect() {
        // Captured before reset so log can tell whether the provider actually changed.
        Kind previous = kind;
        // Cleared first, so a failed re-detect leaves no stale provider or methods behind.
        reset();

        String preference = config.getEconomyProvider();
        if (preference.equals("NONE") || !config.isEconomyEnabled()) {
            log(previous);
            return;
        }
        // AUTO tries ShadowEconomy first and Vault only if that hook fails.
        boolean wantShadow = preference.equals("AUTO") || preference.equals("SHADOW");
        boolean wantVault = preference.equals("AUTO") || preference.equals("VAULT");

        // The shadow-economy integration switch gates only ShadowEconomy; Vault is still tried
        // under AUTO.
        if (wantShadow && config.isIntegrationEnabled("shadow-economy") && hookShadow()) {
            log(previous);
            return;
        }
        if (wantVault && hookVault()) {
            log(previous);
            return;
        }
        log(previous);
    }

    private void reset() {
        kind = Kind.NONE;
        provider = null;
        currency = "";
        mBalance = mDeposit = mWithdraw = mFormat = mFormatIn = null;
        mSellPrice = mSellValue = mSellFor = null;
    }

    /** getMethod that yields null instead of throwing, for methods a provider may lack. */
    private static Method optionalMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException missing) {
            return null;
        }
    }

    private boolean hookShadow() {
        try {
            Class<?> api = Class.forName(SHADOW_API);
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(api);
            if (registration == null) {
                return false;
            }
            Object found = registration.getProvider();
            // String.valueOf turns a null default currency into the text "null".
            currency = String.valueOf(api.getMethod("defaultCurrency").invoke(found));
            mBalance = api.getMethod("balance", UUID.class, String.class);
            mDeposit = api.getMethod("deposit", UUID.class, double.class, String.class, String.class);
            mWithdraw = api.getMethod("withdraw", UUID.class, double.class, String.class, String.class);
            mFormat = api.getMethod("format", double.class, String.class);
            // Optional: a build without it hooks normally and uses the plain format.
            mFormatIn = optionalMethod(api, "format", double.class, String.class, Locale.class);
            // The sell methods are required: a build without them is rejected as a provider.
            mSellPrice = api.getMethod("sellPrice", ItemStack.class);
            mSellValue = api.getMethod("sellValue", ItemStack.class);
            mSellFor = api.getMethod("sellFor", UUID.class, ItemStack.class, String.class);
            // provider and kind are set last, so kind is SHADOW only when every required method
            // resolved.
            provider = found;
            kind = Kind.SHADOW;
            return true;
        } catch (Throwable ignored) {
            // ClassNotFound means ShadowEconomy is absent; any other failure is an
            // incompatible version. Either way, reject cleanly: never a half hook.
            reset();
            return false;
        }
    }

    private boolean hookVault() {
        try {
            // Vault is checked as a plugin first; ShadowEconomy is detected only through its
            // service registration.
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
                return false;
            }
            Class<?> api = Class.forName(VAULT_API);
            RegisteredServiceProvider<?> registration =
                    Bukkit.getServicesManager().getRegistration(api);
            if (registration == null) {
                return false;
            }
            Object found = registration.getProvider();
            mBalance = api.getMethod("getBalance", OfflinePlayer.class);
            mDeposit = api.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            mWithdraw = api.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            mFormat = api.getMethod("format", double.class);
            provider = found;
            kind = Kind.VAULT;
            return true;
        } catch (Throwable ignored) {
            reset();
            return false;
        }
    }

    private void log(Kind previous) {
        // kind starts as NONE, so finding no provider on the first detect logs nothing.
        if (previous == kind) {
            return;
        }
        switch (kind) {
            case SHADOW -> plugin.getLogger().info("Economy: hooked to ShadowEconomy"
                    + (currency.isBlank() ? "" : " (currency " + currency + ")")
                    + ". The sale prices come from the server shop.");
            case VAULT -> plugin.getLogger().info("Economy: hooked to Vault.");
            case NONE -> plugin.getLogger().warning("Economy: no provider found. Sales are recorded in the " +
                    "statistics but pay nothing until you install ShadowEconomy or a Vault-compatible plugin.");
            default -> { }
        }
    }

    /** Whether there is an active provider able to pay out. */
    public boolean isAvailable() {
        // Reads the config on every call, so disabling the economy takes effect without a new
        // detect.
        return kind != Kind.NONE && config.isEconomyEnabled();
    }

    public Kind kind() {
        return kind;
    }

    public String providerName() {
        return switch (kind) {
            case SHADOW -> "ShadowEconomy";
            case VAULT -> "Vault";
            case NONE -> "-";
        };
    }

    /** Wallet balance. 0 when there is no provider. */
    public double balance(UUID uuid) {
        if (!isAvailable() || uuid == null) {
            return 0D;
        }
        try {
            Object result = kind == Kind.SHADOW
                    ? mBalance.invoke(provider, uuid, currency)
                    : mBalance.invoke(provider, Bukkit.getOfflinePlayer(uuid));
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (Throwable t) {
            return 0D;
        }
    }

    /** Pays onto the default currency. */
    public boolean deposit(UUID uuid, double amount, String source) {
        // Under Vault the default currency is "" and is ignored by the Vault branch.
        return deposit(uuid, amount, currency, source);
    }

    /**
     * Pays onto {@code currencyId}, or the default when it is null or blank.
     * Sub-currencies need ShadowEconomy: the Vault fallback has a single
     * wallet, so against it they quietly become money.
     */
    public boolean deposit(UUID uuid, double amount, String currencyId, String source) {
        if (!isAvailable() || uuid == null || amount <= 0D) {
            return false;
        }
        try {
            if (kind == Kind.SHADOW) {
                String target = currencyId == null || currencyId.isBlank()
                        ? currency : currencyId;
                // A null or non-Boolean result counts as a refused deposit.
                return Boolean.TRUE.equals(
                        mDeposit.invoke(provider, uuid, amount, target, source));
            }
            // Vault has one wallet: currencyId is dropped here.
            return vaultSuccess(mDeposit.invoke(provider, Bukkit.getOfflinePlayer(uuid), amount));
        } catch (Throwable t) {
            plugin.getLogger().warning("Deposit failed (" + providerName() + "): " + t.getMessage());
            return false;
        }
    }

    /** The currencies this economy knows about, default first. Empty with Vault. */
    public List<String> currencies() {
        List<String> list = new ArrayList<>();
        // Empty under Vault and without a provider, so hasCurrency is then always false.
        if (kind != Kind.SHADOW) {
            return list;
        }
        if (!currency.isBlank()) {
            list.add(currency);
        }
        // The default is added as ShadowEconomy reports it; only the configured extras are trimmed
        // and lowercased.
        for (String extra : config.getConfig().getStringList("economy.extra-currencies")) {
            String id = extra.trim().toLowerCase(Locale.ROOT);
            // Blank entries and duplicates are skipped: default "coins" with extras "coins", "
            // gems " and "" gives [coins, gems].
            if (!id.isEmpty() && !list.contains(id)) {
                list.add(id);
            }
        }
        return list;
    }

    /** True when {@code id} is a currency this economy knows about. */
    public boolean hasCurrency(String id) {
        return id != null && currencies().contains(id.trim().toLowerCase(Locale.ROOT));
    }

    /** True when the server has a sub-currency beyond the default one. */
    public boolean hasNamedCurrencies() {
        // At least one currency besides the default. With a blank default, a single extra is not
        // enough.
        return currencies().size() > 1;
    }

    /** The default currency's id, as ShadowEconomy reports it. */
    public String defaultCurrency() {
        return currency;
    }

    /** Charges a cost from the default currency. False when it is refused or there is no provider. */
    public boolean withdraw(UUID uuid, double amount, String source) {
        if (!isAvailable() || uuid == null || amount <= 0D) {
            return false;
        }
        try {
            if (kind == Kind.SHADOW) {
                return Boolean.TRUE.equals(
                        mWithdraw.invoke(provider, uuid, amount, currency, source));
            }
            return vaultSuccess(mWithdraw.invoke(provider, Bukkit.getOfflinePlayer(uuid), amount));
        } catch (Throwable t) {
            plugin.getLogger().warning("Withdrawal failed (" + providerName() + "): " + t.getMessage());
            return false;
        }
    }

    /** Whether the wallet holds at least {@code amount}. */
    public boolean has(UUID uuid, double amount) {
        // With no provider the balance is 0, so has(uuid, 0) is still true.
        return balance(uuid) >= amount;
    }

    private boolean vaultSuccess(Object response) throws Exception {
        // A missing response counts as a failed transaction.
        if (response == null) {
            return false;
        }
        // Read reflectively, since the response class belongs to Vault.
        Object ok = response.getClass().getMethod("transactionSuccess").invoke(response);
        return Boolean.TRUE.equals(ok);
    }

    /** Formats an amount for display in the default currency. */
    public String format(double amount) {
        return formatIn(null, amount, currency);
    }

    /** Formats an amount in a given currency, for reward messages. */
    public String format(double amount, String currencyId) {
        return formatIn(null, amount, currencyId);
    }

    /** Formats an amount in the player's language. */
    public String formatIn(String languageTag, double amount) {
        return formatIn(languageTag, amount, currency);
    }

    /**
     * Formats an amount in the player's language and a given currency. Uses the
     * locale-aware ShadowEconomy call when the provider offers it, the plain one
     * otherwise, and a plain number when there is no provider or it fails.
     */
    public String formatIn(String languageTag, double amount, String currencyId) {
        if (kind != Kind.NONE) {
            try {
                String id = currencyId == null || currencyId.isBlank() ? currency : currencyId;
                Object result;
                if (kind == Kind.SHADOW && mFormatIn != null) {
                    // With no tag the server language is used. Underscores become hyphens for
                    // forLanguageTag: "en_US" becomes "en-US".
                    String tag = languageTag != null ? languageTag : Numbers.serverLanguage();
                    result = mFormatIn.invoke(provider, amount, id,
                            Locale.forLanguageTag(tag.replace('_', '-')));
                } else if (kind == Kind.SHADOW) {
                    result = mFormat.invoke(provider, amount, id);
                } else {
                    result = mFormat.invoke(provider, amount);
                }
                // A null result falls through to the plain number like an exception does.
                if (result != null) {
                    return String.valueOf(result);
                }
            } catch (Throwable ignored) {
                // Fall through to a plain rendering.
            }
        }
        return Numbers.plain(amount, languageTag);
    }

    /** Whether the provider sells against the server shop: only ShadowEconomy does. */
    public boolean hasShopPrices() {
        // Vault never sets the sell methods, so shop pricing exists only under ShadowEconomy.
        return kind == Kind.SHADOW && mSellPrice != null;
    }

    /** The server shop's sell price of an item. 0 when no shop covers it. */
    public double shopSellPrice(ItemStack item) {
        if (!hasShopPrices() || item == null) {
            return 0D;
        }
        try {
            Object result = mSellPrice.invoke(provider, item);
            // A non-numeric result or an error reads as 0, the same as an item the shop does not
            // cover.
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (Throwable t) {
            return 0D;
        }
    }

    /** What selling the stack through the server shop would pay, without selling it. */
    public double shopSellValue(ItemStack stack) {
        if (!hasShopPrices() || stack == null) {
            return 0D;
        }
        try {
            Object result = mSellValue.invoke(provider, stack);
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (Throwable t) {
            return 0D;
        }
    }

    /**
     * Sells the stack through the server shop for {@code owner} and returns what
     * it paid. 0 when the shop is absent or the sale fails.
     */
    public double sellThroughShop(UUID owner, ItemStack stack, String reason) {
        if (!hasShopPrices() || owner == null || stack == null) {
            return 0D;
        }
        try {
            // The Number returned by the shop is taken as the amount paid; anything else or an
            // error gives 0.
            Object result = mSellFor.invoke(provider, owner, stack, reason);
            return result instanceof Number number ? number.doubleValue() : 0D;
        } catch (Throwable t) {
            return 0D;
        }
    }
}
