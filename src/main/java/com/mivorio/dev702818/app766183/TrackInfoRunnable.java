/*
 * Shows the track-info dialog for an item when no track data is available. It uses the item's
 * title and description and blanks artist, album, year and shoutcast text. Dialog 3 is removed and
 * dialog 2 is shown.
 */
package com.mivorio.dev702818.app766183;

final class TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio280694 activity;

	TrackInfoRunnable(Audio280694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshButton();
		activity.updateTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is opened.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
