package com.cydanex.crazychest.placeholder;

import com.cydanex.crazychest.CrazyChestCore;
import com.cydanex.crazychest.storage.ChestRepository;
import com.cydanex.crazychest.util.Numbers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI bridge.
 *
 * Token				Source
 * {shadowchest_chests_placed}		placed chests of the player
 * {shadowchest_chests_owned}		owner totals
 * {shadowchest_keys_<crate>}		keys held for a crate id
 * {shadowchest_global_booster}		global booster multiplier
 * {shadowchest_global_booster_time}	global booster remaining time
 * {shadowchest_earnings}		lifetime earnings, currency format
 * {shadowchest_earnings_raw}		lifetime earnings, plain number
 * {shadowchest_earnings_short}		lifetime earnings, compact
 * {shadowchest_earnings_today}		earnings in the last 24h
 * {shadowchest_sold}		total items sold
 * {shadowchest_sold_short}		total items sold, compact
 * {shadowchest_top_N_earnings}		leaderboard rank N earnings
 * {shadowchest_top_N_sold}		leaderboard rank N items sold; "0" past the end
 * {shadowchest_top_N_name}		leaderboard rank N name; "-" past the end
 *
 * Repository-backed values are cached briefly so many tokens on one page do
 * not each hit the database.
 */
public final class CrazyChestExpansion extends PlaceholderExpansion {

    /** Cache TTL for the repository-backed tokens. */
    private static final long CACHE_MILLIS = 5_000L;

    private final CrazyChestCore core;

    public CrazyChestExpansion(final CrazyChestCore core) {
        this.core = core;
    }

    @Override
    public @NotNull String getIdentifier() {
        // The prefix of every token, {shadowchest_<params>}. onRequest receives only the part
        // after it.
        return "shadowchest";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ShadowMC";
    }

    @Override
    public @NotNull String getVersion() {
        return this.core.plugin().getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    /** Cached top-50 leaderboard, rebuilt at most once per {@link #CACHE_MILLIS} so
     *  every [{top_N_*}] token reads one snapshot. */
    private List<ChestRepository.OwnerTotal> cachedTop = List.of();
    /**
     * Starts at 0, so the first top() call always loads.
     */
    private long cachedAt;

    /** One cached value plus when it was read. */
    private record Cached<T>(T value, long at) {}

    /** Per-player totals and 24h earnings, cached for {@link #CACHE_MILLIS}. */
    private final Map<UUID, Cached<ChestRepository.OwnerTotal>> totalsCache = new ConcurrentHashMap<>();
    private final Map<UUID, Cached<Double>> todayCache = new ConcurrentHashMap<>();

    private ChestRepository.OwnerTotal totals(final UUID id) {
        final long now = System.currentTimeMillis();
        final Cached<ChestRepository.OwnerTotal> hit = this.totalsCache.get(id);
        // The check is inclusive: a value read at time t is reused until t + 5000 ms. Each player
        // has a separate entry.
        if (hit != null && now - hit.at() <= CACHE_MILLIS) return hit.value();
        final ChestRepository.OwnerTotal fresh = this.core.chestRepository().totalsOf(id);
        this.totalsCache.put(id, new Cached<>(fresh, now));
        return fresh;
    }

    private double today(final UUID id) {
        final long now = System.currentTimeMillis();
        final Cached<Double> hit = this.todayCache.get(id);
        if (hit != null && now - hit.at() <= CACHE_MILLIS) return hit.value();
        // A rolling window covering the 86,400,000 ms (24 h) before now, not the calendar day.
        final double fresh = this.core.chestRepository().earningsSince(id, now - 86_400_000L);
        this.todayCache.put(id, new Cached<>(fresh, now));
        return fresh;
    }

    /** Resolves a token. Numbers are formatted in the viewer's language when
     *  the viewer is online, otherwise in the default language. */
    @Override
    public String onRequest(final OfflinePlayer player, @NotNull final String params) {
        // Tokens match case-insensitively. Locale.ROOT keeps the lowering independent of the
        // server locale.
        final String key = params.toLowerCase(Locale.ROOT);

        // leaderboard -> "{shadowchest_top_3_earnings}" + "{shadowchest_top_3_name}"
        if (key.startsWith("top_")) return this.topPlaceholder(key, languageOf(player));

        // Leaderboard and booster tokens are handled before the null check, so they resolve even
        // without a player.
        if (key.equals("global_booster")) return Numbers.plain(this.core.boosters().getGlobalMultiplier(), languageOf(player));

        if (key.equals("global_booster_time")) return Numbers.duration(this.core.boosters().getRemainingSeconds());

        // Every remaining token is per player, so without one they read as empty.
        if (player == null) return "";
        final UUID id = player.getUniqueId();
        final String language = languageOf(player);
        return switch (key) {
            case "chests_placed" -> String.valueOf(this.core.chests().countPlacedBy(id));
            case "chests_owned" -> String.valueOf(totals(id).chests());
            // earnings_raw below goes through BigDecimal so large values avoid scientific
            // notation: 1.0E7 reads "10000000" and 1234.5 reads "1234.5".
            case "earnings" -> this.core.economy().formatIn(language, totals(id).earnings());
            // lifetime earnings as a plain number (no currency symbol/grouping).
            case "earnings_raw" -> BigDecimal.valueOf(totals(id).earnings()).toPlainString();
            // same figure, compact.
            case "earnings_short" -> Numbers.compact(totals(id).earnings(), language);
            case "earnings_today" -> this.core.economy().formatIn(language, today(id));
            case "sold" -> Numbers.integer(totals(id).sold(), language);
            case "sold_short" -> Numbers.compact(totals(id).sold(), language);
            // "keys_<crate>" -- how many keys of that crate the player holds.
            default -> this.keysPlaceholder(player, key);
        };
    }

    /** The viewer's language tag, or null when the viewer is not online. */
    private String languageOf(final OfflinePlayer player) {
        final Player online = player == null ? null : player.getPlayer();
        return online == null ? null : this.core.lang().tagFor(online);
    }

    /** keys_<crate> -> how many keys of that crate the player holds; any other
     *  key returns null (unknown placeholder). */
    private String keysPlaceholder(final OfflinePlayer player, final String key) {
        // Anything unmatched ends here. null tells PlaceholderAPI the token is unknown.
        if (!key.startsWith("keys_")) return null;
        final String crate = key.substring("keys_".length());
        // player is non-null here because onRequest returned early otherwise.
        return String.valueOf(this.core.keyRepository().amount(player.getUniqueId(), crate));
    }

    /** top_<rank>_<earnings|name|sold> -> leaderboard entry read from {@link #top};
     *  ranks past the end read "0"/"-", malformed keys return null. */
    private String topPlaceholder(final String key, final String language) {
        final boolean wantsName = key.endsWith("_name");
        final boolean wantsEarnings = key.endsWith("_earnings");
        final boolean wantsSold = key.endsWith("_sold");
        if (!wantsName && !wantsEarnings && !wantsSold) return null;
        final String suffix = wantsName ? "_name" : wantsEarnings ? "_earnings" : "_sold";
        // Guards the substring below. "top_name" is 8 chars, shorter than 4 + 5, and would give an
        // end index before the start.
        if (key.length() < "top_".length() + suffix.length()) return null;
        // Example: "top_3_earnings" keeps characters 4 to 5, which is "3". "top__name" leaves "",
        // which fails to parse.
        final String rankPart = key.substring("top_".length(), key.length() - suffix.length());
        final int rank;
        try {
            rank = Integer.parseInt(rankPart);
        } catch (final NumberFormatException e) {
            return null;
        }
        // Bounded by the 50 entries top() loads.
        if (rank < 1 || rank > 50) return null;
        final List<ChestRepository.OwnerTotal> top = top();
        // With fewer owners than the rank, a filler is returned instead of null, so the token
        // still resolves.
        if (top.size() < rank) return wantsName ? "-" : "0";
        // Ranks are 1-based.
        final ChestRepository.OwnerTotal entry = top.get(rank - 1);
        if (wantsName) return this.core.playerRepository().nameOf(entry.owner());
        if (wantsSold) return Numbers.integer(entry.sold(), language);
        return this.core.economy().formatIn(language, entry.earnings());
    }

    private List<ChestRepository.OwnerTotal> top() {
        final long now = System.currentTimeMillis();
        if (now - this.cachedAt > CACHE_MILLIS) {
            this.cachedTop = this.core.chestRepository().topOwners(50);
            this.cachedAt = now;
        }
        return this.cachedTop;
    }
}
