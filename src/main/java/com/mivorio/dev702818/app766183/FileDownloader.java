package com.mivorio.dev702818.app766183;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file at a time into the given path, through a ".part" file that is renamed when
 * complete. A CANCEL for the running url stops its copy loop.
 */
public class FileDownloader extends IntentService {
	/**
	 * Shared by the main thread in onStartCommand and the worker in onHandleIntent, hence
	 * synchronized; a url stays here from acceptance until the finally block of its download.
	 */
	private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Volatile for the same two threads; it holds one url only, so a second CANCEL replaces the
	 * first.
	 */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
			if ("com.mivorio.dev702818.app766183.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				cancelUri = uri;
				return START_NOT_STICKY;
			}
			// A url already queued or running is not fetched twice.
			if (uri == null || !pending.add(uri)) {
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
		String path = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.TO_PATH");
		Intent result = new Intent("com.mivorio.dev702818.app766183.FileDownloader.broadcast.DOWNLOADED");
		File file = new File(path);
		File part = new File(path + ".part");
		try {
			// Without the OVERWRITE extra and with the file already present, nothing is fetched
			// and DOWNLOADED is still broadcast.
			if (intent.getBooleanExtra("com.mivorio.dev702818.app766183.extra.OVERWRITE", false) || !file.exists()) {
				download(intent, uri, file, part);
			}
		} catch (CancellationException e) {
			result.setAction("com.mivorio.dev702818.app766183.FileDownloader.broadcast.CANCELLED");
		} catch (IOException e) {
			result.setAction("com.mivorio.dev702818.app766183.FileDownloader.broadcast.ERROR");
			result.putExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE", e.getMessage());
		} finally {
			// Removes a partial file after a failure or cancel; after a successful rename no .part
			// file is left to delete.
			part.delete();
			pending.remove(uri);
			// The cancel is cleared only when it was for this url, so a cancel aimed at another
			// url stays in force.
			if (uri.equals(cancelUri)) {
				cancelUri = null;
			}
		}
		result.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", path);
		result.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", false));
		send(result, uri);
	}

	private void download(Intent intent, String uri, File file, File part) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any 2xx passes: 204 / 100 gives 2, while 304 gives 3 and throws.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + uri);
			}
			// Drops media type parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a
			// missing header gives "".
			String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev702818.app766183.extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException("Refused " + type + " for " + uri);
			}
			file.getParentFile().mkdirs();
			send(new Intent("com.mivorio.dev702818.app766183.FileDownloader.broadcast.DOWNLOADING")
					.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", file.getPath()), uri);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					if (uri.equals(cancelUri)) {
						throw new CancellationException();
					}
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException("Cannot rename " + part);
			}
		} finally {
			connection.disconnect();
		}
	}

	private void send(Intent intent, String uri) {
		// setPackage keeps the broadcast inside this app, and every broadcast carries FROM_URI so
		// a receiver can tell which download it reports.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", uri);
		sendBroadcast(intent);
	}

	private static class CancellationException extends IOException {
	}
}
