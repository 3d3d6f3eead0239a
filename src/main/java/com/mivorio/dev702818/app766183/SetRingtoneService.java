/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, the asset folder and the
 * sound type from the intent. It opens the source through open and writes it into the public
 * folder with copy. It then replaces any media store row for that path and sets the new row as the
 * default. Every run ends in exactly one broadcast sent only to this package: either the success
 * action, or the error action carrying the exception text.
 */
package com.mivorio.dev702818.app766183;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an item into the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as the success broadcast; the catch replaces it, so each run sends one intent
		// whatever happens.
		Intent result = new Intent("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_SET");
		try {
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_FOLDER");
			// A missing type counts as a ringtone, and any value other than alarm or notification
			// also goes to the ringtones folder.
			int type = intent.getIntExtra("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The target name is the last path segment of the item URI, so an existing file of
			// that name in the folder is overwritten by the copy.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			copy(open(item, folder), file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
			// Only a .wav suffix gives the WAV type; every other name is labelled MPEG audio.
			values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// Removing any row that already points at this path means a repeat run leaves one row
			// for the file, not two.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			Uri uri = getContentResolver().insert(table, values);
			// A null insert leaves no URI to make the default, so it is raised as an IOException
			// and ends in the error broadcast.
			if (uri == null) {
				throw new IOException("The media store did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = new Intent("com.mivorio.dev702818.app766183.SetRingtoneService.ERROR")
					.putExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE", e.toString());
		}
		// Restricting the intent to this package keeps the result from reaching other apps.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/**
	 * Picks the source by the kind of item: an asset under the optional folder, a URL connection
	 * for linked items, and otherwise a local file path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder means the item URI alone is the asset path; for example,
			// folder "audio" and URI "mid_tone.wav" open "audio/mid_tone.wav".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.hasLink()) {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Integer division keeps the hundreds digit, so only statuses 200 to 299 pass; for
			// example, 304 / 100 is 3, which fails.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
			}
			return connection.getInputStream();
		}
		return new FileInputStream(item.uri);
	}

	/**
	 * Streams the input into the file in 8 KB chunks. It closes the output first and then the
	 * input, even when reading or writing throws.
	 */
	static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 only at the end of the stream; a zero-length read writes nothing
				// and the loop goes on.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
