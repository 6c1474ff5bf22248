/*
 * Holds constants shared by the engine. Pages send clientVersion when they unregister from
 * JalvaTiaService, and DownloadClient.getDownloadDir joins downloadDir to external storage.
 */
package com.jalvatia.engine;

/**
 * The engine's fixed settings.
 */
public final class EngineConfig {
    public static final String APP_VERSION = "4.2.2";
    public static final int clientVersion = 422;
    /** The app key under which the ads' online settings are set up and read. */
    public static final String configAppKey = "YOUR_CONFIG_APP_KEY";
    public static final String preDownloadConfigKey = "adconfig.predownload";
    /** Relative to the external storage directory. */
    public static final String downloadDir = "jalvatia/download";
}
