/*
 * Fetches one ad over HTTP on whatever thread runs it, parses the reply into an AdResponse and
 * reports success or an error code to the listener. The ad's refresh flag is cleared when an
 * exception is thrown, and when an empty or unsuccessful reply is passed to a listener.
 */
package com.jalvatia.v4.ad;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.response.AdResponse;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.HttpClient;

public class AdRequestTask implements Runnable{
    private static final String TAG = AdRequestTask.class.getName();
    
    private Context mContext;
    private AdRequest mRequest;
    private BaseAd mAd;
    private ResponseListener mListener;

    public AdRequestTask(Context ctx, AdRequest request, BaseAd ad, ResponseListener listener){
        mContext = ctx;
        mRequest = request;
        mAd = ad;
        mListener = listener;
    }
    
    @Override
    public void run() {
        //request the ad
        String pId = mAd.getPlacementId();
        // The ad's own placement id wins over the request's. A null or empty id leaves the
        // request's id as it is.
        if(!TextUtils.isEmpty(pId)){  
            mRequest.setPlacementID(pId);
        }

        // The full address is the request's base URL followed by its GET query part.
        String url = mRequest.getUrl() +mRequest.getGetMethodUrl(); 
        try {
            // This call blocks, so run() belongs on a background thread.
            String response = HttpClient.getInstance(mContext).execute(String.class, url, "GET", null);
            // A null or empty body becomes a RETURN_NULL error instead of being parsed.
            if (TextUtils.isEmpty(response)) {
                PBLog.i(TAG, "[[response]]: null");
                if (mListener != null) {
                    mListener.onError(new PBException(PBException.RETURN_NULL, "return null"));
                    mAd.setRefresh(false);
                }
                return;
            }
            PBLog.i(TAG, "[[response]]:" + response);
            // ad response parse
            AdResponse adResponse = new AdResponse();
            adResponse.parse(response);
            if (adResponse.isSuccess()) {
                if (mListener != null) {
                    mListener.onResponse(adResponse);
                }
            } else if (mListener != null) {
                // For a server-side failure, the error code comes from the parsed response and the
                // message is left empty.
                mListener.onError(new PBException(adResponse.getErrorCode(), ""));
                mAd.setRefresh(false);
            }

        } catch (PBException e) {
            // Failures thrown by the HTTP client or the parser reach the listener unchanged.
            e.printStackTrace();
            mAd.setRefresh(false);
            if (mListener != null) {
                mListener.onError(e);
            }
        } catch (Exception e){
            // Any other exception only clears the refresh flag, and the listener is not called.
            mAd.setRefresh(false);
            e.printStackTrace();
        }
    }

}
