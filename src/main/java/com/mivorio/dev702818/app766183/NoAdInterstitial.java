package com.mivorio.dev702818.app766183;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial: its ad never loads, so show() runs the action at
 * once.
 */
class NoAdInterstitial extends InterstitialHelperBase {
	@Override
	protected int getState() {
		return ActionTiming.AFTER_SHOW;
	}

	@Override
	protected boolean isAdLoaded(Activity activity) {
		return false;
	}

	@Override
	protected void loadAd() {
	}

	@Override
	protected boolean showInterstitial(Activity activity) {
		return false;
	}

	@Override
	protected boolean isEnabled() {
		return false;
	}
}
