package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * interface of getting ad data
 *
 */
public interface StringListener {
	/**
	 * Gets the raw result string; failures arrive through onError instead.
	 */
	public void onSuccess(String result);
	public void onError(PBException error);
}
