package com.example.horseracing;

/**
 * CPU horses draw one of these with equal odds.
 */
public enum Temperament {
    CALM,       // おとなしい (Calm): More likely to follow orders.
    NORMAL,     // 標準 (Normal)
    HOT_HEADED  // 激しい (Fiery): More likely to rush at the start.
}
