/*
 * Reads track tags from an asset's file descriptor in doInBackground and passes the result, or
 * null when reading throws, to the callback in onPostExecute.
 */
package com.mivorio.dev702818.app766183;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is used; its offset and length limit reading to the
			// asset's slice of the packed file.
			retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
			return FileInfoTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Both the retriever and the descriptor are released whether reading succeeded or not.
			FileInfoTask.release(retriever);
			try {
				afds[0].close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
