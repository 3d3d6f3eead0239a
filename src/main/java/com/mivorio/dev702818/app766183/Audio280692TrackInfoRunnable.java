/*
 * Runnable that opens dialog 2 for an AudioItem without fetched track data. It removes dialog 3
 * and the refresh action, takes the title and description from the item, and blanks the artist,
 * album, year and shoutcast fields.
 */
package com.mivorio.dev702818.app766183;

final class Audio280692TrackInfoRunnable implements Runnable {

    final Audio280692 owner;
    final AudioItem item;

    Audio280692TrackInfoRunnable(final Audio280692 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
