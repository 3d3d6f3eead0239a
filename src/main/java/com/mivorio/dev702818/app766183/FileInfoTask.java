package com.mivorio.dev702818.app766183;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on the device or on a web server.
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (AudioItem.isHttp(uris[0])) {
				// HTTP uris go to the url overload with an empty header map.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0].replaceFirst("^file://", ""));
			}
			return read(retriever);
		} catch (RuntimeException e) {
			// A uri the retriever rejects ends as a null TrackInfo for the callback.
			return null;
		} finally {
			release(retriever);
		}
	}

	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Release failures are swallowed so they cannot replace the read result.
			retriever.release();
		} catch (IOException | RuntimeException ignored) {
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
