package com.jalvatia.v4.ad;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatia.engine.PreDownloadData;
import com.jalvatia.exception.PBException;
import com.jalvatia.util.PBLog;

/**
 * Main-thread handler of an ad: listener callbacks, "more" results for the page, page finish and
 * the page's action URLs.
 */
class AdHandler extends Handler {
    private final BaseAd ad;

    AdHandler(BaseAd ad) {
        // Bound to the main looper whichever thread builds it, so listener callbacks and WebView
        // calls always run on the UI thread.
        super(Looper.getMainLooper());
        this.ad = ad;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case BaseAd.AD_ON_RECEIVED:
                // With no listener set, the event is dropped.
                if (ad.mListener != null) {
                    ad.mListener.onReceiveAd();
                }
                break;
            case BaseAd.AD_ON_PRESENT:
                if (ad.mListener != null) {
                    ad.mListener.onPresentScreen();
                }
                break;
            case BaseAd.AD_ON_DISMISSSCREEN:
                if (ad.mListener != null) {
                    ad.mListener.onDismissScreen();
                }
                break;
            case BaseAd.AD_ON_FAILED_TO_RECEIVE:
                if (ad.mListener != null) {
                    ad.mListener.onFailedToReceiveAd((PBException) msg.obj);
                }
                break;
            // Hands a result back to the page by calling the named JavaScript callback with the
            // Uri-encoded result; for callback cb and result "a b" the script is
            // javascript:cb('a%20b').
            case BaseAd.AD_RETURN_MORE: {
                Bundle data = msg.getData();
                if (ad.mView != null) {
                    ad.mView.loadUrl("javascript:" + data.getString("callback") + "('"
                            + Uri.encode(data.getString("result")) + "')");
                }
                break;
            }
            case BaseAd.AD_ON_PAGE_FINISH:
                // The refresh flag is cleared first, so onPageFinished already sees it false.
                ad.setRefresh(false);
                ad.onPageFinished((String) msg.obj);
                break;
            case BaseAd.AD_LOAD_MORE:
                ad.showMore((String) msg.obj, param(msg, "params"));
                break;
            case BaseAd.AD_ASSCOCIATE_WITH_LOCAL_APPS:
                ad.associatWithLocalApps((String) msg.obj);
                break;
            case BaseAd.AD_DOWNLOAD_APP:
                ad.requestDownload(param(msg, "url"), param(msg, "logurl"));
                break;
            case BaseAd.AD_INSTALL_DOWNLOADED_APP:
                ad.installDownloadedApk(param(msg, "appid"));
                break;
            case BaseAd.AD_ON_INSTALL_MARKET:
                // force is true only for the exact text 1; a missing parameter gives null and so
                // false.
                ad.installApp(param(msg, "appid"), param(msg, "name"), param(msg, "url"),
                        "1".equals(param(msg, "force")));
                break;
            case BaseAd.AD_INSTALL_PREDOWN_APP:
                // AdView sends its held PreDownloadData, which is null until setPreDownloadAd;
                // null or any other object is ignored.
                if (msg.obj instanceof PreDownloadData) {
                    ad.installPreDownApp((PreDownloadData) msg.obj);
                }
                break;
            case BaseAd.AD_ON_CLICK:
                ad.onClick(param(msg, "adurl"), param(msg, "target"));
                break;
            case BaseAd.AD_DISMISS:
                ad.dismiss();
                break;
            case BaseAd.AD_MOREGAME_IS_VISIBLE:
                ad.setMoreGameVisible("1".equals(param(msg, "visible")));
                break;
            case BaseAd.AD_MOREGAME_UPDATE_ADINFOR:
                // Only a MoreGameAd can push button state; for other ads this message does
                // nothing.
                if (ad instanceof MoreGameAd) {
                    ((MoreGameAd) ad).pushButtonState();
                }
                break;
            // Unknown codes are logged and dropped.
            default:
                PBLog.d(BaseAd.TAG, "unhandled message " + msg.what);
        }
    }

    private static String param(Message msg, String name) {
        return Uri.parse((String) msg.obj).getQueryParameter(name);
    }
}
