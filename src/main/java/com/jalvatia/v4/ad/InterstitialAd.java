/*
 * Interstitial ad that loads its page into an AdView and shows it inside a container or floating
 * at a scale over the activity. A load builds the view and starts the cache window, and
 * onPageFinished marks the ad ready. The show methods check, in order, for a load in flight, a
 * stored error, network, and then readiness and cache age. A stored error triggers a reload and,
 * for network or no-suitable-ad codes, a fallback to a pre-downloaded ad picked round-robin. Close
 * mode and display time are kept in fields so each newly built view receives them.
 */
package com.jalvatia.v4.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatia.ads.AdContext;
import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.NetUtil;
import com.jalvatia.util.PBLog;

public final class InterstitialAd extends BaseAd {
    private static final String TAG = InterstitialAd.class.getName();
    private String mPageUrl = null;
    private PBException mException = null;
    private boolean mClosed = false;
    /**
     * This counter is static and shared by every instance, so pre-downloaded displays rotate
     * through the list even across separate ads.
     */
    private static int sIndex = 0;
    /**
     * In this field and the display time, -1 means unset, and applyViewSettings then skips that
     * setting on the view.
     */
    private int mCloseMode = -1;
    private int mDisplayTime = -1;
    /**
     * The value is in seconds and never drops below 3600, because loadAdWithWebview applies that
     * floor. It is multiplied by 1000 before being compared with millisecond times.
     */
    private long mCacheTimeout = 3600; //缓存超时时间
    /**
     * Holds the epoch milliseconds of the last loadAdWithWebview call. While it is 0, the cache
     * window counts as already expired.
     */
    private long mLastLoadTime = 0; //上次加载时间

    public InterstitialAd(AdContext context, Activity activity) {
        super(context, activity, null, null);
    }

    @Override
    public void onRequestReturnSuccess() {
        this.mException = null;
    }

    @Override
    public void onRequestReturnError(PBException exception) {
        // A failed request leaves nothing to show, and the next show call finds mException and
        // reloads.
        this.mIsReady = false;
        this.mException = exception;
    }

    @Override
    public void destroy() {
        if (mView != null) {
            mView.release();
            mView = null;
        }
        this.mException = null;
        this.mIsReady = false;
        this.mIsRefreshing = false;
        super.destroy();
    }

    public void showInView(ViewGroup container, String placementId) throws PBException {
        if (this.mActivity == null) {
            return;
        }

        // check ad is ready or exception is exsit.
        if (!isReady() && this.mIsRefreshing) {
            // A load is running and nothing is ready yet, so the not-ready state is logged and the
            // caller gets an exception.
            logAdRequest();
            throw new PBException(PBException.AD_IS_NOT_READY, "Ad is not ready");
        }

        // error occurs
        if (this.mException != null) {
            // The stored error is logged, or counted if it was no network, and a new load is
            // started while a pre-downloaded ad may be shown meanwhile. mException stays set until
            // a request succeeds.
            handleError(this.mException);
            loadAd(this.mAdRequest);
            retryInView(mException, container, placementId);
            return;
        }

        // check network.
        if (!NetUtil.isNetworkAvailable(this.mActivity)) {
            // Without a network the error is only stored and logged, and the next call takes the
            // error branch above.
            this.mIsReady = false;
            this.mException = new PBException(PBException.NO_NETWORK_CONNECT, "no network connected");
            logError(this.mException);
            return;

        }

        if (this.isReady() || this.mIsRefreshing) {
            // The cache window is converted to milliseconds. With mCacheTimeout 3600, a page
            // loaded less than 3,600,000 ms ago is shown, and anything older is dropped and
            // reloaded without being shown.
            if ((System.currentTimeMillis() - mLastLoadTime) < (mCacheTimeout * 1000)) {
                this.mView.showInGroup(container, false);
                this.onShown(placementId); // notify the app ad was shown
                // log ad shown
                this.mLogUtil.logShow(getAdType(), this.mPageUrl, placementId);
            } else {
                mIsReady = false;
                mIsRefreshing = false;
                loadAd(this.mAdRequest);
            }
            return;
        }

        // This point is reached only when nothing is ready and no load runs, and the failure goes
        // to the handler as AD_ON_FAILED_TO_RECEIVE.
        PBException e = new PBException(PBException.AD_CLOSE_OR_NOT_LOAD_AD, "ad is close or not loadAd");

        this.mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, e).sendToTarget();
    }

    public void showScaled(Activity activity, double scale, String placementId) throws PBException {
        if (activity == null) {
            return;
        }

        // A valid scale is above 0.5 and at most 1.0, so 0.5 itself throws and 1.0 is accepted.
        if (scale <= 0.5 || scale > 1.0) {
            throw new PBException(PBException.AD_SCALE_IS_OUT_OF_BOUND, "scale is out of bound ,must between 0.5 ~ 1.0");
        }

        // The given activity replaces the stored one for this show and for later ones.
        this.mActivity = activity;
        
        // check ad is ready or exception is exsit.
        if (!isReady() && this.mIsRefreshing) {
            logAdRequest();
            throw new PBException(PBException.AD_IS_NOT_READY, "Ad is not ready");
        }

        // error occurs
        if (this.mException != null) {
            handleError(this.mException);
            loadAd(this.mAdRequest);
            retryScaled(mException, activity, scale, placementId);
            return;
        }

        // check network.
        if (!NetUtil.isNetworkAvailable(this.mActivity)) {
            this.mIsReady = false;
            this.mException = new PBException(PBException.NO_NETWORK_CONNECT, "no network connected");
            logError(this.mException);
            return;

        }

        if (this.isReady() || this.mIsRefreshing) {
            // This is the same cache rule as in showInView, but the view is drawn floating at the
            // given scale.
            if ((System.currentTimeMillis() - mLastLoadTime) < (mCacheTimeout * 1000)) {
                this.mView.showAtScale(activity, scale, false);
                this.onShown(placementId);
                this.mLogUtil.logShow(getAdType(), this.mPageUrl, placementId);
            } else {
                mIsReady = false;
                mIsRefreshing = false;
                loadAd(this.mAdRequest);
            }
            return;
        }

        PBException e = new PBException(PBException.AD_CLOSE_OR_NOT_LOAD_AD, "ad is close or not loadAd");

        this.mHandler.obtainMessage(AD_ON_FAILED_TO_RECEIVE, e).sendToTarget();
    }

    public void showFloatingAd(Activity activity, int rate) {

        // The stored activity, not the argument, decides whether anything happens. The argument
        // then replaces it.
        if (this.mActivity == null) {
            return;
        }

        this.mActivity = activity;
        this.mIsReady = false;
        // A fresh view loads the page URL recorded by onPageFinished and is shown floating at 0.9
        // scale.
        this.mView = new AdView(this.mActivity, 6, this.mHandler);
        applyViewSettings();
        mView.loadUrl(this.mPageUrl);
        mView.setRate(rate);
        mView.showAtScale(mActivity, 0.9F, false);
        logDisplay(rate);
    }

    public void displayScaled(Activity activity, double scale, String placementId) {
        // Readiness is cleared before the attempt, so even a failed pre-downloaded display leaves
        // the loaded ad marked not ready.
        this.mIsReady = false;

        if (!displayPreDownloaded()) {
            return;
        }
        this.mView.showAtScale(activity, scale, false);
        this.onShown(placementId);
    }

    public void displayInView(ViewGroup container, String placementId) {
        this.mIsReady = false;

        if (!displayPreDownloaded()) {
            return;
        }

        this.mView.showInGroup(container, false);
        this.onShown(placementId);
    }

    /**
     * Builds mView from the next pre-downloaded ad and returns true. It returns false when there
     * is no activity, the list is empty or the chosen entry belongs to another ad type.
     */
    private boolean displayPreDownloaded() {

        if (this.mActivity == null) {
            return false;
        }

        if (this.mPreDownAds == null || this.mPreDownAds.size() == 0) {
            PBLog.d(TAG, "no predown ads.");
            return false;
        }

        int listSize = this.mPreDownAds.size();
        // Round-robin pick: with 3 entries and sIndex 4, the index is 1 and sIndex becomes 5. The
        // counter advances even when the entry is rejected, so the next call tries the following
        // one.
        int index = InterstitialAd.sIndex % listSize;
        InterstitialAd.sIndex++;
        PreDownloadData data = this.mPreDownAds.get(index);
        if (data.getAdType() != this.getAdType()) {// ad's type is other ad type, can't
                                           // display.
            return false;
        }
        this.mView = new AdView(this.mActivity, 7, this.mHandler);

        applyViewSettings();
        this.mView.setPreDownloadAd(data);
        this.mLogUtil.logDisplayList(getAdType(), 4,
                        data.getId(), "DisplayList");
        return true;
    }

    /*
     * Applies the stored display time, close mode and the request's orientation to the ad view.
     */
    private void applyViewSettings() {
        // Each caller builds mView before this runs, and the orientation call below depends on
        // that.
        if (this.mView != null && this.mDisplayTime != -1) {
            this.mView.setDisplayTime(this.mDisplayTime);
        }
        if (this.mView != null && this.mCloseMode != -1) {
            this.mView.setCloseMode(this.mCloseMode);
        }

        this.mView.setOrientation(this.mAdRequest.getOrientation());
    }

    @Override
    protected void loadAdWithWebview(AdResponse response) {
        if (this.mActivity == null) {
            return;
        }

        if (this.mView != null) {
            // A view still on screen, such as a pre-downloaded ad shown while this load ran, stays.
            if (this.mView.getParent() == null) {
                this.mView.release();
            }
            this.mView = null;
        }
        this.mView = new AdView(this.mActivity, 5, this.mHandler);

        applyViewSettings();
        this.mView.loadResponse(response);
        
        // Cache time has a floor of 3600 seconds, so a response saying 600 gives 3600 and one
        // saying 7200 gives 7200.
        if (response.getCacheTime() > 3600) {
            mCacheTimeout = response.getCacheTime();
        } else {
            mCacheTimeout = 3600;
        }
        // The cache window starts when the load is issued, not when the page finishes.
        mLastLoadTime = System.currentTimeMillis();
    }

    @Override
    protected void onPageFinished(String pageUrl) {
        // The page URL is kept for floating display and show logging. The load time logged below
        // runs from mLoadStartTime to now.
        this.mPageUrl = pageUrl;
        this.mIsReady = true;
        if (this.mView != null) {
            this.mView.setVisibility(View.VISIBLE);
        }

        this.mLogUtil.logLoadTime(pageUrl, System.currentTimeMillis() - this.mLoadStartTime, this
                .getAdType());
        // Listeners hear that the ad is received only after the view is visible and readiness is
        // set.
        this.mHandler.sendEmptyMessage(AD_ON_RECEIVED);

    }

    @Override
    protected int getAdType() {
        return 2;
    }

    @Override
    public void dismiss() {
        if (this.mView != null) {
            this.mView.hide();
        }
        // reload only if the ad was not closed
        if (!this.mClosed) {
            super.loadAd(this.mAdRequest);
        }
        this.mHandler.sendEmptyMessage(AD_ON_DISMISSSCREEN);
    }

    /**
     * Marks the ad as closed so that it is not loaded again on dismiss.
     */
    public void close() {
        this.mClosed = true;
    }

    /**
     * Set close mode when close ad page.
     * 
     * @param closeMode
     */
    public void setCloseMode(int closeMode) {
        // Applied to the current view now and stored for views built later through
        // applyViewSettings.
        if (this.mView != null) {
            this.mView.setCloseMode(closeMode);
        }
        this.mCloseMode = closeMode;
    }

    /**
     * Set display time of the ad page.
     * 
     * @param minute
     */
    public void setDisplayTime(int minute) {
        // Follows the same pattern as the close mode: the current view gets the value now, and
        // later views get it through applyViewSettings.
        if (this.mView != null) {
            this.mView.setDisplayTime(minute);
        }
        this.mDisplayTime = minute;
    }
    
    private void onShown(String placementId) {
        // tell the listener the ad is being shown
        mHandler.sendEmptyMessage(AD_ON_PRESENT);
        // A shown ad is no longer ready. mShowStartTime records when the show began, and the
        // client, if any, is told.
        mIsReady = false;
        mShowStartTime = System.currentTimeMillis();
        if (mClient != null){
            mClient.notifyShown();           
        }
    }
    
    private void handleError(PBException e) {
        // No-network errors are only counted in mNoNetWorkTimes, while every other code is logged.
        if (e.getErrorCode() != PBException.NO_NETWORK_CONNECT) {
            logError(e);
        } else {
            ++mNoNetWorkTimes;
        }
    }

    private void logError(PBException e) {
        int code = e.getErrorCode();
        // The logged reason names the ad type, which for this class is adtype=2.
        String reason = "adtype=" + getAdType();
        this.mLogUtil.logError(code, e.getErrorMsg(), reason);
    }

    private void logAdRequest() {
        this.mLogUtil.logNotReady(getAdType());
    }
    
    private void logDisplay(int rate) {
        this.mLogUtil.logFloatingDisplay(getAdType(), 40,
            2, rate, "DisplayList");
    }
    
    private void retryScaled(PBException e, Activity activity, double scale, String placementId) {
        int code = e.getErrorCode();
        // Network errors and the four no-suitable-ad codes fall back to a pre-downloaded ad.
        // No-network and every other code show nothing.
        if (code == PBException.NETWORK_ERROR) {
            displayScaled(activity, scale, placementId);
            return;
        }
        if (code != PBException.NO_NETWORK_CONNECT) {
            switch (code) {
                case PBException.NO_SUITABLE_AD_GROUP:
                case PBException.NO_SUITABLE_AD_STORE:
                case PBException.NO_SUITABLE_AD_STORE_URL:
                case PBException.NO_SUITABLE_AD_TEMPLATE:
                    displayScaled(activity, scale, placementId);
                    break;
                default:
                    //Do not retry
            }
        }
    }
    
    private void retryInView(PBException e, ViewGroup container, String placementId) {
        int code = e.getErrorCode();
        // Mirrors retryScaled, but shows the fallback inside the container.
        if (code == PBException.NETWORK_ERROR) {
            displayInView(container, placementId);
            return;
        }
        if (code != PBException.NO_NETWORK_CONNECT) {
            switch (code) {
                case PBException.NO_SUITABLE_AD_GROUP:
                case PBException.NO_SUITABLE_AD_STORE:
                case PBException.NO_SUITABLE_AD_STORE_URL:
                case PBException.NO_SUITABLE_AD_TEMPLATE:
                    displayInView(container, placementId);
                    break;
                default:
                    //Do not retry
            }
        }
    }
}
