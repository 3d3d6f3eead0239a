package com.mivorio.dev702818.app766183;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages. This build is for the Google Play store.
 */
final class MarketHelper {
	private static final String STORE = "google";

	private MarketHelper() {
	}

	static boolean isAmazonMarket() {
		return "amazon".equals(STORE);
	}

	static boolean isCustomMarket() {
		// True only for a STORE value that is neither amazon nor google.
		return !isAmazonMarket() && !"google".equals(STORE);
	}

	/**
	 * details?id=P gives android?p=P and search?q=T gives android?s=T; anything else "".
	 */
	static String getAmazonAppId(String target) {
		if (target.startsWith("details?id=")) {
			return "android?p=" + target.substring("details?id=".length());
		}
		if (target.startsWith("search?q=")) {
			return "android?s=" + target.substring("search?q=".length());
		}
		return "";
	}

	/**
	 * No custom store is set up for this build, so there is no link.
	 */
	static String getCustomMarketLink(Context context, String target) {
		return null;
	}

	/**
	 * Opens the store app, else the store's web page, else says it can't.
	 */
	static void openMarketLink(Context context, String marketUri, String browserUri) {
		for (String uri : new String[] {marketUri, browserUri}) {
			try {
				// NEW_TASK lets a non-activity Context start the activity; the return stops at the
				// first uri that opens.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			} catch (ActivityNotFoundException e) {
				// Try the next
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
