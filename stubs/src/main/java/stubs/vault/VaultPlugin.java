// Stand-in for the Vault plug-in: registers an in-memory economy as the Economy service.
package stubs.vault;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    private final Bank bank = new Bank();

    @Override
    public void onEnable() {
        // Vault itself registers Economy wrappers only for the economy plug-ins it finds
        // installed, while this stub registers its own in-memory bank at Normal priority.
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
    }

    /** Balances by player UUID, starting at 0; amounts shown with two decimals, as "$1,234.50". */
    public static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override
        public synchronized double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0D);
        }

        /** Sets a balance (the console's `money <player> set <amount>`). */
        public synchronized void setBalance(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), amount);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return refused(player, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return refused(player, "Cannot withdraw negative funds");
            if (getBalance(player) < amount) return refused(player, "Insufficient funds");
            balances.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }

        @Override
        public String format(double amount) {
            return "$" + new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
        }

        private EconomyResponse refused(OfflinePlayer player, String why) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, why);
        }
    }
}
