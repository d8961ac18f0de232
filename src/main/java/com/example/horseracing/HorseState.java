/*
 * Names a horse's race phase: gated, approaching, or racing.
 */
package com.example.horseracing;

public enum HorseState {
    GATED,
    APPROACHING,
    RACING
}
