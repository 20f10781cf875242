// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /**
     * Always true here, while PlaceholderAPI's version also checks that any plug-in named by
     * getRequiredPlugin() is present.
     */
    public boolean canRegister() {
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        Player online = player != null && player.isOnline() ? player.getPlayer() : null;
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
