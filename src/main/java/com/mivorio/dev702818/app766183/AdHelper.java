/*
 * Ad calls that show nothing: loading a banner empties and hides the given container, and resume
 * and refresh have no effect.
 */
package com.mivorio.dev702818.app766183;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are loaded, so the banner container stays hidden and
 * refreshes do nothing.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout container) {
		// A null container is allowed and skipped.
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}

	static void refreshInterstitial() {
	}
}
