/*
 * Static helpers that ask the system about connectivity, external storage and APK archives, plus
 * the path of the pre-download folder on external storage.
 */
package com.jalvatia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.jalvatia.engine.EngineConfig;

import java.io.File;

/**
 * Network, external storage and APK file checks.
 */
public final class NetUtil {

    /**
     * Returns true only when an active network exists and is connected; with no active network it
     * returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Storage mounted read-only reports a different state, so it gives false.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null when the file is not a readable APK.
     */
    public static String getApkPackageName(File apk, Context context) {
        PackageInfo info = getApkInfo(context, apk);
        return info == null ? null : info.packageName;
    }

    /**
     * Returns null when the file is not a readable APK.
     */
    public static PackageInfo getApkInfo(Context context, File apk) {
        return context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    }

    /**
     * Joins the external storage root, EngineConfig.downloadDir and a predown folder; the folder
     * is neither created nor checked here.
     */
    public static String getPreDownloadDir() {
        return Environment.getExternalStorageDirectory() + File.separator + EngineConfig.downloadDir
                + File.separator + "predown";
    }
}
