/*
 * Lists the track conditions, each with a key, a display name and an outer-lane bias, and parses
 * user input into a condition. Constant order matters because RacingHorse hashes the ordinal into
 * each horse's aptitude.
 */
package com.example.horseracing;

import java.util.Locale;

public enum TrackCondition {
    STANDARD("standard", "\u6a19\u6e96", 0),
    GOOD("good", "\u826f", 0),
    SLIGHTLY_HEAVY("slightly_heavy", "\u7a0d\u91cd", 1),
    HEAVY("heavy", "\u91cd", 2),
    BAD("bad", "\u4e0d\u826f", 3);

    private final String key;
    private final String displayName;
    /**
     * Outer-lane bias rises from 0 for STANDARD and GOOD to 3 for BAD.
     */
    private final int outerLaneBias;

    TrackCondition(String key, String displayName, int outerLaneBias) {
        this.key = key;
        this.displayName = displayName;
        this.outerLaneBias = outerLaneBias;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getOuterLaneBias() {
        return outerLaneBias;
    }

    /**
     * Null or empty input means STANDARD, but text matching no alias returns null. Input is
     * trimmed and lowercased, with hyphens and spaces turned into underscores, so "Slightly-Heavy"
     * becomes slightly_heavy; all-blank input trims to empty and returns null.
     */
    public static TrackCondition fromInput(String input) {
        if (input == null || input.isEmpty()) {
            return STANDARD;
        }
        String normalized = input.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
        switch (normalized) {
            case "standard":
            case "std":
            case "default":
            case "\u6a19\u6e96":
            case "\u901a\u5e38":
                return STANDARD;
            case "good":
            case "\u826f":
                return GOOD;
            case "slightly_heavy":
            case "slightlyheavy":
            case "yielding":
            case "\u7a0d\u91cd":
                return SLIGHTLY_HEAVY;
            case "heavy":
            case "\u91cd":
                return HEAVY;
            case "bad":
            case "muddy":
            case "soft":
            case "\u4e0d\u826f":
                return BAD;
            default:
                return null;
        }
    }
}
