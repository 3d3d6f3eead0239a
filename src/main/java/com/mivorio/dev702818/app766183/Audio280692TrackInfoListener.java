/*
 * Callback that fills the owner's track-info fields from a fetched TrackInfo and the item, then
 * opens dialog 2. It first removes dialog 3 and the refresh action, and it resets the scroll
 * position and sets showingTrackInfo before calling updateTrackInfoViews.
 */
package com.mivorio.dev702818.app766183;

final class Audio280692TrackInfoListener implements TrackInfoCallback {

    final Audio280692 owner;
    final AudioItem item;

    Audio280692TrackInfoListener(final Audio280692 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track do not
        // carry over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
