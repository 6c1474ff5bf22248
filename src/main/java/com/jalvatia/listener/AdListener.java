package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * AdListener, you can get the ad staus by implementing the interface when the
 * interface change
 * 
 * 
 */
public interface AdListener {
	/**
	 * notify when receive ad
	 */
	public void onReceiveAd();

	/**
	 * notify when failed to receive ad
	 * 
	 * @param error
	 *            error infomation
	 */
	public void onFailedToReceiveAd(PBException error);

	/**
	 * notify when ad is displayed
	 */
	public void onPresentScreen();

	/**
	 * notify when ad will be closed
	 */
	public void onDismissScreen();

}
