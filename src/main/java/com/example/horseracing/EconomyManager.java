/*
 * Wraps an optional Vault economy provider so that the rest of the plugin can format amounts and
 * move money without checking for Vault itself. setupEconomy must succeed before any method
 * reaches the provider. Until then balances read 0.0, transfers return false, and format falls
 * back to a configured unit.
 */
package com.example.horseracing;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyManager {
    private final HorseRacingPlugin plugin;
    private Economy economy = null;
    private boolean enabled = false;

    public EconomyManager(HorseRacingPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean setupEconomy() {
        // The flag defaults to true, so Vault is tried unless the config turns it off.
        if (!plugin.getConfig().getBoolean("economy.enabled", true)) {
            plugin.getLogger().info("economy.enabled=false のため Vault 連携を無効化します。");
            this.enabled = false;
            this.economy = null;
            return false;
        }

        if (Bukkit.getServer().getPluginManager().getPlugin("Vault") == null) {
            this.enabled = false;
            return false;
        }
        // An installed Vault is not enough; an economy plugin must also have registered a
        // provider.
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServer().getServicesManager()
                .getRegistration(Economy.class);
        if (rsp == null) {
            this.enabled = false;
            return false;
        }
        this.economy = rsp.getProvider();
        this.enabled = this.economy != null;
        return enabled;
    }

    public boolean isEnabled() {
        return enabled && economy != null;
    }

    public String format(double amount) {
        if (isEnabled()) {
            // Vault が有効な場合はサーバーの通貨表記
            return economy.format(amount);
        }
        // カスタム単位を使用
        String unit = plugin.getConfig().getString("economy.custom-unit", "G");
        // Rounds to no decimals and groups digits in the default locale: 1234.5 with unit "G"
        // gives "1,235 G" under an English locale.
        return String.format("%,.0f %s", amount, unit);
    }

    public double getBalance(Player player) {
        if (isEnabled()) {
            return economy.getBalance(player);
        }
        return 0.0;
    }

    public boolean withdraw(Player player, double amount) {
        // Player is an OfflinePlayer, so this uses the same Vault withdrawal as withdrawPlayer.
        return withdrawPlayer(player, amount);
    }

    public boolean deposit(Player player, double amount) {
        if (isEnabled()) {
            EconomyResponse response = economy.depositPlayer(player, amount);
            return response.transactionSuccess();
        }
        // False both when the economy is disabled and when Vault rejects the deposit.
        return false;
    }

    public boolean withdrawPlayer(OfflinePlayer player, double amount) {
        if (isEnabled()) {
            return economy.withdrawPlayer(player, amount).transactionSuccess();
        }
        return false;
    }

    public boolean depositPlayer(OfflinePlayer player, double amount) {
        if (isEnabled()) {
            return economy.depositPlayer(player, amount).transactionSuccess();
        }
        return false;
    }
}
