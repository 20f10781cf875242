// Stand-in for Vault (net.milkbowl.vault.economy.EconomyResponse): the outcome of a transaction.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    /** The amount moved, the balance after the transaction and why it failed: only the outcome is read. */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
