package com.cydanex.crazychest.integration;

import com.cydanex.crazychest.task.Scheduler;
import com.cydanex.crazychest.util.Numbers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Pays the typed rewards ({@code money}, {@code currency:<id>}, {@code xp},
 * {@code xp-levels}, {@code tokens}, {@code points}).
 *
 * <p>Money and named currencies pass through {@link EconomyBridge}; token
 * plugins are reached through their own API, called over reflection so an API
 * change rejects the hook instead of failing to load.</p>
 */
public final class CurrencyBridge {

    /** A reward or a cost attached to a chest. */
    public record Payout(String type, double amount) {

        /** True when there is nothing to give or to take. */
        public boolean isEmpty() {
            // Zero and negative amounts both count as empty.
            return amount <= 0D;
        }
    }

    /** One resolved token plugin: adding tokens to a player. */
    private record TokenProvider(String pluginName, Giver give) {}

    /**
     * Declared to throw Exception so reflective invoke failures reach the callers' catch blocks,
     * which log them and move on.
     */
    @FunctionalInterface
    private interface Giver {
        boolean give(OfflinePlayer player, double amount) throws Exception;
    }

    @FunctionalInterface
    private interface Factory {
        TokenProvider build() throws Exception;
    }

    private final Plugin plugin;
    private final EconomyBridge economy;
    /**
     * Insertion order is registration order, so giveTokens tries TokenManager, BeastTokens,
     * TokenEnchant, then PlayerPoints. The report string built from the keys is stable between
     * runs.
     */
    private final Map<String, TokenProvider> tokens = new LinkedHashMap<>();
    /**
     * Null until the first detect, so the first run always logs, even when no plugin is found.
     */
    private String lastReport;

    public CurrencyBridge(Plugin plugin, EconomyBridge economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    /** Hooks every installed token plugin whose API can be reached. */
    public void detect() {
        // Cleared first so a plugin removed since the last detect is no longer used.
        tokens.clear();
        register("TokenManager", () -> {
            Class<?> api = Class.forName("me.realized.tokenmanager.api.TokenManager");
            // The registered service takes precedence; the static getInstance is used only when no
            // service is registered.
            Object instance = Bukkit.getServicesManager().getRegistration(api) != null
                    ? Bukkit.getServicesManager().getRegistration(api).getProvider()
                    : Class.forName("me.realized.tokenmanager.TokenManagerPlugin")
                    .getMethod("getInstance").invoke(null);
            Method add = findMethod(instance.getClass(), "addTokens", 2);
            return new TokenProvider("TokenManager", (player, amount) -> {
                // The online player when there is one, the offline one otherwise.
                add.invoke(instance, player.getPlayer() != null ? player.getPlayer() : player,
                        (long) amount);
                return true;
            });
        });
        register("BeastTokens", () -> {
            Class<?> api = Class.forName("me.leothepro555.beasttokens.api.BeastTokensAPI");
            Object manager = api.getMethod("getTokenManager").invoke(null);
            Method add = findMethod(manager.getClass(), "addTokens", 2);
            return new TokenProvider("BeastTokens", (player, amount) -> {
                add.invoke(manager, player, amount); // OfflinePlayer directly
                return true;
            });
        });
        register("TokenEnchant", () -> {
            Class<?> api = Class.forName("com.vk2gpz.tokenenchant.api.TokenEnchantAPI");
            Object instance = api.getMethod("getInstance").invoke(null);
            Method add = findMethod(instance.getClass(), "addTokens", 3);
            return new TokenProvider("TokenEnchant", (player, amount) -> {
                add.invoke(instance, player.getPlayer(), amount, "ShadowCrazyChest"); // online only
                return true;
            });
        });
        register("PlayerPoints", () -> {
            Class<?> api = Class.forName("org.black_ixx.playerpoints.PlayerPoints");
            Object instance = api.getMethod("getInstance").invoke(null);
            Object points = instance.getClass().getMethod("getAPI").invoke(instance);
            Method give = findMethod(points.getClass(), "give", 2); // int amount
            return new TokenProvider("PlayerPoints", (player, amount) -> {
                // The cast truncates: 1.7 pays 1 point. Values past the int range clamp to
                // Integer.MAX_VALUE.
                // PlayerPoints answers false for a payment it refuses, such as 0 points.
                return Boolean.TRUE.equals(give.invoke(points, player.getUniqueId(), (int) amount));
            });
        });

        // Logs the hooked providers only when their set changes.
        String report = String.join(", ", tokens.keySet());
        // A detect that hooks the same set of plugins as last time stays silent.
        if (report.equals(lastReport)) {
            return;
        }
        lastReport = report;
        if (tokens.isEmpty()) {
            // Not an error: the other payment types work without any token plugin.
            plugin.getLogger().info("Tokens: no token plugin found. "
                    + (economy.hasNamedCurrencies()
                    ? "Use currency:<id> to pay in a ShadowEconomy currency."
                    : "money, xp and xp-levels stay available."));
        } else {
            plugin.getLogger().info("Tokens hooked: " + report + ".");
        }
    }

    private void register(String pluginName, Factory factory) {
        // An absent plugin is skipped without a warning; only an installed one with a mismatched
        // API is reported.
        if (Bukkit.getPluginManager().getPlugin(pluginName) == null) {
            return;
        }
        try {
            TokenProvider provider = factory.build();
            if (provider.give() != null) {
                tokens.put(pluginName, provider);
            }
        } catch (Throwable t) {
            // The plugin is there but its API has a different shape: say so at
            // detect time rather than the first time a reward fails.
            plugin.getLogger().warning(pluginName + " is installed but its API has a "
                    + "different shape than expected: token payments will not go through it.");
        }
    }

    /** The first public method with this name and parameter count; NoSuchMethodException without one. */
    private static Method findMethod(Class<?> type, String name, int parameters) throws NoSuchMethodException {
        // getMethods includes inherited public methods, so a method declared on a superclass or
        // interface is found too.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /** The names of the token plugins that were actually hooked. */
    public List<String> tokenProviders() {
        return new ArrayList<>(tokens.keySet());
    }

    public boolean hasTokens() {
        return !tokens.isEmpty();
    }

    /** Gives a reward. False when there is no player, nothing to give or no provider. */
    public boolean pay(UUID player, String type, double amount, String reason) {
        // Zero, negative or missing player pays nothing and returns false before the type is
        // looked at.
        if (player == null || amount <= 0D) {
            return false;
        }
        // A null type means money. Matching ignores case and surrounding spaces, so " Money " is
        // money.
        String kind = type == null ? "money" : type.trim().toLowerCase(Locale.ROOT);
        if (kind.equals("money")) {
            return economy.deposit(player, amount, reason);
        }
        if (kind.startsWith("currency:")) {
            // The id is lowercased along with the prefix: "currency:Gems" deposits to "gems".
            return economy.deposit(player, amount, kind.substring("currency:".length()), reason);
        }
        if (kind.equals("xp") || kind.equals("exp")) {
            // Rounded to the nearest whole point: 2.5 gives 3, while 0.4 gives 0 and is refused in
            // giveExperience.
            return giveExperience(player, (int) Math.round(amount), false);
        }
        if (kind.equals("xp-levels") || kind.equals("levels")) {
            return giveExperience(player, (int) Math.round(amount), true);
        }
        if (kind.equals("tokens") || kind.equals("token")) {
            return giveTokens(player, amount);
        }
        if (kind.equals("points")) {
            return givePoints(player, amount);
        }
        // A bare currency id is accepted as well.
        if (economy.hasCurrency(kind)) {
            return economy.deposit(player, amount, kind, reason);
        }
        plugin.getLogger().warning("A payment of type '" + type
                + "' is handled by no provider: the reward was not delivered.");
        return false;
    }

    private boolean giveExperience(UUID uuid, int amount, boolean levels) {
        Player online = Bukkit.getPlayer(uuid);
        // Experience goes only to an online player; an offline one gets nothing and false.
        if (online == null || amount <= 0) {
            return false;
        }
        Runnable give = () -> {
            if (levels) {
                online.giveExpLevels(amount);
            } else {
                online.giveExp(amount);
            }
        };
        // With no Scheduler the change runs on the calling thread; otherwise it is handed to the
        // player's scheduler.
        Scheduler scheduler = Scheduler.get();
        if (scheduler == null) {
            give.run();
        } else {
            scheduler.runFor(online, give);
        }
        // True once the change is run or handed off, not once it has been applied.
        return true;
    }

    private boolean giveTokens(UUID uuid, double amount) {
        // The 'tokens' currency fallback applies only when no token plugin is hooked. Hooked
        // plugins that all fail do not fall back to it.
        if (tokens.isEmpty()) {
            // No token plugin at all: a ShadowEconomy currency called 'tokens'
            // covers the same need.
            if (economy.hasCurrency("tokens")) {
                return economy.deposit(uuid, amount, "tokens", "crazychest");
            }
            return false;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        // The first provider that completes wins; each Giver returns true unless it throws, but
        // PlayerPoints's, which returns false when PlayerPoints refuses the payment.
        for (TokenProvider provider : tokens.values()) {
            try {
                if (provider.give().give(player, amount)) {
                    return true;
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Token payment through "
                        + provider.pluginName() + " failed: " + t.getMessage());
            }
        }
        return false;
    }

    private boolean givePoints(UUID uuid, double amount) {
        // PlayerPoints is also among the token providers, so a "tokens" reward can end up paid in
        // points.
        TokenProvider playerPoints = tokens.get("PlayerPoints");
        if (playerPoints != null) {
            try {
                if (playerPoints.give().give(Bukkit.getOfflinePlayer(uuid), amount)) {
                    return true;
                }
            } catch (Throwable t) {
                plugin.getLogger().warning("Points payment through PlayerPoints failed: "
                        + t.getMessage());
            }
        }
        // Reached when PlayerPoints is absent, refused the payment or threw.
        if (economy.hasCurrency("points")) {
            return economy.deposit(uuid, amount, "points", "crazychest");
        }
        plugin.getLogger().warning("A payment in 'points' needs PlayerPoints or a "
                + "ShadowEconomy currency called 'points': the reward was not delivered.");
        return false;
    }

    /** Whether a provider behind {@code type} can pay this player right now. */
    public boolean canPay(UUID player, String type) {
        if (player == null) {
            return false;
        }
        String kind = type == null ? "money" : type.trim().toLowerCase(Locale.ROOT);
        // Only provider availability is checked; the currency id after the prefix is not.
        if (kind.equals("money") || kind.startsWith("currency:")) {
            return economy.isAvailable();
        }
        if (kind.equals("xp") || kind.equals("exp")
                || kind.equals("xp-levels") || kind.equals("levels")) {
            return Bukkit.getPlayer(player) != null; // experience is given to the online player
        }
        if (kind.equals("tokens") || kind.equals("token")) {
            // Mirrors the fallbacks in giveTokens, so canPay and pay agree on tokens.
            return !tokens.isEmpty() || economy.hasCurrency("tokens");
        }
        if (kind.equals("points")) {
            return tokens.containsKey("PlayerPoints") || economy.hasCurrency("points");
        }
        return economy.hasCurrency(kind);
    }

    /** A reward amount as shown to a player. */
    public String format(String type, double amount) {
        return formatIn(null, type, amount);
    }

    /** A reward amount in the player's language. */
    public String formatIn(String languageTag, String type, double amount) {
        String kind = type == null ? "money" : type.trim().toLowerCase(Locale.ROOT);
        if (kind.equals("money")) {
            return economy.formatIn(languageTag, amount);
        }
        if (kind.startsWith("currency:")) {
            return economy.formatIn(languageTag, amount, kind.substring("currency:".length()));
        }
        if (kind.equals("xp") || kind.equals("exp")) {
            // Rounded as pay rounds it: 2.6 is shown as "3 XP".
            return Numbers.integer(Math.round(amount), languageTag) + " XP";
        }
        if (kind.equals("xp-levels") || kind.equals("levels")) {
            return Numbers.integer(Math.round(amount), languageTag) + " lv";
        }
        if (kind.equals("tokens") || kind.equals("token")) {
            return Numbers.integer((long) amount, languageTag) + " token";
        }
        if (kind.equals("points")) {
            return Numbers.integer((long) amount, languageTag) + " points";
        }
        // Any other type, shown with its own name.
        return Numbers.plain(amount, languageTag) + " " + kind;
    }

    /** The reward 'type' values the editors offer. */
    public List<String> availableTypes() {
        List<String> types = new ArrayList<>();
        types.add("money");
        for (String currency : economy.currencies()) {
            types.add("currency:" + currency);
        }
        types.add("xp");
        types.add("xp-levels");
        // Offered under the same condition canPay uses for tokens.
        if (!tokens.isEmpty() || economy.hasCurrency("tokens")) {
            types.add("tokens");
        }
        return types;
    }
}
