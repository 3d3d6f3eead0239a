/*
 * Robolectric tests for AudioCacheService, driven through a ServiceHost that starts service
 * intents, pumps queued work and collects broadcasts. Each test starts with a stub HTTP server and
 * the cache index named test_cache.dat. send issues one action for one URI and returns the short
 * names of the broadcasts it caused. The tests cover the download and delete cycle, an HTML page
 * served instead of audio, and index files kept apart by name.
 */
package com.mivorio.dev702818.app766183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String P = "com.mivorio.dev702818.app766183.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Collects every cache broadcast the host sees; send drains this list after each action.
	 */
	private final List<Intent> broadcasts = host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
			P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR");
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	private StubServer stub;

	@Before
	public void startStub() throws Exception {
		stub = StubServer.start();
		// Loads the named index before any test action, and pump lets that request finish.
		cache.requestCache("test_cache.dat");
		host.pump();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	private List<String> send(String action, String uri) {
		host.start(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		host.pump();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Keeps only the text after the last dot, so an action ending in
			// "broadcast.DOWNLOADED" becomes "DOWNLOADED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		broadcasts.clear();
		return actions;
	}

	@Test
	public void downloadKeepsTheFileUntilDeleted() {
		String url = stub.url("/audio/mid_tone.wav");
		// A first download reports progress and then success, and the stored file must have the
		// same byte count as the stub's source file.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), send("DOWNLOAD", url));
		File file = new File(cache.getFilePath(url));
		assertEquals(new File("stubs/media/mid_tone.wav").length(), file.length());
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));

		// A second download of a cached URL sends only ALREADY_IN_CACHE and nothing else.
		assertEquals(List.of("ALREADY_IN_CACHE"), send("DOWNLOAD", url));

		assertEquals(List.of("DELETED"), send("DELETE", url));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		// After deletion the URL is still known to the cache, now in the READY state.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));

		// A delete still running when the service is destroyed ends without it
		send("DOWNLOAD", url);
		// deleteCachedFile answers true at once; destroying the service before the pump must still
		// leave the file removed.
		assertTrue(cache.deleteCachedFile(url));
		cache.onDestroy();
		host.pump();
		assertFalse(file.exists());
	}

	@Test
	public void anHtmlAnswerIsAnError() throws Exception {
		// Answers every request with the same HTML page instead of audio.
		HttpServer portal = ServiceHost.pageServer("<html><body>Sign in first</body></html>");
		try {
			String url = "http://localhost:" + portal.getAddress().getPort() + "/song.wav";
			assertEquals(List.of("ERROR"), send("DOWNLOAD", url));
			assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
			// Neither the final file nor its .part download file may remain after the error.
			assertFalse(new File(cache.getFilePath(url) + ".part").exists());
		} finally {
			portal.stop(0);
		}
	}

	@Test
	public void anIndexComesBackUnderItsName() {
		cache.setPath("http://localhost/a.wav", "/sdcard/a.wav");
		cache.setFlag("http://localhost/a.wav", true);
		cache.setStatus("http://localhost/a.wav", CacheItem.CacheState.PAUSED);
		// Switching to another index name must hide the entries set under the first name.
		cache.requestCache("other_cache.dat");
		host.pump();
		assertFalse(cache.contains("http://localhost/a.wav"));

		cache.requestCache("test_cache.dat");
		host.pump();
		// Loading the first name again restores the path, the flag seen through isCached and the
		// PAUSED state, so the index was saved under its own name.
		assertTrue(cache.isCached("http://localhost/a.wav"));
		assertEquals("/sdcard/a.wav", cache.getFilePath("http://localhost/a.wav"));
		assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus("http://localhost/a.wav"));
	}
}
