/*
 * Drives the three audio screens under Robolectric from launch to assertion. Each test launches a
 * screen and lets ServiceHost deliver the services it starts and drain the loopers. It then checks
 * the list, the AudioService state, the visible controls, toasts, dialogs and started intents.
 * Every UI action goes through a helper that pumps the host afterwards, because service commands
 * reach the service only when pumped. Tests that need services with no state assign a new host,
 * which builds new AudioService and AudioCacheService instances.
 */
package com.mivorio.dev702818.app766183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Not final, so tests can swap in a new ServiceHost. Building one also installs the 3-second
	 * media info and the inline AsyncTask executor that every test here relies on.
	 */
	private ServiceHost host = new ServiceHost();
	private StubServer stub;

	@Before
	public void startStub() throws Exception {
		// The server binds a fixed port, so stopStub must run after every test or the next start
		// fails to bind.
		stub = StubServer.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	private <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		// setup() takes the screen through create, start, resume and becoming visible. pump() then
		// runs the service starts and loading work the screen kicked off, so the list and playback
		// are settled before any assertion.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		host.pump();
		return controller;
	}

	private static RecyclerView list(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Without the pump, the click's service intent would stay in Robolectric's queue and the
		// service state asserted next would be stale.
		host.pump();
	}

	/**
	 * The entry of a row's context menu with this action group, as a long press builds it.
	 */
	private static MenuItem rowEntry(Activity activity, int row, int group) {
		// Building the menu on the row view gives the entries a long press would. The row must be
		// laid out, since findViewHolderForAdapterPosition gives null for a position with no bound
		// view.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list(activity).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		// Returns the first entry in the group; a row with none fails the test, naming the group
		// and row.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("No entry " + group + " for row " + row);
	}

	@Test
	public void eachScreenListsItsTracksAndPlaysTheFirst() {
		// The three arrays run in parallel: screen i should show sizes[i] rows and start playing
		// firstRows[i]. The tone screen plays a bare file name, while the other two play server
		// URLs built from the stub's bound port.
		Class<?>[] screens = {Audio280692.class, Audio280693.class, Audio280694.class};
		String[] firstRows = {"low_tone.wav", stub.url("/audio/chime.wav"), stub.url("/stream")};
		int[] sizes = {3, 2, 2};
		for (int i = 0; i < screens.length; i++) {
			// A new host per screen gives each screen its own AudioService, so the previous
			// screen's playback cannot satisfy the checks.
			host = new ServiceHost();
			Activity activity = launch(screens[i].asSubclass(Activity.class)).get();
			AudioListAdapter rows = (AudioListAdapter) list(activity).getAdapter();
			assertEquals(sizes[i], rows.getItemCount());
			AudioService service = host.service(AudioService.class);
			assertEquals(firstRows[i], service.getCurrentItem().uri);
			assertTrue(service.isPlaying());
			assertEquals(rows.getItem(0).title, text(activity.getWindow().getDecorView(), R.id.track_title));

			// Opened again while the list plays, the screen leaves the playing track alone
			click(activity, R.id.next);
			// Same host, so this launch meets the AudioService the first launch started, whose
			// current item is row 1 after next.
			launch(screens[i].asSubclass(Activity.class));
			assertEquals(rows.getItem(1).uri, service.getCurrentItem().uri);
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void controlsDriveTheService() {
		Audio280692 activity = launch(Audio280692.class).get();
		AudioService service = host.service(AudioService.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// ServiceHost reports every source as 3000 ms long, shown as 0:03. Idling the main looper
		// for 1100 ms runs the tasks due in that span, so the current time reads 0:01.
		assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));

		click(activity, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		click(activity, R.id.play);
		assertTrue(service.isPlaying());
		// Next and prev move between rows 0 and 1 of the tone list, and the title view follows the
		// service's now-playing text.
		click(activity, R.id.next);
		assertEquals("Middle tone", service.getNowPlayingText());
		assertEquals("Middle tone", text(activity.getWindow().getDecorView(), R.id.track_title));
		click(activity, R.id.prev);
		assertEquals("Low tone", service.getNowPlayingText());

		// clickMenuItem only calls the screen's menu handler; the stop command reaches the service
		// on the following pump. After a stop, play is visible and the current time is back at
		// 0:00.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreRemembered() {
		ActivityController<Audio280692> controller = launch(Audio280692.class);
		Audio280692 activity = controller.get();
		ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
		// Captured before the click, so the check below only needs the filter to change, not to
		// take a particular colour.
		ColorFilter off = shuffle.getColorFilter();
		click(activity, R.id.indicator_shuffle);
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		// One click on the repeat indicator switches to one-track repeat, as its drawable shows;
		// the menu entry then sets all-track repeat directly.
		click(activity, R.id.indicator_repeat);
		ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The mode is stored by name under REPEAT_MODE in the preferences file named after
		// AudioActivity.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
		controller.pause().stop().destroy();

		// A new host builds a new AudioService, so both modes it reports must come from what was
		// saved, not from the destroyed screen's service.
		host = new ServiceHost();
		launch(Audio280692.class);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
	}

	@Test
	public void shareSendsTheTrack() {
		Audio280694 activity = launch(Audio280694.class).get();
		// The action-bar share sends the playing station, the radio screen's row 0, as "Listening
		// to" followed by its title and URL.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent shared = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Tone radio " + stub.url("/stream"), shared.getStringExtra(Intent.EXTRA_TEXT));

		// Row 1's group-4 entry shares that row rather than the playing one, in the same text
		// format.
		activity.onContextItemSelected(rowEntry(activity, 1, 4));
		shared = shadowOf(app).getNextStartedActivity();
		assertEquals("Listening to Middle tone download " + stub.url("/audio/mid_tone.wav"), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTagsAndStationStatus() throws Exception {
		// The transform ignores the descriptor and offset, so every descriptor-backed source gets
		// the key "asset". Tags registered here for any asset descriptor therefore match whatever
		// descriptor the app opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		AssetFileDescriptor any = app.getAssets().openFd("audio/low_tone.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(any.getFileDescriptor(), 0, 0),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		Audio280692 tones = launch(Audio280692.class).get();
		// Row 0's group-6 entry opens the track-info dialog; the pump runs the work the entry
		// starts before its fields are read.
		tones.onContextItemSelected(rowEntry(tones, 0, 6));
		host.pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Low tone", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone maker", text(info.getWindow().getDecorView(), R.id.artist_text));

		Audio280694 radio = launch(Audio280694.class).get();
		radio.onContextItemSelected(rowEntry(radio, 0, 6));
		host.pump();
		View status = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(text(status, R.id.title_text).endsWith("chime"));
		// The radio entry shows the station status read from the server's status page. The title
		// ends with the name of the file the station loops, and the first argument of this check
		// is its failure message.
		assertTrue(text(status, R.id.shoutcast_text), text(status, R.id.shoutcast_text).startsWith("Stream is online"));
	}

	@Test
	public void soundEntriesAskForPermissionThenStartTheService() {
		// Storage is mounted and WRITE_SETTINGS is granted, leaving WRITE_EXTERNAL_STORAGE as the
		// only missing permission, so the first selection must ask for it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		Audio280692 tones = launch(Audio280692.class).get();
		tones.onContextItemSelected(rowEntry(tones, 1, 2));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tones).getLastRequestedPermission().requestedPermissions[0]);
		while (shadowOf(app).getNextStartedService() != null) {
			// Only what the entry starts counts
		}

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tones.onContextItemSelected(rowEntry(tones, 1, 2));
		// Not pumped, so the started intent is still queued and can be read here: it targets
		// SetRingtoneService with the notification type and row 1's item.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_TYPE", 0));
		AudioItem item = started.getParcelableExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_ITEM");
		assertEquals("mid_tone.wav", item.uri);

		Audio280694 radio = launch(Audio280694.class).get();
		radio.onContextItemSelected(rowEntry(radio, 0, 3));
		// The radio row is a live stream, so its group-3 entry starts nothing and only shows a
		// toast naming the alarm sound.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePodcastAgain() {
		Audio280693 activity = launch(Audio280693.class).get();
		AudioItem before = ((AudioListAdapter) list(activity).getAdapter()).getItem(0);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// peek leaves the intent queued, so the pump below still delivers it to the service.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.EXPAND", expand.getAction());
		host.pump();
		AudioItem after = ((AudioListAdapter) list(activity).getAdapter()).getItem(0);
		// A different object with the same URI shows the list was rebuilt rather than kept.
		assertNotSame(before, after);
		assertEquals(before.uri, after.uri);
	}

	@Test
	public void cacheSyncMarksThePlayingTrack() {
		ActivityController<Audio280692> controller = launch(Audio280692.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Marks mid_tone.wav as cached at a path where no file exists.
		cache.setPath("mid_tone.wav", "/nowhere/mid_tone.wav");
		cache.setFlag("mid_tone.wav", true);
		// Stopping and starting the screen runs the cache sync. Afterwards the playing row is
		// PLAYING and mid_tone.wav no longer counts as cached.
		controller.stop().start();
		host.pump();
		assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus("low_tone.wav"));
		assertFalse(cache.isCached("mid_tone.wav"));
	}

	@Test
	public void marketAndInterstitial() {
		Activity activity = launch(Audio280692.class).get();
		new Market236462().runIntent(activity);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.mivorio.dev702818.app766183", market.getDataString());

		// From here Robolectric refuses intents that no activity resolves, so the market intent
		// fails and the screen shows its failure toast instead.
		shadowOf(app).checkActivities(true);
		new Market236462().runIntent(activity);
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		// An array holds the count because the lambda can capture only effectively final locals.
		final int[] runs = {0};
		// With no ad, show returns false and runs the callback exactly once, immediately.
		assertFalse(new NoAdInterstitial().show(activity, () -> runs[0]++));
		assertEquals(1, runs[0]);

		// A state change with no state is ignored by the playing screen and the interstitial's receiver
		InterstitialHelperBase.registerAudioReceiver(app);
		app.sendBroadcast(new Intent("com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED"));
		host.pump();
		InterstitialHelperBase.unregisterAudioReceiver(app);
		assertTrue(host.service(AudioService.class).isPlaying());
	}
}
