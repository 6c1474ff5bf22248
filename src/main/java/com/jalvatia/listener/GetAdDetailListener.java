package com.jalvatia.listener;

import com.jalvatia.ads.OfferWallAdDetail;
import com.jalvatia.exception.PBException;

/**
 * Receives the outcome of an offer-wall detail request: the detail on success, otherwise a
 * PBException.
 */
public interface GetAdDetailListener {
	
	/**
	 * notify when get detail ad list is successful.
	 * @param detail ad deatil information.
	 */
	public void getAdDetailSucceeded(OfferWallAdDetail detail);
	
	/**
	 * notify when get detail ad list is fail.
	 * @param error error infomation
	 */
	public void getAdDetailFailed(PBException error);

}
