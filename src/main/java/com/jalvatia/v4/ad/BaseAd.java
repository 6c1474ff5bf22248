/*
 * Base class for ad placements. The constructor caches the user agent, publisher ID and app
 * version in statics shared by every instance, sets up logging, registers with the shared
 * DownloadClient and loads remote config once per process. loadAd guards against overlapping
 * loads, checks preconditions and starts a background request whose result returns through
 * mResponseListener, while subclasses supply the ad type and the outcome callbacks. The class also
 * serves page callbacks: fetching more items, reporting which requested packages are installed,
 * downloaded or downloading to a JavaScript callback, and installing or downloading apps. destroy
 * undoes the registration and releases the shared logging and config.
 */
package com.jalvatia.v4.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvatia.ads.AdContext;
import com.jalvatia.ads.AdRequest;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.DownloadClient;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.listener.StringListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.LogUtil;
import com.jalvatia.util.NetUtil;
import com.jalvatia.util.PBLog;
import com.jalvatia.util.UserAgentUtil;
import com.jalvatia.v4.config.ConfigManager;
import com.jalvatia.v4.config.ConfigKey;
import com.jalvatia.v4.config.ConfigMode;
import com.jalvatia.v4.download.DownloadMessages;
import com.jalvatia.v4.stat.StatUrls;
import com.jalvatia.v4.http.HttpClient;
import com.jalvatia.v4.request.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAd {
    static final String TAG = BaseAd.class.getName();
    /**
     * Message codes posted to mHandler as Message.what; for example MoreGameFetcher posts
     * AD_RETURN_MORE with the fetched JSON and the callback name in the data bundle.
     */
    public static final int AD_RETURN_SUCCESS = 10001;
    public static final int AD_RETURN_FAILED = 10002;
    public static final int AD_RETURN_MORE = 10003;
    public static final int AD_ON_RECEIVED = 10004;
    public static final int AD_ON_PRESENT = 10005;
    public static final int AD_ON_DISMISSSCREEN = 10006;
    public static final int AD_ON_FAILED_TO_RECEIVE = 10007;
    public static final int AD_ON_INSTALL_MARKET = 10008;
    public static final int AD_DISMISS = 10009;
    public static final int AD_INSTALL_PREDOWN_APP = 10010;
    public static final int AD_DOWNLOAD_APP = 10011;
    public static final int AD_LOAD_MORE = 10012;
    public static final int AD_MOREGAME_IS_VISIBLE = 10013;
    public static final int AD_ASSCOCIATE_WITH_LOCAL_APPS = 10014;
    public static final int AD_INSTALL_DOWNLOADED_APP = 10015;
    public static final int AD_ON_CLICK = 10016;
    public static final int AD_ON_PAGE_FINISH = 10017;
    public static final int AD_DISMISS_INTERSTITAL_AD = 10018;
    public static final int AD_OFFER_WALL_GET_TASK_DETAIL = 10019;
    public static final int AD_ON_PAGE_TIMEOUT = 10020;
    public static final int AD_ON_CONFIRM_CLICK_FIRST = 10021;
    public static final int AD_MOREGAME_UPDATE_ADINFOR = 10022;
    public static final int AD_LOAD_AD = 10023;
    public static final int AD_DOWNLOADED_LOG = 10024;
    public static final int CACHE_AD_TYPE_INNER = 2;
    public static final int CACHE_AD_TYPE_NOT_INSTALL = 1;
    public static final int TRIGGER_CACHE_AD_TYPE_NO = 0;
    public static final int TRIGGER_CACHE_AD_TYPE_REQUEST_FAILED = 1;
    public static final int TRIGGER_CACHE_AD_TYPE_NO_NETWORK = 2;
    public static final int TRIGGER_CACHE_AD_TYPE_NO_AD = 3;
    public static final int TRIGGER_CACHE_AD_TYPE_LAUNCH = 4;
    /**
     * Manifest meta-data key that getAppInfo reads the publisher ID from.
     */
    public static final String META_DATA_KEY = "chukong_publisherid";
    static final String MARKET_NAME = "com.anzhuoshangdian.market";
    AdListener mListener = null;
    protected AdContext mAd = null;
    protected Activity mActivity = null;
    protected String mPlacementID = null;
    /**
     * Set true when loadAd starts a request; while it or mIsReady is true, loadAd returns without
     * requesting again, so something else must clear it through setRefresh.
     */
    protected boolean mIsRefreshing = false;
    protected boolean mIsReady = false;
    protected boolean mAdVisible = true;
    protected ViewGroup mParent = null;
    protected AdRequest mAdRequest = null;
    protected long mLoadStartTime = 0L;
    protected long mShowStartTime = 0L;
    protected String mLogUrl = null;
    protected static ArrayList<PreDownloadData> mPreDownAds = null;
    /**
     * Captured once per process from a WebView in the constructor and handed to UserAgentUtil on
     * every load.
     */
    private static String mUserAgent = null;
    protected DownloadClient mClient = null;
    /**
     * Shared by all instances; getAppInfo stores an empty string here and in mAppVersion when the
     * lookup fails.
     */
    private static String mPublisherID = null;
    private static String mAppVersion = null;
    /**
     * Config-driven flags that default to "1"; readFromConfig overwrites them at startup and again
     * on every config update.
     */
    protected static String mbShowInnerAd = "1";
    protected static String mbBanner_MoreGameType = "1";
    protected static String mbButton_MoreGameType = "1";
    /**
     * Makes getConfig initialise ConfigManager only once per process, for the first instance
     * constructed.
     */
    private static boolean mHasGetConfigInfo = false;
    /**
     * Reported as the "tt" count in a counter log by destroy, then reset to 0.
     */
    protected int mNoNetWorkTimes = 0;
    /**
     * Identity hashes of instances registered with the download client, shared across instances so
     * that one instance is never registered twice.
     */
    private static ArrayList<Integer> mRegisterList = new ArrayList<Integer>();
    /**
     * Set once a load has scheduled the pre-download fetch, so that fetch runs at most once per
     * process.
     */
    static boolean mHasGetPreDownList = false;
    protected LogUtil mLogUtil = null;
    protected AdView mView = null;
    protected boolean mIsRealTime = false;
    protected Handler mHandler = new AdHandler(this);
    private ResponseListener mResponseListener = new ResponseHandler(this);
    private Runnable mGetPreDownloadListRunnable = new PreDownloadRunnable(this);

    public BaseAd() {
    }

    /**
     * The activity must be non-null, because the WebView and getApplicationContext calls
     * dereference it. The publisher ID and app version are loaded before mLogUtil.init takes them,
     * and getConfig later reuses the publisher ID as the config channel.
     */
    public BaseAd(AdContext ad, Activity activity, String placementId, ViewGroup viewGroup) {
        this.mAd = ad;
        this.mActivity = activity;
        this.mParent = viewGroup;
        this.mPlacementID = placementId;

        if (TextUtils.isEmpty(mUserAgent)) {
            mUserAgent = new WebView(this.mActivity).getSettings().getUserAgentString();
        }
        if (TextUtils.isEmpty(mPublisherID)) {
            getAppInfo(activity);
        }
        this.mLogUtil = LogUtil.getInstance(this.mActivity.getApplicationContext());
        this.mLogUtil.init(getPublisherID(), getAppVersion(), this.mPlacementID);
        
        initDownloadClient();
        getConfig();
    }

    public void setContext(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * A null argument keeps the previously stored request, so a reload can pass null. The method
     * returns silently while a load is running or an ad is ready, and precondition failures are
     * reported through errorCallBack.
     */
    public synchronized void loadAd(AdRequest adRequest) {
        if (adRequest != null) {
            this.mAdRequest = adRequest;
        }
        if (this.mIsRefreshing || isReady()) {
            return;
        }
        if (!preCheck()) {
            return;
        }
        if (this.mAdRequest == null) {
            return;
        }
        // Both flags are set before the request thread starts, so a repeated call during the load
        // returns early.
        this.mIsReady = false;
        this.mIsRefreshing = true;
        UserAgentUtil.setUserAgent(this.mActivity.getApplicationContext(), mUserAgent);
        // The client may have been cleared by destroy, so it is recreated here before a new load.
        if (this.mClient == null) {
            initDownloadClient();
        }

        PBLog.d(TAG, "loadAd");
        request(this.mResponseListener);
        
        // With pre-download enabled in config, the list is fetched once per process, 10 seconds
        // after the first qualifying load, on the thread of mHandler.
        boolean preDownloadEnabled = ConfigManager.getBoolean(EngineConfig.configAppKey, EngineConfig.preDownloadConfigKey, false);
        if (!mHasGetPreDownList && preDownloadEnabled) {
            PBLog.d(TAG, "prepare to get predown list.");
            this.mHandler.postDelayed(this.mGetPreDownloadListRunnable, 10000L);
            mHasGetPreDownList = true;
        }
    }

    /**
     * Does nothing while there is no activity. Registration is keyed by hashCode, so if this
     * instance is still listed, the client is assigned but registerAd is not called again.
     */
    protected synchronized void initDownloadClient() {
        if (this.mClient == null) {
            if (this.mActivity == null) {
                return;
            }
            PBLog.d(TAG, "initClient:" + this);
            
            this.mClient = DownloadClient.getInstance(this.mActivity, this.mHandler);
            if (mRegisterList == null) {
                mRegisterList = new ArrayList<Integer>();
            }
            if (mRegisterList.contains(this.hashCode()))
                return;
            
            mRegisterList.add(this.hashCode());
            this.mClient.registerAd(this);
        }
    }

    /**
     * Checks run in order: SDK level, then activity, then network; an API 7 device fails with
     * LESS_THAN_SDK_VERSION before anything else is looked at. Only the no-network case also calls
     * onRequestReturnError, so the subclass hears about it as a request failure.
     */
    protected boolean preCheck() {
        int version = Build.VERSION.SDK_INT;
        if (version < 8) {
            errorCallBack(PBException.LESS_THAN_SDK_VERSION, "android sdk level below 8");
            return false;
        }
        if (null == this.mActivity) {
            errorCallBack(PBException.CONTEXT_HAS_BEEN_DESTROY, "Activity has been destroyed");
            return false;
        }
        if (!NetUtil.isNetworkAvailable(this.mActivity)) {
            PBException e = new PBException(PBException.NO_NETWORK_CONNECT, "There isn't any activate network connection in your mobile");
            errorCallBack(e.getErrorCode(), e.getErrorMsg());
            onRequestReturnError(e);
            return false;
        }
        return true;
    }

    /**
     * With no listener set, the error is dropped.
     */
    protected void errorCallBack(int errorCode, String errorMsg) {
        PBException e = new PBException(errorCode, errorMsg);
        if (mListener != null)
            mListener.onFailedToReceiveAd(e);
    }

    protected abstract void onRequestReturnError(PBException e);

    protected abstract void onRequestReturnSuccess();

    protected abstract void loadAdWithWebview(AdResponse response);

    protected abstract void onPageFinished(String pageUrl);

    /**
     * Elapsed time is measured from mShowStartTime, which must be set when the ad is shown; the
     * logged URL is targetUrl directly followed by adUrl, with no separator.
     */
    protected void onClick(String adUrl, String targetUrl) {
        long time = System.currentTimeMillis() - this.mShowStartTime;
        this.mLogUtil.logClickTime(time, adUrl, targetUrl);
        String url = targetUrl + adUrl;
        this.mLogUtil.logEvent(url, 2301);
    }

    protected abstract int getAdType();

    public boolean isReady() {
        return this.mIsReady;
    }

    public void setRefresh(boolean flag) {
        this.mIsRefreshing = flag;
    }

    public void setAdListener(AdListener listener) {
        this.mListener = listener;
    }

    public abstract void dismiss();

    /**
     * When no-network attempts were counted, builds counterUrl?tt=N&evt=111&adtype=T&pid=P&appv=V
     * and queues it on the client under "CounterList". It then detaches and empties the container,
     * unregisters from the client, and releases the logger. After this, mActivity is null, so
     * preCheck fails with CONTEXT_HAS_BEEN_DESTROY until setContext supplies a new activity.
     */
    public synchronized void destroy() {
        if (this.mNoNetWorkTimes != 0) {
            StringBuilder sb = new StringBuilder(StatUrls.counterUrl).append("?");
            sb.append("tt").append("=")
                    .append(this.mNoNetWorkTimes);
            sb.append("&").append("evt").append("=")
                    .append(111);
            sb.append("&").append("adtype").append("=").append(getAdType());
            sb.append("&").append("pid").append("=")
                    .append(getPublisherID());
            sb.append("&").append("appv").append("=")
                    .append(getAppVersion());
            if (this.mClient != null)
                this.mClient.addLog(sb.toString(), "CounterList");
            this.mNoNetWorkTimes = 0;
        }
        if (this.mParent != null) {
            if (this.mParent.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) this.mParent.getParent();
                viewGroup.removeView(this.mParent);
            }
            this.mParent.removeAllViews();
        }
        if (this.mClient != null) {
            PBLog.d(TAG, "before unInitialize");
            if (mRegisterList != null && mRegisterList.contains(this.hashCode())) {
                PBLog.d(TAG, "unInitialize:" + this);
                mRegisterList.remove(Integer.valueOf(this.hashCode()));
                this.mClient.unregisterAd(this);
            }
            this.mClient = null;
        }
        if (this.mLogUtil != null) {
            this.mLogUtil.release();
        }
        if (this.mActivity != null) {
            this.mActivity = null;
        }
        
        // ConfigManager is static, so this release affects every instance, not just this one.
        ConfigManager.release();
    }

    /**
     * Overwrites the static value, so the new ID applies to every instance in the process.
     */
    public void setPublisherID(String pid) {
        mPublisherID = pid;
        saveAppInfo(this.mActivity, mPublisherID);
    }

    /**
     * Loads the ID lazily from the manifest; since a failed lookup leaves an empty string, each
     * later call retries it.
     */
    public String getPublisherID() {
        if (TextUtils.isEmpty(mPublisherID)) {
            getAppInfo(this.mActivity);
        }
        return mPublisherID;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getPlacementId() {
        return this.mPlacementID;
    }

    public DownloadClient getClient() {
        if (this.mClient == null)
            initDownloadClient();
        return this.mClient;
    }

    /**
     * params is a URI whose query carries the callback name and paging arguments. start= and end=
     * are renamed to the server's names, so "start=10&end=20" becomes "sp=10&ep=20". The fetch
     * runs on a new thread with event type 9, and its result returns to mHandler as
     * AD_RETURN_MORE.
     */
    public void showMore(String params, String requestUrl) {
    	Uri uri = Uri.parse(params);
        String callbackName = uri.getQueryParameter("callback");
        String query = uri.getQuery();
        if (!TextUtils.isEmpty(query)) {
            query = query.replace("start=", "sp=").replace("end=", "ep=");
            params = params + "&" + query;
        }
        AdRequest adRequest = new AdRequest();
        adRequest.setAdType(getAdType());
        adRequest.setPublisherID(getPublisherID());
        adRequest.setAppVersion(mAppVersion);
        adRequest.setEventType(9);
        
        new Thread(new MoreGameFetcher(this, adRequest, query, requestUrl, callbackName)).start();
    }

    /**
     * Only ad type 1 is cast to MoreGameAd2; for every other type the call does nothing.
     */
    final void setMoreGameVisible(boolean flag) {
        if (getAdType() == 1)
            ((MoreGameAd2) this).setMoreVisible(flag);
    }

    /**
     * Stamps the load start time and fills the shared mAdRequest with type, publisher ID and
     * version before the "loadad" thread reads it; the listener receives the outcome.
     */
    void request(ResponseListener listener) {
        this.mLoadStartTime = System.currentTimeMillis();
        this.mAdRequest.setAdType(getAdType());
        this.mAdRequest.setPublisherID(getPublisherID());
        this.mAdRequest.setAppVersion(mAppVersion);
        new Thread(new AdRequestTask(this.mActivity, this.mAdRequest, this, listener), "loadad").start();
    }

    /**
     * The two lookups are in separate try blocks, so a missing meta-data bundle, whose exception
     * the catch absorbs, does not stop the version lookup. Each value falls back to an empty
     * string on failure.
     */
    private void getAppInfo(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mPublisherID = applicationInfo.metaData.getString(META_DATA_KEY);
            PBLog.d(TAG, "publisherid:" + mPublisherID);
        } catch (Exception e) {
            mPublisherID = "";
            PBLog.d(TAG, "get publisherID from AndroidManifest.xml failed:" + e.getMessage());
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = packageInfo.versionName;
        } catch (Exception e) {
            mAppVersion = "";
            PBLog.d(TAG, "get app versionname from PackageInfo failed.");
        }
    }

    /**
     * Puts the ID into the meta-data bundle of the ApplicationInfo just fetched; any exception is
     * printed and ignored.
     */
    private void saveAppInfo(Context context, String publisherId) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            applicationInfo.metaData.putString(META_DATA_KEY, publisherId);
            PBLog.d(TAG, "save publisherid:" + publisherId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first instance initialises ConfigManager in realtime mode, sets the identifier, SDK
     * version and channel, reads the current values, and then installs a listener that re-reads
     * them on each update. That listener keeps a reference to this first instance.
     */
    private synchronized void getConfig() {
        if (BaseAd.mHasGetConfigInfo) {
            return;
        }
        BaseAd.mHasGetConfigInfo = true;
        
        ConfigManager.init(this.mActivity, EngineConfig.configAppKey, ConfigMode.REALTIME, true);
        ConfigManager.setProperty(EngineConfig.configAppKey, ConfigKey.appIdentifier, "com.jalvatia.ads");
        ConfigManager.setProperty(EngineConfig.configAppKey, ConfigKey.appVersion, EngineConfig.APP_VERSION);
        ConfigManager.setProperty(EngineConfig.configAppKey, ConfigKey.channel, getPublisherID());

        readFromConfig();
        
        ConfigManager.setConfigListener(EngineConfig.configAppKey, new ConfigReadCallback(this));
    }

    /**
     * Each key falls back to "1" when it is missing from config.
     */
    final void readFromConfig() {
    	
    	mbBanner_MoreGameType = ConfigManager.getString(EngineConfig.configAppKey, 
    			"adconfig.banner_moregame", 
    			"1");
    	mbButton_MoreGameType = ConfigManager.getString(EngineConfig.configAppKey, 
    			"adconfig.button_moregame", 
    			"1");
    	mbShowInnerAd = ConfigManager.getString(EngineConfig.configAppKey, 
    			"adconfig.innerAd", 
    			"1");
    	
    	PBLog.d(TAG, "adconfig.moregame:" + (mbShowInnerAd == null?"":mbShowInnerAd));
    }

    /**
     * query looks like "...?apps=a,b&callback=fn". Each requested package is classed as installed
     * if the PackageManager knows it, otherwise as downloaded if an APK in the download directory
     * has that package name. The downloading list holds everything the client is downloading,
     * whether requested or not. Nothing is sent back when apps is empty or the activity is gone.
     */
    protected void associatWithLocalApps(String query) {
        Uri uri = Uri.parse(query);

        String requestParam = uri.getQueryParameter("apps");
        String callbackName = uri.getQueryParameter("callback");
        ArrayList<DownloadedAppInfo> allDownloadedList = null;
        ArrayList<String> downloadingList = null;
        if (this.mClient != null) {
            allDownloadedList = this.mClient.getDownloadedApps();
            downloadingList = this.mClient.getDownloadingApps();
        }
        JSONObject jsonObject = new JSONObject();

        // An empty "apps" value still splits into one empty entry, so the callback runs with no
        // matches.
        String[] apps = requestParam == null ? new String[0] : requestParam.split(",");

        if ((apps.length > 0) && (this.mActivity != null)) {
            List<String> allDownloadedPkgNameList = new ArrayList<String>();
            if ((allDownloadedList != null) && (allDownloadedList.size() > 0)) {
                for (DownloadedAppInfo downloadedAppInfo : allDownloadedList) {
                    // Each recorded download is looked up under the external download directory;
                    // an APK that cannot be parsed is skipped silently.
                    String filePath = Environment.getExternalStorageDirectory() + File.separator + EngineConfig.downloadDir + File.separator + downloadedAppInfo
                            .getFileName();
                    try {
                        String packageName = NetUtil.getApkPackageName(new File(filePath), this.mActivity);
                        if (packageName != null) {
                            allDownloadedPkgNameList.add(packageName);
                        }
                    } catch (Exception e) {
                    }

                }

            }

            PackageManager pkgManager = this.mActivity.getPackageManager();
            StringBuilder downloadedApps = new StringBuilder();
            StringBuilder installedApps = new StringBuilder();
            StringBuilder downloadingApps = new StringBuilder();

            if (downloadingList != null) {
                for (String downloadingApp : downloadingList) {
                    downloadingApps.append(downloadingApp).append(",");
                }
            }

            for (String app : apps) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = pkgManager.getPackageInfo(app, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    packageInfo = null;
                }
                if (packageInfo != null) {
                    installedApps.append(app).append(",");
                } else if (allDownloadedPkgNameList.contains(app)) {
                    downloadedApps.append(app).append(",");
                }

            }

            if (installedApps.length() > 0)
                try {
                    // subSequence drops the trailing comma left by the append loop, so "a,b," is
                    // stored as "a,b".
                    jsonObject.put("installed", installedApps.subSequence(0, installedApps.length() - 1));
                } catch (JSONException e) {
                    PBLog.d(TAG, "construct installed list failed");
                }
            if (downloadedApps.length() > 0)
                try {
                    jsonObject.put("download", downloadedApps.subSequence(0, downloadedApps.length() - 1));
                } catch (JSONException e) {
                    PBLog.d(TAG, "construct downloaded list failed");
                }
            if (downloadingApps.length() > 0)
                try {
                    jsonObject.put("downing", downloadingApps.subSequence(0, downloadingApps.length() - 1));
                } catch (JSONException e) {
                    PBLog.d(TAG, "construct downloaded list failed");
                }

            if (this.mView != null) {
                StringBuilder loadUrl = new StringBuilder();
                // The JSON is URI-encoded and wrapped in single quotes, so it reaches the page as
                // one string literal, for example
                // javascript:fn('%7B%22installed%22%3A%22a%22%7D').
                loadUrl.append("javascript:").append(callbackName).append("(").append("'").append(Uri.encode(jsonObject.toString())).append("'").append(")");

                this.mView.loadUrl(loadUrl.toString());
            }
        }
    }

    /**
     * appId must be non-null. The first pass checks the client's recorded downloads; the second
     * scans every .apk file in the download directory. The first package match starts the
     * installer and returns, and nothing happens when neither pass matches.
     */
    protected void installDownloadedApk(String appId) {
        ArrayList<DownloadedAppInfo> allDownloadedList = null;
        if (this.mClient != null) {
            allDownloadedList = this.mClient.getDownloadedApps();
        }
        if ((allDownloadedList != null) && (allDownloadedList.size() > 0)) {
            for (DownloadedAppInfo downloadedAppInfo : allDownloadedList) {
                String filePath = Environment.getExternalStorageDirectory() + File.separator + EngineConfig.downloadDir + File.separator + downloadedAppInfo
                        .getFileName();
                try {
                    String packageName = NetUtil.getApkPackageName(new File(filePath), this.mActivity);
                    if (appId.equals(packageName)) {
                        DownloadClient.startInstaller(this.mActivity, new File(filePath));
                        return;
                    }
                } catch (Exception e) {
                }
            }

        }

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + EngineConfig.downloadDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if ((file.isFile()) &&
                            (file.getName().endsWith(".apk"))) {
                        try {
                            String packageName = NetUtil.getApkPackageName(file, this.mActivity);
                            if ((!TextUtils.isEmpty(packageName)) && (packageName.equals(appId))) {
                                DownloadClient.startInstaller(this.mActivity, file);
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    protected void installApp(String appId, String appName, String downloadUrl, boolean isForce) {
        if (this.mClient == null) {
            initDownloadClient();
        }

        // The tracking string from getAppInfo() travels with the install request.
        this.mClient.installApp(appId, appName, downloadUrl, getAppInfo(), getAdType(), isForce);
    }

    /**
     * Builds tracking parameters such as "pid=abc&appv=1.2".
     */
    private String getAppInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("pid=").append(getPublisherID());
        sb.append("&").append("appv").append("=").append(getAppVersion());
        return sb.toString();
    }

    /**
     * The APK name is the last path segment of the pre-download URL, looked up in the pre-download
     * directory; a missing file means no action. On success, a click with clicktype=1 is queued
     * under "ClickList", and any exception is swallowed.
     */
    final void installPreDownApp(PreDownloadData preDownloadData) {
        String appName = Uri.parse(preDownloadData.getUrl()).getLastPathSegment();
        String downloadUrl = preDownloadData.getLogUrl();
        String filePath = NetUtil.getPreDownloadDir() + File.separator + appName;
        File destFile = new File(filePath);
        if (!destFile.exists())
            return;
        try {
            String appId = NetUtil.getApkInfo(this.mActivity, destFile).packageName;
            installApp(appId, appName, downloadUrl, false);
            this.mLogUtil.addLog(getAdType(), 10, downloadUrl + "&" + getAppInfo() + "&" + "clicktype" + "=1", "ClickList");
        } catch (Exception ignored) {

        }

    }

    /**
     * logUrl must be non-null. placeid goes onto the download URL. pid, appv and adtype are added
     * to the log URL unless already present as "&key=" or "key=&", so "x?id=5" becomes
     * "x?id=5&pid=P&appv=V&adtype=T".
     */
    final void requestDownload(String downloadUrl, String logUrl) {
        if (this.mClient == null) {
            initDownloadClient();
        }
        if (this.mClient != null) {
            if (!TextUtils.isEmpty(getPlacementId())) {
                downloadUrl = downloadUrl + "&" + "placeid" + "=" + getPlacementId();
            }
            if ((logUrl.indexOf("&pid=") == -1) && (logUrl.indexOf("pid=&") == -1)) {
                logUrl = logUrl + "&" + "pid" + "=" + getPublisherID();
            }
            if ((logUrl.indexOf("&appv=") == -1) && (logUrl.indexOf("appv=&") == -1)) {
                logUrl = logUrl + "&" + "appv" + "=" + getAppVersion();
            }
            if ((logUrl.indexOf("&adtype=") == -1) && (logUrl.indexOf("adtype=&") == -1)) {
                logUrl = logUrl + "&" + "adtype" + "=" + getAdType();
            }
            // Without an SD card, the user gets a toast and the failure is logged instead of
            // starting the download.
            if (!NetUtil.isSdCardAvailable()) {
                Toast.makeText(this.mActivity, DownloadMessages.sdCardUnavailableMessage, Toast.LENGTH_SHORT).show();
                this.mLogUtil.logEvent(logUrl, 2205);
                return;
            }
            this.mClient.download(downloadUrl, logUrl);
            this.mLogUtil.logEvent(logUrl, 2304);
        } else {
            this.mLogUtil.logEvent(logUrl, 2302);
        }
    }

    /**
     * Blocks the calling thread. A POST sends the encoded entity, or no body when encoding fails,
     * and a GET never has a body; any PBException from the HTTP client reaches the caller.
     */
    protected String request(RequestParams params, String requestType) throws PBException {
        String url = params.getUrl() + params.getGetMethodUrl();
        HttpEntity entity = null;
        if ("POST".equals(requestType))
            try {
                entity = params.getEntity();
            } catch (UnsupportedEncodingException e) {
                entity = null;
                e.printStackTrace();
            }
        return HttpClient.getInstance(this.mActivity).execute(String.class, url, requestType, entity);
    }

    /**
     * Asynchronous form of the request above; the listener is called on the worker thread.
     */
    protected void request(RequestParams params, StringListener listener, String requestType) {
        new Thread(new RequestRunnable(this, params, requestType, listener)).start();
    }


}
