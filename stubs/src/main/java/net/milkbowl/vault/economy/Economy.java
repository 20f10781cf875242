// Stand-in for Vault (net.milkbowl.vault.economy.Economy): the economy service the plug-in reaches by reflection.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** The amount as the economy shows it, e.g. "$1,234.50". */
    String format(double amount);
}
