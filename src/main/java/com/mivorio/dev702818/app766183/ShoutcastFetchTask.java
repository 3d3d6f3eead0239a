/*
 * Runs as an AsyncTask. doInBackground turns a stream URL into the /7.html page on the same host
 * and port, fetches it, and hands the text to parse, which builds a StreamStatus. Each failure
 * path stores a code in errorCode and returns null. onPostExecute then reports that code and the
 * request URL to the listener, and also passes the empty status, so the listener gets an onStatus
 * call on every outcome.
 */
package com.mivorio.dev702818.app766183;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 station's status from its /7.html page. Failures are -1 for an unusable
 * URL, -2 for an I/O error, -3 for a reply that is no status line, or the HTTP status.
 */
class ShoutcastFetchTask extends TrackInfoTask<String, StreamStatus> {
	interface Listener {
		void onStatus(StreamStatus status);

		void onError(String requestUrl, int statusCode);
	}

	private final Listener listener;
	/**
	 * Written by doInBackground and read back by onPostExecute on the main thread, for the error
	 * report.
	 */
	private String requestUrl;
	private int errorCode;

	ShoutcastFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... urls) {
		requestUrl = urls[0];
		URL page;
		try {
			URL stream = new URL(requestUrl);
			// Any scheme other than http or https, such as ftp, is treated like an unusable URL
			// and gives code -1.
			if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
				throw new MalformedURLException(requestUrl);
			}
			page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException | NullPointerException e) {
			errorCode = -1;
			return null;
		}
		String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// Only browsers get the page; other agents get the audio.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Only 200 passes; any other HTTP status is passed on as the error code.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = connection.getResponseCode();
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// The cap is checked before each write, so the body can exceed 4096 bytes by up to
				// one buffer; a run of short reads can end at up to 5119 bytes.
				for (int n = in.read(buffer); n != -1 && bytes.size() < 4096; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				// ISO-8859-1 maps each byte to one char, so decoding cannot fail whatever bytes
				// arrive.
				body = bytes.toString("ISO-8859-1");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -2;
			return null;
		}
		return parse(body);
	}

	/**
	 * CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE inside the body; the title may hold commas.
	 */
	private StreamStatus parse(String body) {
		// Drops the head block and every tag, then splits at most seven ways so that commas in the
		// title stay in the last field; for example, "<body>5,1,9,100,7,128,A, B</body>" gives the
		// title "A, B".
		String[] fields = body.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the reply is not a status line.
		if (fields.length != 7) {
			errorCode = -3;
			return null;
		}
		StreamStatus status = new StreamStatus();
		try {
			// If any of the six counts is not an integer, the whole reply fails with code -3.
			status.currentListeners = Integer.parseInt(fields[0].trim());
			status.online = Integer.parseInt(fields[1].trim());
			status.peakListeners = Integer.parseInt(fields[2].trim());
			status.maxListeners = Integer.parseInt(fields[3].trim());
			status.uniqueListeners = Integer.parseInt(fields[4].trim());
			status.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			errorCode = -3;
			return null;
		}
		// Decodes any HTML entities left in the title.
		status.title = Html.fromHtml(fields[6]).toString().trim();
		return status;
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		// On failure onError comes first, then onStatus with the shared empty instance, so what is
		// shown can be cleared.
		if (status == null) {
			listener.onError(requestUrl, errorCode);
			listener.onStatus(StreamStatus.empty());
		} else {
			listener.onStatus(status);
		}
	}
}
