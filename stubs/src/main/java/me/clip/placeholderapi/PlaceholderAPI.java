// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): registers expansions with the
// PlaceholderAPI plug-in, and replaces %identifier_params% for a player.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import stubs.papi.PlaceholderApiPlugin;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /** The enabled PlaceholderAPI plug-in, which keeps the expansions; null without one. */
    private static PlaceholderApiPlugin plugin() {
        if (Bukkit.getServer() == null) return null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PlaceholderApiPlugin papi && papi.isEnabled() ? papi : null;
    }

    /** Registers while the PlaceholderAPI plug-in is enabled, as the real one needs its plug-in. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        PlaceholderApiPlugin plugin = plugin();
        return plugin != null && plugin.register(expansion);
    }

    /** Each %identifier_params% of a registered expansion replaced by its value; unknown ones stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        PlaceholderApiPlugin plugin = plugin();
        if (plugin == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
