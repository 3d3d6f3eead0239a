/*
 * Robolectric tests of the playing services and SetRingtoneService. ServiceHost starts intents and
 * pumps their work, and events turns the collected broadcasts into readable state names and texts.
 * The two-track asset playlist from tones is the shared input. The tests check the play, pause,
 * skip, rewind and stop transitions, what completion does under each repeat mode, and whether a
 * soundboard restarts when play is sent again. They also run the ringtone flow against a provider
 * registered under the "media" authority.
 */
package com.mivorio.dev702818.app766183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String P = "com.mivorio.dev702818.app766183.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<Intent> broadcasts = host.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");

	/**
	 * Two asset tracks with titles, no descriptions and the track type "asset" for both.
	 */
	private static Playlist tones() {
		return new Playlist.Builder("tones", "Tones").withEntries(new String[] {"low_tone.wav", "mid_tone.wav"},
				new String[] {"Low tone", "Middle tone"}, null, new String[] {"asset", "asset"}).build();
	}

	/**
	 * The states and texts broadcast since the last call.
	 */
	private List<String> events() {
		List<String> events = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// A state extra takes precedence over a now-playing text; an intent with neither, such
			// as a ringtone result, is shown by its action.
			events.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
					: intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT") : intent.getAction());
		}
		broadcasts.clear();
		return events;
	}

	/**
	 * Each send is followed by a pump, so the broadcasts from that action are in the list when the
	 * call returns.
	 */
	private void send(AudioService service, String action) {
		host.start(new Intent(action, null, app, service.getClass()));
		host.pump();
	}

	@Test
	public void playPauseSkipStop() {
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(tones());
		send(service, service.getActionPlay());
		// Starting play announces the title before the Preparing and Playing states.
		assertEquals(List.of("Low tone", "Preparing", "Playing"), events());
		assertEquals("Low tone", service.getNowPlayingText());
		// Once playing, the service reports the low tone's length of 3000 ms.
		assertEquals(3000, service.getDuration());

		send(service, service.getActionPause());
		assertEquals(List.of("Paused"), events());
		send(service, service.getActionPlay());
		assertEquals(List.of("Playing"), events());
		send(service, service.getActionSkip());
		assertEquals(List.of("Middle tone", "Preparing", "Playing"), events());
		send(service, service.getActionRewind());
		assertEquals(List.of("Low tone", "Preparing", "Playing"), events());
		send(service, service.getActionStop());
		assertEquals(List.of("Stopped"), events());
		// After stop, the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		AudioService service = host.service(AudioService.class);
		Playlist playlist = tones();
		service.setPlaylist(playlist);
		// Starting on the last track means completion reaches the end of the list.
		playlist.setCurrentIndex(1);
		send(service, service.getActionPlay());
		events();
		// Idling the main looper for four seconds lets the track finish and its completion run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// With the default repeat mode, finishing the last track stops instead of wrapping.
		assertEquals(List.of("Stopped"), events());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service, service.getActionPlay());
		events();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// With ALL_TRACKS, completion wraps to index 0 and starts the first track again.
		assertEquals(List.of("Low tone", "Preparing", "Playing"), events());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void soundboardPlayRestartsTheSound() {
		SoundboardService service = host.service(SoundboardService.class);
		// Loads a single sound by URL, passed in the intent's data field rather than through a
		// playlist.
		host.start(new Intent(P + "soundboard.action.URL", Uri.parse("http://localhost:8765/audio/chime.wav"), app, SoundboardService.class));
		host.pump();
		// Pausing and then resuming through the conditional actions must end in the playing state.
		send(service, P + "soundboard.action.PAUSE_IF_PLAYING");
		assertFalse(service.isPlaying());
		send(service, P + "soundboard.action.PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());

		service.setPlaylist(tones());
		send(service, service.getActionPlay());
		// A second and a half of playback must move the position past one second before play is
		// sent again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.getPosition() >= 1000);
		send(service, service.getActionPlay());
		// A second play on the soundboard restarts from 0 instead of resuming.
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());
	}

	/**
	 * Stands in for the device's media store.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Answers every insert with row id 7 appended to the table URI, and deletes, updates and
		 * queries nothing, so the ringtone test can predict the default URI.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/x-wav";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void ringtoneServiceSetsTheDefaultSound() {
		// Registers the provider under the "media" authority so that the media store calls made by
		// SetRingtoneService reach it.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Item 1 is mid_tone.wav and the folder is "audio", so the service opens the asset
		// audio/mid_tone.wav and sets the notification sound.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "SetRingtoneService.AUDIO_ITEM", tones().getItem(1))
				.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "audio")
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		host.start(intent);
		host.pump();
		assertEquals(List.of(P + "SetRingtoneService.RINGTONE_SET"), events());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The default is the inserted row, whose URI ends in /audio/media/7 because the provider
		// always returns id 7.
		assertTrue(uri.toString(), uri.toString().endsWith("/audio/media/7"));

		// An asset that does not exist makes the open step throw, which the service reports
		// through its ERROR broadcast.
		host.start(intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("gone.wav", null, null, AudioItem.TrackType.ASSET)));
		host.pump();
		assertEquals(List.of(P + "SetRingtoneService.ERROR"), events());
	}
}
