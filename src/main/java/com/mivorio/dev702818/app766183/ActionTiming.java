/*
 * Integer constants naming when an interstitial's pending action runs relative to the ad; the
 * class only holds these values and cannot be instantiated.
 */
package com.mivorio.dev702818.app766183;

/**
 * When an interstitial's pending action runs.
 */
final class ActionTiming {
	/** The action, then the ad. */
	static final int BEFORE_SHOW = 0;
	/** The ad, then the action at once. */
	static final int AFTER_SHOW = 1;
	/** The action when the ad fails. */
	static final int ON_ERROR = 2;
	/** The action when the ad is dismissed or fails. */
	static final int ON_DISMISS = 3;

	private ActionTiming() {
	}
}
