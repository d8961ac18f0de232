// Stand-in for the Vault API (net.milkbowl.vault.economy.Economy) for the HorseRacing project:
// balances kept in memory per player UUID, starting at 0. Withdrawals beyond the balance are refused.
package net.milkbowl.vault.economy;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    /** The amount with two decimals, grouped thousands and the currency word, e.g. "1,250.00 coins". */
    public String format(double amount) {
        return String.format(Locale.ROOT, "%,.2f %s", amount, amount == 1.0 ? "coin" : "coins");
    }
}
