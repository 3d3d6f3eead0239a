/*
 * Finds the app's display name from its manifest label, either through the label's string resource
 * or through the package manager.
 */
package com.mivorio.dev702818.app766183;

import android.content.Context;

/**
 * The app's name, for share texts that have nothing better.
 */
final class AppTitleResolver {
	private AppTitleResolver() {
	}

	/**
	 * The label's string resource, or 0 when the label is literal.
	 */
	static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String resolve(Context context, int appNameRes) {
		// A resource id of 0 means the label is literal text, so the package manager supplies it
		// instead of getString.
		if (appNameRes > 0) {
			return context.getString(appNameRes);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
