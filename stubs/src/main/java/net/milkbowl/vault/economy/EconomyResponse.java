// Stand-in for the Vault API (net.milkbowl.vault.economy.EconomyResponse) for the HorseRacing project:
// the outcome of a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    /** The amount asked for. */
    public final double amount;
    /** The balance after the transaction. */
    public final double balance;
    public final ResponseType type;
    /** Why it failed (null on success). */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
