/*
 * Owns one MediaPlayer for one item. The service creates it, sets a source, calls prepareAsync,
 * and receives the prepared, completion and error events. Start, pause and seek are meant for use
 * after preparation. The prepared and live flags let it refuse seeking on unprepared or live
 * sources and report no duration for streams.
 */
package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * One MediaPlayer for one item, reporting to the service that owns it.
 */
class AudioPlayer {
	enum Capability { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final Context context;
	private boolean prepared;
	private boolean live;

	AudioPlayer(Context context, final AudioService owner) {
		this.context = context;
		mediaPlayer.setAudioAttributes(owner.getAudioAttributes());
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The flag is set before the owner is told, so the owner can already seek or read
				// the duration inside onPrepared.
				prepared = true;
				owner.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(owner);
		mediaPlayer.setOnErrorListener(owner);
	}

	/**
	 * Sets the item as the data source: an asset of the folder, an http(s) URL or a file path.
	 * Returns the path or URL used.
	 */
	String setSource(String folder, AudioItem item) throws IOException {
		live = item.trackType.isLive();
		if (item.isAsset()) {
			// Example: folder 'music' and uri 'a.mp3' open asset 'music/a.mp3'; a null or empty
			// folder opens 'a.mp3' directly.
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = context.getAssets().openFd(path);
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The descriptor is closed whether or not setDataSource throws.
				afd.close();
			}
			return path;
		}
		if (item.hasLink()) {
			mediaPlayer.setDataSource(context, Uri.parse(item.uri));
		} else {
			mediaPlayer.setDataSource(item.uri);
		}
		return item.uri;
	}

	void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void release() {
		// A released MediaPlayer cannot be used again, so the service builds a new AudioPlayer for
		// the next item.
		prepared = false;
		mediaPlayer.release();
	}

	int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	int getDuration() {
		// A live stream reports -1 instead of asking MediaPlayer.
		return live ? -1 : mediaPlayer.getDuration();
	}

	void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	/**
	 * Seeking needs a prepared, finite source.
	 */
	boolean supports(Capability capability) {
		// Example: a prepared file of 180000 ms can seek; a stream, or a file whose duration reads
		// 0 or -1, cannot.
		return capability == Capability.SEEK_TO && prepared && !live && getDuration() > 0;
	}
}
