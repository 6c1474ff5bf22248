/*
 * A BaseAd subclass with ad type 0 whose load, error, success, page-finished and dismiss callbacks
 * do nothing. It adds only getMainHandler, which exposes the handler inherited from BaseAd.
 */
package com.jalvatia.recommend.util;

import android.os.Handler;

import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;
import com.jalvatia.v4.ad.BaseAd;

public class RecommendLogic extends BaseAd {

	public RecommendLogic() {
	}

	@Override
	protected int getAdType() {
		return 0;
	}

	@Override
	protected void loadAdWithWebview(AdResponse response) {
	}

	@Override
	protected void onRequestReturnError(PBException exception) {
	}

	@Override
	protected void onRequestReturnSuccess() {
	}

	@Override
	protected void onPageFinished(String url) {
	}

	@Override
	public void dismiss() {
	}

	public Handler getMainHandler() {
		return mHandler;
	}

}
