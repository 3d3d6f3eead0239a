/*
 * Removes dialog 3 and shows a long toast saying track info could not be got. It touches no other
 * activity state.
 */
package com.mivorio.dev702818.app766183;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio280694 activity;

	UnableToGetTrackInfoRunnable(Audio280694 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
