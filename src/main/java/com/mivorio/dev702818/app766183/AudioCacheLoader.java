/*
 * Handles each load request by reading the index file named in the FILENAME extra from app-private
 * storage and broadcasting the map back within the app. A missing file gives an empty map under
 * LOADED, while a read or format failure sends ERROR with a null map. Every reply carries the
 * filename, so a receiver can match it to its request.
 */
package com.mivorio.dev702818.app766183;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from an app-private file and answers LOADED with it, or ERROR. A file that
 * is not there yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
		Intent broadcast = new Intent("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap map;
		try {
			DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				map = AudioCacheMap.readFrom(in);
			} finally {
				// Closing in finally releases the stream even when parsing throws.
				in.close();
			}
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | RuntimeException e) {
			map = null;
			broadcast.setAction("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Limiting the broadcast to this package keeps the index inside the app.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev702818.app766183.extra.AUDIO_CACHE", map);
		sendBroadcast(broadcast);
	}
}
