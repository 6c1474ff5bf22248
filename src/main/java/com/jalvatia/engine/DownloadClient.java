/*
 * Manages APK downloads for the ads as one process-wide instance built from the application
 * context. download checks storage and duplicates on the caller's thread and announces the start.
 * It then fetches on a worker thread and either reports failure to the AdListener, or records the
 * file, broadcasts completion, launches the installer and sends the stat URL. Toasts, broadcasts
 * and installer launches are always posted to the main looper, so callers may be on any thread.
 * The listener and callback are guarded by the instance monitor, and each list by its own monitor.
 */
package com.jalvatia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.util.NetUtil;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.ad.BaseAd;
import com.jalvatia.v4.download.DownloadMessages;
import com.jalvatia.v4.http.HttpClient;
import com.jalvatia.v4.stat.StatUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The download engine: fetches APKs over HTTP into the download directory on a background thread,
 * reports progress to JalvaTiaService's clients, broadcasts start_download / download_finish
 * (extra "package") and starts the installer when a download ends. It also sends stat logs and
 * turns ACTION_PACKAGE_ADDED into com.jalvatia.action.installed.
 */
public final class DownloadClient {
    private static final String TAG = DownloadClient.class.getName();
    private static final String ACTION_START_DOWNLOAD = "com.jalvatia.action.start_download";
    private static final String ACTION_DOWNLOAD_FINISH = "com.jalvatia.action.download_finish";
    private static final String ACTION_INSTALLED = "com.jalvatia.action.installed";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Created once by getInstance and never cleared, so the receiver registered in the constructor
     * stays registered for the life of the process.
     */
    private static DownloadClient sInstance = null;

    private final Context mContext;
    private final ArrayList<BaseAd> mAds = new ArrayList<BaseAd>();
    /**
     * Guarded by its own monitor. isDownloaded reads it without locking, so it must only be called
     * while that lock is held.
     */
    private final ArrayList<DownloadedAppInfo> mDownloaded = new ArrayList<DownloadedAppInfo>();
    /**
     * Holds the package keys (file name without ".apk") of downloads in progress, so the same file
     * is not fetched twice at once.
     */
    private final ArrayList<String> mDownloading = new ArrayList<String>();
    /**
     * Holds stat URLs whose GET failed, until notifyShown sends them again.
     */
    private final ArrayList<String> mPendingLogs = new ArrayList<String>();
    private AdListener mListener = null;
    private EngineListener mCallback = null;

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a "package:com.example.game" data URI the scheme-specific part is
            // "com.example.game". Without data the broadcast carries a null package extra.
            String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
            PBLog.d(TAG, "installed:" + packageName);
            mContext.sendBroadcast(new Intent(ACTION_INSTALLED).putExtra("package", packageName));
        }
    };

    private DownloadClient(Context context) {
        // The application context is kept because the singleton outlives any activity that calls
        // getInstance.
        mContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
    }

    /**
     * The handler is not kept: the engine's UI work runs on the main looper.
     */
    public static synchronized DownloadClient getInstance(Context context, Handler handler) {
        if (sInstance == null) {
            sInstance = new DownloadClient(context);
        }
        return sInstance;
    }

    public synchronized void registerAd(BaseAd ad) {
        // Membership uses equals, so registering the same ad twice keeps a single entry.
        if (!mAds.contains(ad)) {
            mAds.add(ad);
        }
    }

    /**
     * Also drops the ad as callback, so the engine does not keep a destroyed ad.
     */
    public synchronized void unregisterAd(BaseAd ad) {
        mAds.remove(ad);
        if (mCallback == ad) {
            mCallback = null;
        }
    }

    /**
     * The listener is told through onFailedToReceiveAd when a download fails.
     */
    public synchronized void setListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * The callback's markNotReady is called when a download starts.
     */
    public synchronized void setCallback(EngineListener callback) {
        mCallback = callback;
    }

    /**
     * Forgets the finished downloads; refresh reads them back from the download directory.
     */
    public void reset() {
        synchronized (mDownloaded) {
            mDownloaded.clear();
        }
    }

    /**
     * Adds the APK files of the download directory to the finished downloads.
     */
    public void refresh() {
        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // list unchanged.
        File[] files = getDownloadDir().listFiles();
        if (files == null) {
            return;
        }
        synchronized (mDownloaded) {
            for (File file : files) {
                // Only names ending in ".apk" are taken. The "game.apk.tmp" files that fetch
                // writes during a download are skipped, and names already listed are not repeated.
                if (file.isFile() && file.getName().endsWith(".apk") && !isDownloaded(file.getName())) {
                    mDownloaded.add(new DownloadedAppInfo(file.getName()));
                }
            }
        }
    }

    /**
     * Sends again the stat logs that could not be sent before.
     */
    public void notifyShown() {
        ArrayList<String> pending;
        synchronized (mPendingLogs) {
            // The list is copied and cleared under the lock, then sent outside it. A URL that
            // fails again is re-added by addLog's worker and waits for the next call instead of
            // looping here.
            pending = new ArrayList<String>(mPendingLogs);
            mPendingLogs.clear();
        }
        for (String url : pending) {
            addLog(url, "PendingList");
        }
    }

    /**
     * Sends the stat URL with a GET on a background thread. A URL that fails is kept and sent
     * again by notifyShown.
     */
    public void addLog(final String url, final String listName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One thread per URL. The body is read as a String and ignored; only whether
                    // the call throws matters.
                    HttpClient.getInstance(mContext).execute(String.class, url, "GET", null);
                    PBLog.d(TAG, listName + " sent:" + url);
                } catch (PBException e) {
                    PBLog.e(TAG, listName + " failed:" + url + " " + e.getErrorMsg());
                    synchronized (mPendingLogs) {
                        // Only PBException leads to queuing; the URL waits for the next
                        // notifyShown.
                        mPendingLogs.add(url);
                    }
                }
            }
        }, "addlog").start();
    }

    /**
     * Downloads the APK at url into the download directory, then starts its installer. logUrl is
     * sent when the download has finished.
     */
    public void download(final String url, final String logUrl) {
        if (!NetUtil.isSdCardAvailable()) {
            toast(DownloadMessages.sdCardUnavailableMessage);
            return;
        }
        final String fileName = getFileName(url);
        // getFileName always ends in ".apk", so this never goes out of range. Example: "game.apk"
        // gives the key "game".
        final String packageName = fileName.substring(0, fileName.length() - ".apk".length());
        synchronized (mDownloading) {
            // The check and the add happen under one lock, so two concurrent calls for the same
            // file cannot both start.
            if (mDownloading.contains(packageName)) {
                toast(DownloadMessages.downloadingNowMessage);
                return;
            }
            mDownloading.add(packageName);
        }
        PBLog.d(TAG, "download:" + url);
        EngineListener callback;
        // The callback is read under the instance lock and called outside it, so markNotReady
        // cannot hold up other synchronized calls.
        synchronized (this) {
            callback = mCallback;
        }
        if (callback != null) {
            callback.markNotReady();
        }
        toast(DownloadMessages.willDownloadMessage);
        broadcast(ACTION_START_DOWNLOAD, packageName);
        // Clients first see 0. fetch then reports only values above the last one and below 100.
        JalvaTiaService.sendProgress(packageName, 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(getDownloadDir(), fileName);
                int code;
                try {
                    code = fetch(url, file, packageName);
                } catch (IOException e) {
                    PBLog.e(TAG, "download failed:" + url + " " + e.getMessage());
                    code = -1;
                }
                // Only HTTP 200 with a completed rename returns 200. An IOException becomes -1,
                // and any other status is passed on as it is.
                if (code == HttpURLConnection.HTTP_OK) {
                    synchronized (mDownloaded) {
                        if (!isDownloaded(file.getName())) {
                            mDownloaded.add(new DownloadedAppInfo(file.getName()));
                        }
                    }
                }
                // The package leaves the in-progress list before the outcome is reported, on
                // success and on failure, so a retry after the failure toast is accepted.
                synchronized (mDownloading) {
                    mDownloading.remove(packageName);
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    onDownloadFailed(code);
                    return;
                }
                onDownloadFinished(file, packageName, logUrl);
            }
        }, "download").start();
    }

    /**
     * Downloads the APK at url into NetUtil.getPreDownloadDir() without telling anyone; a file
     * already there is kept.
     */
    public void preDownload(final String url) {
        // The file goes to the pre-download directory; installApp looks there when the download
        // directory has no match.
        final File file = new File(NetUtil.getPreDownloadDir(), getFileName(url));
        if (file.exists()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int code = fetch(url, file, null);
                    // A non-200 status is only logged, and nothing is retried.
                    PBLog.d(TAG, "predownload " + url + ":" + code);
                } catch (IOException e) {
                    PBLog.e(TAG, "predownload failed:" + url + " " + e.getMessage());
                }
            }
        }, "predownload").start();
    }

    /**
     * Starts the installer of the APK in the download directory (or its pre-download
     * subdirectory) whose package is appId; without one, downloads url.
     */
    public void installApp(String appId, String appName, String url, String appInfo, int adType, boolean isForce) {
        // Both directories are matched by the package name read from each APK, not by file name.
        File apk = findApk(mContext, getDownloadDir(), appId);
        if (apk == null) {
            apk = findApk(mContext, new File(NetUtil.getPreDownloadDir()), appId);
        }
        if (apk != null) {
            PBLog.d(TAG, "install downloaded:" + apk);
            startInstaller(mContext, apk);
            return;
        }
        // appInfo is appended as given, so it must already be a valid query fragment; only appId
        // is encoded.
        String logUrl = StatUrls.logUrl + "?" + appInfo + "&adtype=" + adType + "&appid=" + Uri.encode(appId);
        download(url, logUrl);
    }

    /**
     * Opens the installed app pkg, or its market page when it is not installed.
     */
    public void openMoreGame(String pkg, String version, String a, String b, int adType, boolean c) {
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity, which leads to the market page instead.
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        }
        // NEW_TASK is needed because mContext is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public ArrayList<DownloadedAppInfo> getDownloadedApps() {
        synchronized (mDownloaded) {
            return new ArrayList<DownloadedAppInfo>(mDownloaded);
        }
    }

    public ArrayList<String> getDownloadingApps() {
        synchronized (mDownloading) {
            return new ArrayList<String>(mDownloading);
        }
    }

    public static File getDownloadDir() {
        return new File(Environment.getExternalStorageDirectory(), EngineConfig.downloadDir);
    }

    /**
     * The file the engine downloads url into; null when the url names no file.
     */
    public static File getDownloadFile(String url) {
        // Returning null here lets callers detect a URL without a last path segment, on which
        // getFileName would fail.
        if (Uri.parse(url).getLastPathSegment() == null) {
            return null;
        }
        return new File(getDownloadDir(), getFileName(url));
    }

    /**
     * The URL's last path segment up to and including ".apk", so a query appended with "&" is
     * left out.
     */
    private static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int end = name.indexOf(".apk");
        return end == -1 ? name + ".apk" : name.substring(0, end + ".apk".length());
    }

    /**
     * Linear scan by exact file name. Callers hold the mDownloaded lock.
     */
    private boolean isDownloaded(String fileName) {
        for (DownloadedAppInfo info : mDownloaded) {
            if (info.getFileName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The APK in dir whose package is appId, or null.
     */
    public static File findApk(Context context, File dir, String appId) {
        // A missing or unreadable directory gives null from listFiles, which means no match.
        // Otherwise the first file whose package equals appId is returned.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk")
                    && appId.equals(NetUtil.getApkPackageName(file, context))) {
                return file;
            }
        }
        return null;
    }

    /**
     * Writes the body into a temporary file that is renamed to dest when complete, so a partial
     * download is never taken for an APK. Progress goes to the service's clients unless
     * packageName is null. Returns the HTTP status.
     */
    private int fetch(String url, File dest, String packageName) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 15 s to connect and 30 s between reads, so a stalled
        // server ends in an IOException instead of holding the worker forever.
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        try {
            int code = conn.getResponseCode();
            // A non-200 status returns before any file is created, so dest is left untouched.
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            File dir = dest.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Example: dest "game.apk" is written as "game.apk.tmp" in the same directory, so the
            // final rename stays within one directory.
            File tmp = new File(dir, dest.getName() + ".tmp");
            // getContentLength is -1 when the server sends no length. total is then not positive
            // and no intermediate progress is sent.
            long total = conn.getContentLength();
            long done = 0;
            int lastProgress = 0;
            boolean complete = false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (packageName != null && total > 0) {
                        // Example: total 200000 and done 50000 give 25. The same value is never
                        // resent, and 100 is left to onDownloadFinished once the file is in place.
                        int progress = (int) (done * 100 / total);
                        if (progress > lastProgress && progress < 100) {
                            lastProgress = progress;
                            JalvaTiaService.sendProgress(packageName, progress);
                        }
                    }
                }
                // Closed before the rename so every byte is flushed. The second close in finally
                // then has no effect.
                out.close();
                // renameTo reports failure by returning false rather than throwing, and complete
                // stays false if the read loop throws.
                complete = tmp.renameTo(dest);
            } finally {
                out.close();
                in.close();
                // Every failed path deletes the temp file, so no partial content is left behind
                // under an ".apk" name.
                if (!complete) {
                    tmp.delete();
                }
            }
            if (!complete) {
                throw new IOException("cannot write " + dest);
            }
            return code;
        } finally {
            // disconnect runs on every path, including the early non-200 return.
            conn.disconnect();
        }
    }

    private void onDownloadFailed(int code) {
        // A 404 gets its own message; every other status, and -1, get the generic one.
        toast(code == HttpURLConnection.HTTP_NOT_FOUND ? DownloadMessages.fileNotFoundMessage
                : DownloadMessages.failedMessage);
        final AdListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            // The listener is called on the main looper with NETWORK_ERROR, never on the worker
            // thread.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedToReceiveAd(new PBException(PBException.NETWORK_ERROR,
                            DownloadMessages.failedMessage));
                }
            });
        }
    }

    private void onDownloadFinished(final File file, String urlPackage, String logUrl) {
        // The package name read from the APK wins, and the URL-derived key is only the fallback.
        // The finish broadcast and the 100 progress can therefore carry a different name from the
        // start events when the file name differs from the package.
        String packageName = NetUtil.getApkPackageName(file, mContext);
        if (TextUtils.isEmpty(packageName)) {
            packageName = urlPackage;
        }
        PBLog.d(TAG, "downloaded:" + file + " package:" + packageName);
        // 100 is sent only here, after the file has been renamed into place.
        JalvaTiaService.sendProgress(packageName, 100);
        toast(DownloadMessages.completeMessage);
        broadcast(ACTION_DOWNLOAD_FINISH, packageName);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                startInstaller(mContext, file);
            }
        });
        if (!TextUtils.isEmpty(logUrl)) {
            addLog(logUrl, "DownloadList");
        }
    }

    public static void startInstaller(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the package-archive MIME type lets the system installer pick up the APK.
        intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void broadcast(final String action, final String packageName) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(new Intent(action).putExtra("package", packageName));
            }
        });
    }

    private void toast(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMain(Runnable task) {
        // A new Handler bound to the main looper is made for each call, so the caller can be on
        // any thread.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
