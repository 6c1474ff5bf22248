/*
 * Lets callers change an ad's visibility without being on the UI thread themselves.
 */
package com.jalvatia.v4.ad;

/**
 * Shows or hides an ad from any thread.
 */
public interface AdStateCallback {
    void showOnUiThread(boolean b);

    void hideOnUiThread(boolean b);
}
