/*
 * Passes a stream-fetch status to the activity as track info for the item. Error codes -3 and -1
 * store the request URL in the activity's lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev702818.app766183;

final class ShoutcastFetchListener implements ShoutcastFetchTask.Listener {
	final AudioItem item;
	final Audio280694 activity;

	ShoutcastFetchListener(Audio280694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(StreamStatus status) {
		activity.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String requestUrl, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastBadHtml = requestUrl;
			// fall through

		default:
			return;
		}
	}
}
