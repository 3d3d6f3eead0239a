/*
 * Passes ShoutcastFetchTask results for one AudioItem to the owner. A status goes to showTrackInfo
 * with that item, and some error codes store the request URL in the owner's lastBadHtml.
 */
package com.mivorio.dev702818.app766183;

final class Audio280692ShoutcastListener implements ShoutcastFetchTask.Listener {

    final Audio280692 owner;
    final AudioItem item;

    Audio280692ShoutcastListener(final Audio280692 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String requestUrl, int statusCode) {
        // Only codes -3 and -1 store the URL; any other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = requestUrl;
                break;
        }
    }
}
