/*
 * Fixed set of race grades. Each carries a display label with a § colour code, a maximum-bet
 * multiplier and the smallest and largest allowed field sizes.
 */
package com.example.horseracing;

/**
 * レースのグレードを定義するenum。
 * グレードごとの特性（賭け金倍率、頭数制限）をカプセル化する。
 */
public enum RaceGrade {
    /**
     * The arguments are label, multiplier, minimum horses and maximum horses. G1, for example,
     * allows 12 to 32 horses with a 5.0 multiplier.
     */
    G1("§6[G1]", 5.0, 12, 32),
    G2("§c[G2]", 3.0, 10, 28),
    G3("§b[G3]", 2.0, 8, 24),
    STAKES("§a[重賞]", 1.5, 8, 20),
    GENERAL("§f[一般]", 1.0, 6, 16);

    private final String displayName;
    private final double maxBetMultiplier;
    private final int minHorseCount;
    private final int maxHorseCount;

    RaceGrade(String displayName, double maxBetMultiplier, int minHorseCount, int maxHorseCount) {
        this.displayName = displayName;
        this.maxBetMultiplier = maxBetMultiplier;
        this.minHorseCount = minHorseCount;
        this.maxHorseCount = maxHorseCount;
    }

    public String getDisplayName() { return displayName; }
    public double getMaxBetMultiplier() { return maxBetMultiplier; }
    public int getMinHorseCount() { return minHorseCount; }
    public int getMaxHorseCount() { return maxHorseCount; }
}
