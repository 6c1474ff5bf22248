/*
 * DownloadClient calls markNotReady on the callback an ad registered when a download starts.
 */
package com.jalvatia.engine;

/**
 * Told by the download engine when its state changes what an ad shows.
 */
public interface EngineListener {
    void refreshClient();

    void markNotReady();
}
