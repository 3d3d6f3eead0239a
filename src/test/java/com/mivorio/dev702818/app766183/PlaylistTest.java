/*
 * Robolectric tests for the playlist managers and for the Playlist and AudioItem logic. Manager
 * tests start intents through ServiceHost, pump them, and read the last broadcast together with
 * its STATUS extra; the other tests call Playlist methods directly. They cover expanding a podcast
 * feed from StubServer and saving it, telling fresh, stale and missing files apart by age,
 * cancelling the next job, shuffle order, repeat modes at the end of the list, and parcel round
 * trips and comparisons.
 */
package com.mivorio.dev702818.app766183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The actions and broadcasts of one manager use a prefix carrying its own name, while the
	 * extras share one prefix without it.
	 */
	private static final String M3 = "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev702818.app766183.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<Intent> broadcasts = host.listen(M3 + "broadcast.PLAYLIST_LOADED", M3 + "broadcast.PLAYLIST_NOT_LOADED",
			M3 + "broadcast.PLAYLIST_EXPANDED", M3 + "broadcast.PLAYLIST_SAVED", M3 + "broadcast.ERROR");
	private StubServer stub;

	@After
	public void stopStub() {
		if (stub != null) {
			stub.stop();
		}
	}

	/**
	 * Builds a playlist whose URIs double as titles, with repeat off.
	 */
	private static Playlist tracks(String id, String... uris) {
		Playlist.Builder builder = new Playlist.Builder(id, "Tracks");
		builder.repeatMode = Playlist.RepeatMode.OFF;
		return builder.withEntries(uris, uris, null, null).build();
	}

	/**
	 * FILENAME and MAX_AGE_MILLISECS are sent with every action, even when a test passes null or
	 * 0.
	 */
	private void send(String action, String file, long maxAge) {
		host.start(new Intent(M3 + "action." + action, null, app, Audio280693_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		host.pump();
	}

	/**
	 * Broadcasts are never cleared here, so only the newest one belongs to the latest send.
	 */
	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void expandFetchesThePodcastFeedAndSavesIt() throws Exception {
		stub = StubServer.start();
		// A placeholder current playlist, whose id names this manager's playlist, is set before
		// expanding.
		Playlist.Builder placeholder = new Playlist.Builder(app);
		placeholder.playlistId = "Audio280693/playlist";
		Audio280693_PlaylistManager.setCurrentPlaylist(placeholder.build());
		// The four resource arrays describe the tracks to expand, and SAVE_AFTER_EXPANDING chains
		// a save to the given file.
		host.start(new Intent(M3 + "action.EXPAND", null, app, Audio280693_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio280693_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio280693_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio280693_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio280693_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio280693_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		host.pump();

		// Expanded comes before saved, so the save follows the finished expansion.
		assertEquals(M3 + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(M3 + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = Audio280693_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());
		// The first entry's URI points at the stub server.
		assertEquals(stub.url("/audio/chime.wav"), expanded.getItem(0).uri);
		// The second entry is a remote track from the feed, with "Stub podcast" as its album.
		assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(1).trackType);
		assertEquals("Stub podcast", expanded.getItem(1).album);

		// A one-day maximum age loads the file just saved, and its tracks must equal the expanded
		// list.
		send("LOAD", "Audio280693_playlist.json", 86400000L);
		assertEquals(M3 + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertTrue(expanded.hasSameTracks(Audio280693_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void loadTellsFreshStaleAndMissingApart() throws Exception {
		Playlist old = tracks("old", "a.wav", "b.wav");
		// 25 hours is 90000000 ms, which puts the file past the 86400000 ms limit used below.
		old.lastModified = System.currentTimeMillis() - 25 * 3600 * 1000L;
		new Playlist.PlaylistLoader(old).save(app, "old.json");

		send("LOAD", "old.json", 86400000L);
		assertEquals(M3 + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		// A file older than the limit is not loaded and reports STALE.
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

		// With a maximum age of 0 the same old file loads.
		send("LOAD", "old.json", 0L);
		assertEquals(M3 + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertEquals("b.wav", Audio280693_PlaylistManager.getCurrentPlaylist().getUri(1));

		// A missing file reports NOT_FOUND, and getStatus reads the same status back.
		send("LOAD", "missing.json", 86400000L);
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio280693_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelEndsTheNextJobsCancelled() {
		// A cancel with nothing running makes the next job end as cancelled instead of running.
		send("CANCEL", null, 0L);
		send("LOAD", "any.json", 0L);
		assertEquals(M3 + "broadcast.ERROR", last().getAction());
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));

		// A cancelled expand is reported once, by each manager
		Audio280692_PlaylistManager.setCurrentPlaylist(tracks("p", "a"));
		Audio280693_PlaylistManager.setCurrentPlaylist(tracks("p", "a"));
		Audio280694_PlaylistManager.setCurrentPlaylist(tracks("p", "a"));
		// Each manager's prefix comes from its class name; for example,
		// Audio280693_PlaylistManager gives
		// com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.
		for (Class<?> manager : new Class<?>[] {Audio280692_PlaylistManager.class, Audio280693_PlaylistManager.class, Audio280694_PlaylistManager.class}) {
			String prefix = "com.mivorio.dev702818.app766183." + manager.getSimpleName().replace('_', '.') + ".";
			List<Intent> errors = host.listen(prefix + "broadcast.ERROR");
			host.start(new Intent(prefix + "action.CANCEL", null, app, manager));
			// Cancel and expand are both queued before a single pump, and exactly one error
			// broadcast must follow.
			host.start(new Intent(prefix + "action.EXPAND", null, app, manager));
			host.pump();
			assertEquals(1, errors.size());
			assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void shuffleKeepsTheDisplayOrderAndPlaysEachTrackOnce() {
		// Five tracks with index 2 current; shuffling must leave the list order as it is while
		// playing the other four tracks once each before returning to 2.
		Playlist playlist = tracks("p", "0", "1", "2", "3", "4");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(4, played.size());
		// The track that was current when shuffling is not replayed in the first four advances.
		assertFalse(played.contains(2));
		// The fifth advance comes back to index 2, after all five tracks have played.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		// Item 3 still holds URI "3", so shuffling did not reorder the list itself.
		assertEquals("3", playlist.getItem(3).uri);
	}

	@Test
	public void repeatModesDecideTheEndOfTheList() {
		Playlist playlist = tracks("p", "0", "1", "2");
		playlist.setCurrentIndex(2);
		// With repeat off, completing the last track does not advance, but a manual skip wraps to
		// 0.
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the same index on completion, while a manual skip still moves on.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// ALL_TRACKS wraps completion from the last index to 0, and previous from 0 goes back to
		// 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void itemsAndListsCompare() {
		AudioItem item = new AudioItem("http://localhost/a.wav", "A", "First", AudioItem.TrackType.REMOTE);
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		// Writing to a parcel and reading it back from position 0 through CREATOR recreates the
		// item, including its year.
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameItem(item));
		assertEquals("1999", copy.year);
		// The same URI with another track type counts as a different item.
		assertFalse(new AudioItem("http://localhost/a.wav", null, null, AudioItem.TrackType.STREAM).isSameItem(item));
		// Two empty items do not count as the same item.
		assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));

		Playlist one = tracks("same", "a", "b");
		// isSamePlaylist accepts the same id and tracks in any order, while matches also needs the
		// same order, and a different id fails.
		assertTrue(one.isSamePlaylist(tracks("same", "b", "a")));
		assertFalse(one.matches(tracks("same", "b", "a")));
		assertTrue(one.matches(tracks("same", "a", "b")));
		assertFalse(one.isSamePlaylist(tracks("other", "a", "b")));
	}
}
