/*
 * On receiving track info, fills the activity's track-info fields from the item and the result,
 * then refreshes the list and resets the scroll to the top. It then replaces dialog 3 with dialog
 * 2 showing the new values.
 */
package com.mivorio.dev702818.app766183;

final class TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audio280694 activity;

	TrackInfoListener(Audio280694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshButton();
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description always come from
		// the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The list is refreshed after showingTrackInfo's data fields are set but before the flag
		// itself changes.
		activity.refreshList();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Views are updated only after every field is assigned, so dialog 2 opens with this item's
		// data.
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}
}
