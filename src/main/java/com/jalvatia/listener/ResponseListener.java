/*
 * Callback pair for an ad data request: onResponse gets the AdResponse and onError gets a
 * PBException.
 */
package com.jalvatia.listener;

import com.jalvatia.exception.PBException;
import com.jalvatia.response.AdResponse;

/**
 * interface of getting ad data
 *
 */
public interface ResponseListener {
	public void onResponse(AdResponse response);
	public void onError(PBException error);
}
