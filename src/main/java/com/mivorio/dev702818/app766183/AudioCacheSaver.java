/*
 * Handles each save request by writing the map from the AUDIO_CACHE extra to the app-private file
 * named in FILENAME. It then broadcasts SAVED or ERROR within the app, always with the filename,
 * so the sender can match the reply to its request.
 */
package com.mivorio.dev702818.app766183;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes a cache index to an app-private file and answers SAVED or ERROR with its name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev702818.app766183.extra.AUDIO_CACHE");
		String result = "com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.SAVED";
		try {
			// Writing to a .tmp file and renaming it afterwards leaves the previous index file in
			// place when a write fails.
			DataOutputStream out = new DataOutputStream(openFileOutput(filename + ".tmp", MODE_PRIVATE));
			try {
				map.writeTo(out);
			} finally {
				out.close();
			}
			// A failed rename is raised as IOException, so it is reported as ERROR like a failed
			// write.
			if (!new File(getFilesDir(), filename + ".tmp").renameTo(new File(getFilesDir(), filename))) {
				throw new IOException("Cannot rename " + filename + ".tmp");
			}
		} catch (IOException | RuntimeException e) {
			result = "com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
