/*
 * Reads the chosen player type from the default shared preferences, and keeps callers from ever
 * seeing a bad stored value.
 */
package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		try {
			return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
