/*
 * Runs the blocking BaseAd.request on a worker thread and hands the body to onSuccess or the
 * PBException to onError. The listener is optional and is called on this worker thread; only
 * PBException is caught, so other exceptions end the thread.
 */
package com.jalvatia.v4.ad;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.StringListener;
import com.jalvatia.v4.request.RequestParams;

class RequestRunnable implements Runnable{
	RequestRunnable(BaseAd ad, RequestParams params, String type, StringListener listener) {
		this.baseAd = ad;
		this.params = params;
		this.requestType = type;
		this.listener = listener;
	}
	
	public void run() {
		try {
			String response = this.baseAd.request(this.params, this.requestType);
			if(this.listener!=null){
				this.listener.onSuccess(response);
			}
		} catch (PBException e) {
			e.printStackTrace();
			if(this.listener!=null)
				this.listener.onError(e);
		}
	}
	
	final BaseAd baseAd;
	final RequestParams params;
	final String requestType;
	final StringListener listener;
}
