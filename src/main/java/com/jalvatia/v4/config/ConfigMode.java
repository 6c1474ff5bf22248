/*
 * Holds the one mode value, REALTIME; no other mode is declared.
 */
package com.jalvatia.v4.config;

/**
 * When the settings are fetched: REALTIME fetches again whenever a property changes.
 */
public enum ConfigMode {
    REALTIME
}
