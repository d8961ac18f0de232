package com.example.horseracing;

/**
 * CPU horses draw one of these with equal odds.
 */
public enum RunningStyle {
    NIGE, // 逃げ (Front-runner): Dash at the start, stay at the top.
    SENKO, // 先行 (Pace-setter): Follow the front-runner within sight.
    SASHI, // 差し (Closer): Remain in the middle, then make a push in the second half.
    OIKOMI  // 追込 (Rear-runner): Patiently follow at the back, then explode for the final burst.
}
