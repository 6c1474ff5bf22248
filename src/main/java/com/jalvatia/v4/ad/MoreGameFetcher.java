/*
 * Runs one "load more" fetch off the main thread. It builds a GET URL from the ad request plus the
 * optional query and extra parameters, fetches it, and posts the body with the callback name to
 * the ad's handler as AD_RETURN_MORE.
 */
package com.jalvatia.v4.ad;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatia.ads.AdRequest;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.HttpClient;

class MoreGameFetcher
  implements Runnable
{
  MoreGameFetcher(BaseAd ad, AdRequest adRequest, String query, String extraParams, String callbackName)
  {
    this.baseAd = ad;
    this.adRequest = adRequest;
    this.query = query;
    this.extraParams = extraParams;
    this.callbackName = callbackName;
  }

  public void run()
  {
    String request = this.adRequest.getUrl() + this.adRequest.getGetMethodUrl();
    
    if (!TextUtils.isEmpty(this.query)) {
      request = request + "&" + this.query;
    }
    if (!TextUtils.isEmpty(this.extraParams)) {
      request = request + "&" + this.extraParams;
    }
    try
    {
      request = HttpClient.getInstance(this.baseAd.mActivity).execute(String.class, request, "GET", null);
    }
    catch(Exception e) {
      PBLog.d(BaseAd.TAG, "moregame getmore failed:" + (TextUtils.isEmpty(e.getMessage())?"":e.getMessage()));
      // On any failure the handler still receives a result, a fixed JSON whose result is false, so
      // the page callback always gets an answer.
      request = "{\"result\":false,\"err\":2001,\"ver\":1}";
    }
    Message m = new Message();
    Bundle bundle = new Bundle();
    bundle.putString("result", request);
    bundle.putString("callback", this.callbackName);
    m.setData(bundle);
    m.what = BaseAd.AD_RETURN_MORE;
    this.baseAd.mHandler.sendMessage(m);
  }
  
  final BaseAd baseAd;
  final AdRequest adRequest;
  final String query;
  final String extraParams;
  final String callbackName;
}
