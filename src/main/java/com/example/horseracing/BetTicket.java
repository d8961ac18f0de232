/*
 * Holds one bet: who placed it, its bet type, the horses it covers and the amount staked, all
 * fixed at construction.
 */
package com.example.horseracing;

import java.util.List;
import java.util.UUID;

public class BetTicket {
    private final UUID playerUUID;
    private final BettingSession.BetType betType;
    private final List<UUID> horseUUIDs;
    private final double amount;

    public BetTicket(UUID playerUUID, BettingSession.BetType betType, List<UUID> horseUUIDs, double amount) {
        this.playerUUID = playerUUID;
        this.betType = betType;
        // The list is stored by reference, so later changes to the caller's list show through this
        // ticket.
        this.horseUUIDs = horseUUIDs;
        this.amount = amount;
    }

    public UUID getPlayerUUID() { return playerUUID; }
    public BettingSession.BetType getBetType() { return betType; }
    public List<UUID> getHorseUUIDs() { return horseUUIDs; }
    public double getAmount() { return amount; }
}
