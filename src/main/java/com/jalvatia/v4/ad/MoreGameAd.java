/*
 * More-games ad that, depending on server-side type flags, either hands the request to the
 * client's openMoreGame or shows its own web page. That page appears in a container, floating at a
 * scale, or in a full-screen AdActivity. When a show call finds no usable page, it starts a load,
 * shows a loading view and sets mIsRealTime, and onPageFinished then reports the show. While
 * shown, the ad holds a download broadcast receiver on the application context. pushButtonState
 * sends installed, downloaded and downloading package lists to the page through a JavaScript call.
 */
package com.jalvatia.v4.ad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jalvatia.ads.AdActivity;
import com.jalvatia.ads.AdContext;
import com.jalvatia.data.DownloadedAppInfo;
import com.jalvatia.engine.EngineConfig;
import com.jalvatia.engine.EngineListener;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.NetUtil;
import com.jalvatia.util.PBLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MoreGameAd extends BaseAd implements EngineListener, AdStateCallback {
    static final String TAG = MoreGameAd.class.getName();

    private String mPageUrl = null;
    private boolean mIsShown = false;
    private PBException mException = null;
    /**
     * Appended to the show log as the sf value. It stays 1 until setSmartFlag changes it.
     */
    private int mSmartFlag = 1;
    /**
     * Holds the last loaded response, which the full-screen path passes to AdActivity. It is null
     * until loadAdWithWebview runs.
     */
    private AdResponse mResponse = null;
    /**
     * Guards the receiver so it is never registered twice and is only unregistered after being
     * registered.
     */
    private boolean mReceiverRegistered = false;
    /**
     * The value is in seconds. 0 makes every show of a loaded page reload it, and a negative value
     * from a response falls back to 3600.
     */
    private long mCacheTimeout = 3600; //缓存超时时间
    private long mLastLoadTime = 0; //上次加载时间
    /**
     * These record where the latest show went: the container, the scale (-1 when not floating) and
     * the placement id that onPageFinished reports.
     */
    private ViewGroup mContainer = null;
    private String mPlacementId = null;
    private double mScale = -1.0;

    
    /**
     * Created once with this ad and registered only while the ad is shown.
     */
    private BroadcastReceiver mDownloadReceiver = new MoreGameReceiver(this);

    public MoreGameAd(AdContext context, Activity activity) {
        super(context, activity, null, null);
    }

    @Override
    public void onRequestReturnSuccess() {
        mException = null;
    }

    @Override
    public void onRequestReturnError(PBException exception) {
        // The ad stays marked ready with the error kept, and any current view switches to its
        // error display. mIsRealTime is cleared so no pending show gets reported, and the next
        // show with network finds mException and reloads.
        mIsReady =true;
        mException = exception;
        mIsRealTime = false;
        
        if (mView != null) {
            mView.showError();
        }
    }

    @Override
    public void destroy() {
        // dismiss runs first, so the view is hidden and the download receiver unregistered before
        // state is cleared.
        dismiss();
        mException = null;
        mIsReady = false;
        mIsRefreshing = false;
        mView = null;
        super.destroy();
    }

    
    public void showInView(ViewGroup container, String placementId) throws PBException {
        mContainer = container;
        mPlacementId = placementId;
        mScale = -1;
        
        mContainer.setTag("");
        
        // Any type flag other than null or "1" hands the request to the client and returns, even
        // when no client is set.
        if(null != mbButton_MoreGameType && !mbButton_MoreGameType.equals("1")) {
            if (null != mClient) {
                PBLog.d(TAG, "config server:" + mbButton_MoreGameType);
                mClient.openMoreGame(MARKET_NAME,
                        EngineConfig.APP_VERSION, null, null, getAdType(), true);
            }

            return;
        }
    	// check ad is ready or exception is exsit.
    	PBLog.i("xdebug", "isReady : " + isReady() + ", mIsRefreshing : " + mIsRefreshing);
        // A load in flight shows a loading view instead of throwing, and onPageFinished reports
        // the show once it finishes. The checks below still run afterwards.
        if (!isReady() && mIsRefreshing) {
            logLoad();
            if(mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            mView.showInGroup(mContainer, true);
            mIsRealTime = true;
        }

        // check network.
        if (mActivity != null && !NetUtil.isNetworkAvailable(mActivity)) {
            // Without a network the error is stored and a view is shown in its error state, and
            // the stored error makes the next call reload.
            mException = new PBException(PBException.NO_NETWORK_CONNECT, PBException.MSG_NO_NETWORK_CONNECT);
            logError(mException);
            if(mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            mView.showInGroup(mContainer, false);
            mView.showError();
            return;
        }
        
    	// error occurs
        if (mException != null) {
            // The stored error is logged or counted, a reload starts and a loading view is shown.
            // onPageFinished reports the show because mIsRealTime is set.
            handleError(mException);
            mIsReady = false;
            PBLog.i("xdebug", "normal mException : " + mException.getErrorCode());
            loadAd(mAdRequest);
            
            mIsRealTime = true;
            
            if(mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            mView.showInGroup(mContainer, true);
            return;
        }
        
        
        if (isReady() || mIsRefreshing) {
            // A loaded page younger than the cache window is shown at once. With 600 seconds, a
            // page loaded 300,000 ms ago is shown, while one loaded 700,000 ms ago is reloaded.
            if (mCacheTimeout != 0 
                    && (System.currentTimeMillis() - mLastLoadTime) < (mCacheTimeout * 1000)) {
                mView.showInGroup(container, false);
                onShown(placementId);
                return;
            } else if (isReady()) {
                // A load in flight is left to finish; a loaded page is reloaded.
                mIsReady = false;
                mIsRefreshing = false;
                
                // A new loading view replaces the old one, and the page finish will count as the
                // show.
                mView = new AdView(mActivity, 8, mHandler);
                mView.showInGroup(mContainer, true);
                
                mIsRealTime = true;
                
                loadAd(mAdRequest);
            }
            return;
        }
        
        // The ad is neither ready nor loading, so the failure is posted to the handler.
        PBException e = new PBException(PBException.AD_CLOSE_OR_NOT_LOAD_AD, PBException.MSG_AD_CLOSE);
        mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, e).sendToTarget();
    }

    private void showFloatingScaled(Activity activity, double scale, String placementId) throws PBException {
        // Show targets are recorded before the null check, so a later onPageFinished reports this
        // placement.
        mPlacementId = placementId;
        mScale = scale;
        mContainer = null;
        
        if (activity == null) {
            return;
        }

        // The scale bounds here are inclusive, so 0.5 and 1.0 pass and 0.49 throws.
        if (scale < 0.5 || scale > 1.0) {
            throw new PBException(PBException.AD_SCALE_IS_OUT_OF_BOUND, PBException.MSG_PARAMETER_SCALE_INVALID);
        }

        this.mActivity = activity;
        
        // check ad is ready or exception is exsit.
        if (!isReady() && mIsRefreshing) {
            logLoad();
            if(mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            mView.showAtScale(activity, scale, true);
            mIsRealTime = true;
        }

        // check network.
        if (!NetUtil.isNetworkAvailable(mActivity)) {
            mException = new PBException(PBException.NO_NETWORK_CONNECT, PBException.MSG_NO_NETWORK_CONNECT);
            logError(mException);
            if(mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            mView.showAtScale(activity, scale, false);
            mView.showError();
            return;
        }
        
        // error occurs
        if (mException != null) {
            handleError(mException);
            mIsReady = false;

            if (!NetUtil.isNetworkAvailable(mActivity)) {
                return;
            }

            PBLog.i("xdebug", "floatView mException : " + mException.getErrorCode());
            loadAd(mAdRequest);

            mIsRealTime = true;
            
            if(mView == null) {
                mView = new AdView(mActivity, 8, mHandler);
            }
            mView.showAtScale(mActivity, scale, true);
            return;
        }
        if (isReady() || mIsRefreshing) {
            // A load in flight was shown above and is left to finish.
            if (isReady() && (mCacheTimeout == 0
                    || (System.currentTimeMillis() - mLastLoadTime) >= (mCacheTimeout * 1000))) {
                // For an expired page or a zero cache window, the page is reloaded behind a
                // loading view.
                mIsReady = false;
                mIsRefreshing = false;
                mView = new AdView(mActivity, 8, mHandler);
                mView.showAtScale(mActivity, scale, true);
                
                mIsRealTime = true;
            
                loadAd(mAdRequest);
            } else if (isReady()) {
                // Within the window, the loaded page is shown floating and reported right away.
                mView.showAtScale(activity, scale, false);
                onShown(placementId);
            }
            return;
        }

        PBException e = new PBException(PBException.AD_CLOSE_OR_NOT_LOAD_AD, PBException.MSG_AD_CLOSE);

        mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, e).sendToTarget();

    }

    public void showScaledAd(Activity activity, double scale, String placementId) throws PBException {
    	// Only the type flag "0" delegates to the client here. Any other value, null included,
    	// shows the floating view.
    	if("0".equals(mbButton_MoreGameType)){
    	    if (null != mClient) {
                PBLog.d(TAG, "config server:" + mbButton_MoreGameType);
                mClient.openMoreGame(MARKET_NAME,
                        EngineConfig.APP_VERSION, null, null, getAdType(), true);
            }

    	}else{
    		showFloatingScaled(activity, scale, placementId);
    	}
    }

    public void showFullScreen(Activity activity, String placementId) throws PBException {
        mPlacementId = placementId;
        mContainer = null;
        mScale = -1;
        
        if (activity == null) {
            return;
        }
        
        mActivity = activity;
        // The full-screen path always goes through AdActivity with the error mask off.
        openAdActivity(placementId, false);
    }
    
    private void openAdActivity(String placementId, boolean needMask) {
        Intent intent = new Intent(mActivity, AdActivity.class);
        intent.putExtra("adtype", this.getAdType());
        // mResponse travels in the intent, so AdActivity receives null if no load has run yet.
        intent.putExtra("response", mResponse);
        intent.putExtra("placementid", placementId);
        intent.putExtra("pubid", this.getPublisherID());
        intent.putExtra("appv", this.getAppVersion());
        intent.putExtra("err", needMask);
        mActivity.startActivity(intent);
    }

    public void showDefault(Activity activity) throws PBException {
    	// The choice is made by the banner type flag. Anything but "0" shows the floating view at
    	// full scale with an empty placement.
    	if("0".equals(mbBanner_MoreGameType)){
    	    if (null != mClient) {
    	        PBLog.d(TAG, "config server:" + mbButton_MoreGameType);
                mClient.openMoreGame(MARKET_NAME,
                        EngineConfig.APP_VERSION, null, null, getAdType(), true);
            }
    	}else{
    		showFloatingScaled(activity, 1.0, "");
    	}
    }

    @Override
    protected void loadAdWithWebview(AdResponse response) {
        if (this.mActivity == null) {
            return;
        }

        // Unlike the show paths, this reuses an existing view and only loads the new response into
        // it.
        if (this.mView == null) {
            this.mView = new AdView(mActivity, 8, mHandler);
        }
        this.mView.loadResponse(response);
        
        mResponse = response;
        
        // A cache time of zero is kept as zero, and only a negative value gives 3600.
        if (response.getCacheTime() >= 0) {
            mCacheTimeout = response.getCacheTime();
        } else {
            mCacheTimeout = 3600;
        }
        mLastLoadTime = System.currentTimeMillis();
    }

    @Override
    protected void onPageFinished(String pageUrl) {
        mHandler.sendEmptyMessage(AD_ON_RECEIVED);
        PBLog.i("xdebug", "onPageFinished");
        mPageUrl = pageUrl;
        mIsReady = true;

        // A show call that started this load is reported now, with the placement it recorded.
        if(mIsRealTime) {
            mIsRealTime = false;
            onShown(mPlacementId);
        }
        this.mLogUtil.logLoadTime(pageUrl, System.currentTimeMillis() - this.mLoadStartTime, this
                .getAdType());
        if(mView != null) {
            // The view leaves its loading state only after readiness and logging are done.
            mView.finishLoading();
        }
    }

    @Override
    protected int getAdType() {
        return 3;
    }

    @Override
    public void dismiss() {
        if (mView != null) {
            mView.hide();
        }
        // This unregistering pairs with the registration in onShown.
        unregisterDownloadReceiver();
        mHandler.sendEmptyMessage(AD_ON_DISMISSSCREEN);
        mContainer = null;
    }

    /**
     * Set smartflag to pass to back end when later show ad.
     * 
     * @param flag
     */
    public void setSmartFlag(int flag) {
        mSmartFlag = flag;
    }

    private void onShown(String placementId) {
        mHandler.sendEmptyMessage(AD_ON_PRESENT);
        registerDownloadReceiver();
        mShowStartTime = System.currentTimeMillis();
        // The log info is the page URL plus the smart flag, so page p with flag 1 logs p&sf=1.
        String logInfo = mPageUrl + "&" + "sf" + "=" + mSmartFlag;
        this.mLogUtil.logShow(getAdType(), logInfo, placementId);
        if (mClient != null){
            // On each show the client is pointed at this ad, then reset and refreshed, the same
            // sequence as refreshClient.
            mClient.setCallback(this);
            mClient.reset();
            mClient.refresh();            
        }
    }
    
    private void handleError(PBException e) {
        if (e.getErrorCode() != PBException.NO_NETWORK_CONNECT) {
            logError(e);
        } else {
            ++mNoNetWorkTimes;
        }
    }

    public void refreshClient() {
        if (null != mClient) {  
            mClient.setCallback(this);
            mClient.reset();
            mClient.refresh();
        }
    }
    
    private void logError(PBException e) {
        int code = e.getErrorCode();
        String reason = "adtype=" + getAdType();
        this.mLogUtil.logError(code, e.getErrorMsg(), reason);
    }

    private void logLoad() {
        this.mLogUtil.logNotReady(getAdType());
    }

    private void registerDownloadReceiver() {
        // The receiver is registered on the application context for three download and install
        // actions. The flag keeps a second show from registering it again.
        if (this.mActivity != null && !mReceiverRegistered) {
            PBLog.d(TAG, "register moregame receiver.");
            IntentFilter filter = new IntentFilter("com.jalvatia.action.download_finish");
            filter.addAction("com.jalvatia.action.start_download");
            filter.addAction("com.jalvatia.action.installed");
            this.mActivity.getApplicationContext().registerReceiver(mDownloadReceiver, filter);
            mReceiverRegistered = true;
        }
    }
    
    private void unregisterDownloadReceiver() {
        // Unregistering a receiver that is not registered throws, so the flag limits this to a
        // receiver registered earlier.
        if (this.mActivity != null && mReceiverRegistered) {
            PBLog.d(TAG, "unregister moregame receiver.");
            this.mActivity.getApplicationContext().unregisterReceiver(mDownloadReceiver);
            mReceiverRegistered = false;
        }
    }    

    // 判断是否系统应用
    private static boolean isSystemApp(ApplicationInfo appInfo) {
        // Updated system apps count as system apps too.
        return (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
    
    private void putInstalledPackages(JSONObject job) {
        PackageManager pManager = mActivity.getPackageManager();
        List<PackageInfo> packageList = pManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        
        StringBuilder sbPackages = new StringBuilder();
        for (PackageInfo pack : packageList) {
            if (!MoreGameAd.isSystemApp(pack.applicationInfo)) {// 非系统应用
                sbPackages.append(pack.packageName).append(",");
            }
        }
        
        // Names are joined with commas and the trailing comma is dropped, so "a,b," becomes "a,b".
        // With no non-system packages, the key is left out.
        if (sbPackages.length() > 0) {
            try {
                job.put("installed", sbPackages.subSequence(0, sbPackages.length() -1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fills "download" with packages already on disk and "downing" with those still downloading.
     * It draws on the client's lists and on the download folder.
     */
    private void putDownloadState(JSONObject jobj) {        
        // 以前下载好的包名列表
        ArrayList<DownloadedAppInfo> downloadedList = null;
        ArrayList<String> downloadingList = null;
        
        if (mClient != null) {
            downloadedList = mClient.getDownloadedApps();
            downloadingList = mClient.getDownloadingApps();
        }
        
        StringBuilder sbPackages = new StringBuilder();
        if ( downloadedList != null) {
            File file;
            for (DownloadedAppInfo item : downloadedList) {
                // Each downloaded file is looked up under the external storage download folder.
                // Files whose package name cannot be read are skipped silently.
                String path = Environment.getExternalStorageDirectory() + File.separator
                        + EngineConfig.downloadDir + File.separator + item.getFileName();
                file = new File(path);
                try {
                    String packageName = NetUtil.getApkPackageName(file, mActivity);
                    if (packageName != null) {
                        PBLog.d("xdebug", "downloaded pkg : " + packageName);
                        sbPackages.append(packageName);
                        sbPackages.append(",");
                    }
                } catch (Exception e) {
                }
            }
        }
        
        // 判断是否已经下载
        StringBuilder sbDownloading = new StringBuilder();
        if (downloadingList == null) {
            PBLog.i("xdebug", "downloadingList == null");
        } else if (downloadingList.size() == 0) {
            PBLog.e("xdebug", "downloading size 0");
        } else {
            for (String item : downloadingList) {
                // Whole names are compared, so "a.b" is not taken for a listed "a.bc".
                if (!("," + sbPackages).contains("," + item + ",")) {
                    PBLog.d("xdebug", "downloading pkg : " + item);
                    sbDownloading.append(item).append(",");
                }
            }
        }
        
        // 判断APP目录是否已经下载
        File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + EngineConfig.downloadDir);
        // Local .apk files add packages that are not yet listed as downloaded or downloading and
        // that have no launch intent from the package manager.
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.getName().endsWith(".apk")) {

                        try {
                            String packageName = NetUtil.getApkPackageName(f, mActivity);
                            // The leading comma, together with the trailing comma each append
                            // leaves, turns these checks into whole-name matches.
                            if (!TextUtils.isEmpty(packageName)
                                    && !("," + sbPackages).contains("," + packageName + ",")
                                    && !("," + sbDownloading).contains("," + packageName + ",")
                                    && mActivity.getPackageManager()
                                            .getLaunchIntentForPackage(packageName) == null) {
                                PBLog.d("xdebug", "downloaded local pkg : " + packageName);
                                sbPackages.append(packageName);
                                sbPackages.append(",");
                            }
                        } catch (Exception e1) {
                        }

                    }
                }
            }
        }
        
        // Each list drops its trailing comma and is only added to the JSON when it is non-empty.
        if (sbDownloading.length() > 0) {
            try {
                jobj.put("downing", sbDownloading.subSequence(0, sbDownloading.length() - 1));
                PBLog.i("xdebug", "sbDownloading : " + sbDownloading.toString());
            } catch (JSONException e) {
                PBLog.d(TAG, "construct downloaded list failed");
            }
        }
        
        if (sbPackages.length() > 0) {
            try {
                jobj.put("download", sbPackages.subSequence(0, sbPackages.length() - 1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * This needs an activity. The JSON is URI-encoded so it passes as a single string argument to
     * the page's setButton function.
     */
    final void pushButtonState() {
        JSONObject jObj = new JSONObject();
                
        if (this.mActivity != null) {
            // 已安装的包名列表
            putInstalledPackages(jObj);
            
            // 已经下载或者正在下载的列表
            putDownloadState(jObj);

            if (this.mView != null) {
                String url = "javascript:setButton('" + Uri.encode(jObj.toString()) + "')";
                this.mView.runScript(url);
            }
        }
    }
    
    public void markNotReady() {
        // Clears readiness only, leaving the loaded view and the cache times as they are.
        mIsReady = false;
    }
    
    public void showOnUiThread(boolean b) {  
        if (mActivity == null) {
            return;
        }
        // Showing and hiding are posted to the activity's UI thread, and without an activity the
        // call does nothing.
        mActivity.runOnUiThread(new ShowTask(this));
    }
    
    public void hideOnUiThread(boolean b) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new HideTask(this));
    }
}
