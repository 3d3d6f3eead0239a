/*
 * Checks the background tasks behind the track-info dialog: ShoutcastFetchTask against a running
 * StubServer and an ordinary web page, and AssetInfoTask and FileInfoTask against tags registered
 * with Robolectric's metadata retriever. Every listener and callback appends to one list in call
 * order, so each test asserts by position. The ServiceHost field makes AsyncTask work run inline,
 * so execute finishes at once and idling the main looper delivers the results.
 */
package com.mivorio.dev702818.app766183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<Object> results = new ArrayList<Object>();

	private final ShoutcastFetchTask.Listener listener = new ShoutcastFetchTask.Listener() {
		@Override
		public void onStatus(StreamStatus status) {
			results.add(status);
		}

		@Override
		public void onError(String requestUrl, int statusCode) {
			// Records the URL and status code joined by a space, the form the assertions below
			// expect.
			results.add(requestUrl + " " + statusCode);
		}
	};

	private final TrackInfoCallback callback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			results.add(trackInfo);
		}
	};

	@Test
	public void stationStatusComesFromItsStatusPage() throws Exception {
		StubServer stub = StubServer.start();
		// Holding one stream connection open and reading from it makes the server count one
		// current and one unique listener before the status page is fetched.
		try (InputStream listening = new URL(stub.url("/stream")).openStream()) {
			listening.read(new byte[64]);
			new ShoutcastFetchTask(listener).execute(stub.url("/stream"));
			ShadowLooper.idleMainLooper();
		} finally {
			stub.stop();
		}
		StreamStatus status = (StreamStatus) results.get(0);
		assertEquals(1, status.online);
		assertEquals(1, status.currentListeners);
		assertEquals(1, status.uniqueListeners);
		// 32 is the server's default capacity and 128 the kbps it derives from the looped file's
		// WAV header; the title is that file's name without its extension.
		assertEquals(32, status.maxListeners);
		assertEquals(128, status.bitrate);
		assertEquals("chime", status.getTitle());
	}

	@Test
	public void anotherServerIsNoStation() throws Exception {
		HttpServer web = ServiceHost.pageServer("<html><body>Welcome to my page</body></html>");
		// The URL has the ";stream.mp3" form of a station address, but this server answers with an
		// ordinary page.
		String url = "http://localhost:" + web.getAddress().getPort() + "/;stream.mp3";
		try {
			new ShoutcastFetchTask(listener).execute(url);
			new ShoutcastFetchTask(listener).execute("ftp://localhost/radio");
			ShadowLooper.idleMainLooper();
		} finally {
			web.stop(0);
		}
		// Each failing fetch reports twice: onError with a code, then onStatus with the shared
		// empty status. So two tasks give four results: -3 for a page that is not a status page,
		// -1 for the ftp address.
		assertEquals(url + " -3", results.get(0));
		assertSame(StreamStatus.empty(), results.get(1));
		assertEquals("ftp://localhost/radio -1", results.get(2));
		assertSame(StreamStatus.empty(), results.get(3));
	}

	@Test
	public void fileTagsReachTheCallback() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("audio/low_tone.wav");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		// Reading this path throws, and the callback then receives null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.wav"), new IllegalArgumentException());

		new AssetInfoTask(callback).execute(afd);
		new FileInfoTask(callback).execute("file:///sdcard/song.wav");
		new FileInfoTask(callback).execute("/sdcard/broken.wav");
		ShadowLooper.idleMainLooper();

		TrackInfo tags = (TrackInfo) results.get(0);
		assertEquals("Tone maker", tags.artist);
		assertEquals("2026", tags.year);
		// Tags that were not registered come back null.
		assertNull(tags.album);
		assertEquals("Songs", ((TrackInfo) results.get(1)).album);
		assertNull(results.get(2));
	}
}
