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
  MoreGameFetcher(BaseAd paramBaseAd, AdRequest paramAdRequest, String paramString1, String paramString2, String paramString3)
  {
    this.baseAd = paramBaseAd;
    this.adRequest = paramAdRequest;
    this.query = paramString1;
    this.extraParams = paramString2;
    this.callbackName = paramString3;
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
      request = "{\"result\":false,\"err\":2001,\"ver\":1}";
    }
    Message m = new Message();
    Bundle bundle = new Bundle();
    bundle.putString("result", request);
    bundle.putString("callback", this.callbackName);
    m.setData(bundle);
    m.what = 10003;
    this.baseAd.mHandler.sendMessage(m);
  }
  
  final BaseAd baseAd;
  final AdRequest adRequest;
  final String query;
  final String extraParams;
  final String callbackName;
}
