/*
 * Four statistic kinds a caller can pick: add, share, paid, notPaid.
 */
package com.belberen.app.helper;

/**
 * Statistics types
 */
public enum StatisticTypes {
    add
    ,share
    ,paid
    ,notPaid
}
