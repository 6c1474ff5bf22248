/*
 * Called on the main looper after new values have replaced the old ones.
 */
package com.jalvatia.v4.config;

/**
 * Told when the fetched settings of an app key change.
 */
public interface ConfigListener {
    void onConfigUpdated();
}
