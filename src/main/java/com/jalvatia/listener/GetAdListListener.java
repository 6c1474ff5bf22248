package com.jalvatia.listener;

import com.jalvatia.ads.OfferWallAdInfo;
import com.jalvatia.exception.PBException;

import java.util.List;

/**
 * Receives the outcome of an offer-wall list request: the list on success, otherwise a
 * PBException.
 */
public interface GetAdListListener {
	
	/**
	 * notity when get detail ad list is successful.
	 * @param list ad list information
	 */
	public void getAdListSucceeded(List<OfferWallAdInfo> list);
	
	/**
	 * notify when get detail ad list is fail.
	 * @param error error infomation
	 */
	public void getAdListFailed(PBException error);
}
