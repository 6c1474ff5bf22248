/*
 * Immutable record of one downloaded APK's file name, which DownloadClient compares to avoid
 * duplicate entries.
 */
package com.jalvatia.data;

/**
 * A finished download: the APK's file name in the download directory.
 */
public class DownloadedAppInfo {
    private final String mFileName;

    public DownloadedAppInfo(String fileName) {
        mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }
}
