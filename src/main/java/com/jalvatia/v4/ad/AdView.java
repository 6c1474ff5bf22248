package com.jalvatia.v4.ad;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.PBLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad page: a WebView with a loading view, an error view and a close button. Page links of the
 * form "jalvatia://action?query" are handed to the handler as BaseAd messages.
 */
public class AdView extends FrameLayout {
    static final String TAG = AdView.class.getName();
    static final String SCHEME = "jalvatia://";
    private static final Map<String, Integer> ACTIONS = new HashMap<String, Integer>();

    static {
        ACTIONS.put("more", BaseAd.AD_LOAD_MORE);
        ACTIONS.put("localapps", BaseAd.AD_ASSCOCIATE_WITH_LOCAL_APPS);
        ACTIONS.put("download", BaseAd.AD_DOWNLOAD_APP);
        ACTIONS.put("installdownloaded", BaseAd.AD_INSTALL_DOWNLOADED_APP);
        ACTIONS.put("install", BaseAd.AD_ON_INSTALL_MARKET);
        ACTIONS.put("installpredown", BaseAd.AD_INSTALL_PREDOWN_APP);
        ACTIONS.put("click", BaseAd.AD_ON_CLICK);
        ACTIONS.put("close", BaseAd.AD_DISMISS);
        ACTIONS.put("moregamevisible", BaseAd.AD_MOREGAME_IS_VISIBLE);
        ACTIONS.put("buttonstate", BaseAd.AD_MOREGAME_UPDATE_ADINFOR);
    }

    private final int mType;
    private final Handler mHandler;
    private final WebView mWebView;
    private final ProgressBar mLoadingView;
    private final TextView mErrorView;
    private final Button mCloseButton;
    /**
     * Sent as the message object for installpredown links; null until setPreDownloadAd.
     */
    private PreDownloadData mPreDownloadData = null;
    /**
     * Minutes; 0 or less means the view never dismisses itself.
     */
    private int mDisplayTime = 0;
    /**
     * One shared instance, so removeCallbacks cancels exactly the pending dismiss.
     */
    private final Runnable mDismissTask = new Runnable() {
        public void run() {
            mHandler.sendEmptyMessage(BaseAd.AD_DISMISS);
        }
    };

    public AdView(Activity activity, int type, Handler handler) {
        super(activity);
        this.mType = type;
        this.mHandler = handler;

        this.mWebView = new WebView(activity);
        // Needed for the page's callbacks, which AdHandler runs by loading javascript: urls.
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.setWebViewClient(new AdWebViewClient());
        addView(this.mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.mLoadingView = new ProgressBar(activity);
        this.mLoadingView.setVisibility(View.GONE);
        addView(this.mLoadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        this.mErrorView = new TextView(activity);
        this.mErrorView.setText("Failed to load, please try again later.");
        this.mErrorView.setTextColor(Color.WHITE);
        this.mErrorView.setVisibility(View.GONE);
        addView(this.mErrorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        this.mCloseButton = new Button(activity);
        this.mCloseButton.setText("X");
        this.mCloseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mHandler.sendEmptyMessage(BaseAd.AD_DISMISS);
            }
        });
        // Added last, so the FrameLayout draws it above the WebView and the other views.
        addView(this.mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void loadResponse(AdResponse response) {
        PBLog.d(TAG, "load type " + this.mType + ": " + response.getUrl());
        this.mErrorView.setVisibility(View.GONE);
        // Hides an earlier error; the loading view stays as onShow set it until finishLoading or
        // showError hides it.
        this.mWebView.loadUrl(response.getUrl());
    }

    public void loadUrl(String url) {
        this.mWebView.loadUrl(url);
    }

    /**
     * script is a javascript: url, and loading it runs the script in the current page.
     */
    public void runScript(String script) {
        this.mWebView.loadUrl(script);
    }

    /**
     * Removes every view already in container, so the ad becomes its only child.
     */
    public void showInGroup(ViewGroup container, boolean loading) {
        detach();
        container.removeAllViews();
        container.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onShow(loading);
    }

    /**
     * scale is a fraction of the screen: 0.8 on a 1080 x 1920 screen gives an 864 x 1536 view
     * centred in the activity's content frame.
     */
    public void showAtScale(Activity activity, double scale, boolean loading) {
        detach();
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = (int) (scale * metrics.widthPixels);
        int height = (int) (scale * metrics.heightPixels);
        content.addView(this, new LayoutParams(width, height, Gravity.CENTER));
        onShow(loading);
    }

    public void hide() {
        // Cancels the timer first, so a dismiss cannot fire after the view was hidden.
        this.mHandler.removeCallbacks(this.mDismissTask);
        detach();
    }

    public void release() {
        hide();
        // hide runs first, so the destroyed WebView is also out of the view tree and has no
        // pending dismiss.
        this.mWebView.destroy();
    }

    public void showError() {
        this.mLoadingView.setVisibility(View.GONE);
        this.mErrorView.setVisibility(View.VISIBLE);
    }

    public void finishLoading() {
        this.mLoadingView.setVisibility(View.GONE);
    }

    /**
     * The floating view's rate is only logged (InterstitialAd.showFloatingAd); the view's size is
     * set by showAtScale.
     */
    public void setRate(int rate) {
    }

    public void setPreDownloadAd(PreDownloadData data) {
        this.mPreDownloadData = data;
        // Shows the url's last path segment, HTML-escaped, as the name; a url ending in
        // /files/game.apk shows game.apk.
        String name = TextUtils.htmlEncode(Uri.parse(data.getUrl()).getLastPathSegment());
        String html = "<html><body style=\"text-align:center\"><p>" + name + "</p>"
                + "<p><a href=\"" + SCHEME + "installpredown\">Install</a></p></body></html>";
        // The Install link goes through shouldOverrideUrlLoading like any page link, which sends
        // mPreDownloadData with AD_INSTALL_PREDOWN_APP.
        this.mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * @param minutes when above 0, a shown view dismisses itself after this many minutes
     */
    public void setDisplayTime(int minutes) {
        this.mDisplayTime = minutes;
        // A view already shown restarts its timer at once, otherwise onShow starts it;
        // setDisplayTime(2) on a shown view dismisses it 120000 ms later.
        if (getParent() != null) {
            scheduleDismiss();
        }
    }

    /**
     * @param closeMode 0 hides the close button, any other value shows it
     */
    public void setCloseMode(int closeMode) {
        this.mCloseButton.setVisibility(closeMode == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The page lays itself out for the orientation, which the ad request sends.
     */
    public void setOrientation(int orientation) {
    }

    /**
     * With loading false, the loading and error views keep their current state.
     */
    private void onShow(boolean loading) {
        setVisibility(View.VISIBLE);
        if (loading) {
            this.mErrorView.setVisibility(View.GONE);
            this.mLoadingView.setVisibility(View.VISIBLE);
        }
        scheduleDismiss();
    }

    private void scheduleDismiss() {
        // Any earlier timer is cancelled first, so each show or setDisplayTime restarts the count
        // instead of adding a second dismiss.
        this.mHandler.removeCallbacks(this.mDismissTask);
        if (this.mDisplayTime > 0) {
            // The long constant makes the product long, so large minute counts do not overflow an
            // int of milliseconds.
            this.mHandler.postDelayed(this.mDismissTask, this.mDisplayTime * 60000L);
        }
    }

    private void detach() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private class AdWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Sent for every finished load, including the local pre-download page.
            mHandler.obtainMessage(BaseAd.AD_ON_PAGE_FINISH, url).sendToTarget();
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ordinary links load in the WebView as usual.
            if (url == null || !url.startsWith(SCHEME)) {
                return false;
            }
            String action = Uri.parse(url).getHost();
            Integer what = ACTIONS.get(action);
            PBLog.d(TAG, "action " + action + ": " + url);
            if (what != null) {
                // The installpredown link carries no data, so the PreDownloadData held by the view
                // is sent instead.
                Object obj = what == BaseAd.AD_INSTALL_PREDOWN_APP ? mPreDownloadData : url;
                mHandler.obtainMessage(what, obj).sendToTarget();
            }
            return true;
        }
    }
}
