/*
 * Forwards config update notifications to the BaseAd that registered it, so its shared flags are
 * re-read.
 */
package com.jalvatia.v4.ad;

import com.jalvatia.v4.config.ConfigListener;

class ConfigReadCallback implements  ConfigListener {
	ConfigReadCallback(BaseAd ad) {
		this.baseAd = ad;
	}
	
	@Override
	public void onConfigUpdated() {
		this.baseAd.readFromConfig();
	}
	
	final BaseAd baseAd;
}
