/*
 * Shows one fixed audio playlist as a list with transport, shuffle, repeat and seek controls,
 * while a bound AudioService does the playing and a bound AudioCacheService tracks downloads.
 * Clicks and context-menu picks become intents or direct calls on those services, and their
 * broadcasts come back through inner receivers that update the title, seek bar and buttons. The
 * list is either built from array resources or loaded, expanded and saved by
 * Audio280694_PlaylistManager, whose broadcasts swap in a new list and resync the service.
 * Services and receivers are held only from onStart to onStop, so service fields can be null at
 * other times.
 */
package com.mivorio.dev702818.app766183;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity serves as click listener for the control buttons and as both adapter callbacks,
 * which is why refreshList passes this three times when it builds the AudioListAdapter.
 */
public class Audio280694 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    private static boolean autoPlayEnabled = true;
    /**
     * These flags gate both the entries that onCreateTrackMenu adds and the handling in
     * onContextItemSelected, so clearing one hides its menu entry and also ignores a selection of
     * that group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu altogether.
     */
    private boolean shareMenuEnabled = true;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields stage the text for the info dialog. They are filled by showTrackInfo or
	 * AssetTrackInfoListener, read by updateTrackInfoViews, and saved in onSaveInstanceState so an
	 * open dialog comes back with the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched, non-null while the progress dialog is pending. It is
	 * saved under "GettingTrackInfo", and on restore its presence makes onCreate ask for the
	 * playlist with a zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose status fetch came back null or empty. It is
	 * written from the fetch listener's callback and read by hasNewBadHtml, so asking again for
	 * the same stream shows the empty dialog without another fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expansion; then the list comes from
	 * Audio280694_PlaylistManager rather than straight from resources, and onStop and onRestart
	 * save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. refreshList or the service connection, whichever
	 * first sees both a playlist and a service, may auto-play track 0 and then clears it.
	 */
	private boolean initialLoad;
	private boolean retainedInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; when false, onCreateOptionsMenu removes it
	 * and refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is up. It is cleared by the dialog's OK or cancel, and
	 * onSaveInstanceState reads it to decide whether to capture the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();
	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. The Stopped
	 * and now-playing handlers compare it with the no_track string before blanking the title.
	 */
	private String statusText;

	/**
	 * A request type and list index held across the confirm dialog, the system write-settings
	 * screen and the permission callback. Here -1 means nothing is pending, and every path that
	 * ends the chain resets both fields to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private boolean cacheServiceBound;
	private CacheIndex cacheIndex;
	/**
	 * On connect it asks the cache service to load its named cache file, then starts a
	 * CacheSyncTask to bring cache entries in line with the playlist and the player.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCache("Audio280694_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads everything through this field, so it has to be set before execute;
			// doInBackground would otherwise dereference null.
			cacheSyncTask.activity = Audio280694.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// Only the flag and index are cleared here; cacheService keeps its old reference, and
			// calls elsewhere test it for null rather than cacheServiceBound.
			cacheIndex = null;
		}
	};
	/**
	 * Phase of the blink; each blinker tick flips it.
	 */
	private boolean blinkOn = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Playlist playlist;
	private TextView titleView;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_GET_PROGRESS = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Here -1 means not yet resolved; onCreate fills it once, and the value goes to
	 * AppTitleResolver.resolve when the default share text is built.
	 */
	int accentColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One reused toast, so quick repeated mode toggles replace the shown text instead of queuing a
	 * toast per click.
	 */
	private Toast toast = null;
	/**
	 * Each tick toggles the current-time view between visible and invisible. Callers force the
	 * view visible right after stop(), which otherwise leaves whichever state the last tick set.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() { public void run() {
		if (currentTimeView != null) {
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkOn = !blinkOn;
		}
	}});
	private int toolbarColor;
	/**
	 * Both colors are overwritten by applyThemeColor from onCreate and onToolbarSwatchReady; the
	 * shuffle and repeat indicators use activeColor for an enabled mode and inactiveColor
	 * otherwise.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Builds the share text for an item as "title (artist, album, year)" with empty parts left
	 * out, a space and the uri appended when the item has a link, and the uri alone when the title
	 * is empty. Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
	 * The result is always passed through the listening_to format string, including the null-item
	 * case, where the inserted text is empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The separators depend on which parts exist: with artist and year only the text
				// reads "Song (Artist, 1999)", and with a year alone it reads "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						/* has year */
						text += year;
					}
					text += ")";
				}
				if (audioItem.hasLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				// Without a title the uri stands alone, and no bracketed details are added even if
				// the item has artist or album fields.
				String src = audioItem.uri;
				if (src != null && src.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		String result = getString(com.mivorio.dev702818.app766183.R.string.listening_to, text);
		return result;
	}

	/**
	 * Records the request, then takes one of three routes. If storage permission is already
	 * granted, it runs setItemAsSound at once and clears the pending state. If a rationale is due,
	 * a confirm dialog comes first. Otherwise the system permission request is made directly. In
	 * both request routes the request code is the REQUEST_SET_SOUND_* value, which
	 * onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void requestStoragePermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener
						= new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								// The pending field is read when OK is clicked, not when the
								// dialog is built, so the request code matches whatever is pending
								// at that moment.
								ActivityCompat.requestPermissions(Audio280694.this, new String[]{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							}

							default: {
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(com.mivorio.dev702818.app766183.R.string.file_save_permission_request)
						, listener
						, cancelListener
						);
				// The pending fields stay set here; the dialog's buttons, a cancel, or the
				// permission result clear them later.
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// A requestType that matches none of the three cases does nothing here, but the
			// pending fields are still cleared below.
			switch (requestType) {
				case REQUEST_SET_SOUND_RINGTONE: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_SET_SOUND_NOTIFICATION: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_SET_SOUND_ALARM: {
					setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Can be called from background fetch callbacks. It clears the task and the pending item at
	 * once, then posts the UI work to the handler, which was created with the activity's main
	 * looper, so the dialogs are touched on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus status) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(TRACK_INFO_GET_PROGRESS);
					String lf = System.getProperty("line.separator");
					String shoutcast = "";
					// A null or empty status means there is no stream data: the dialog shows only
					// the item title and hides the stats section.
					if (status == null || status == StreamStatus.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						if (status.getTitle().length() > 0) {
							// With a stream title the heading becomes the item title, a blank
							// line, then the stream's title, for example "Radio", an empty line,
							// "Now Song".
							trackInfoTitle = item.title + lf + lf + status.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stats block starts with online or offline, based on whether
						// status.online is nonzero, followed by one line each for current/unique
						// listeners, peak, max and bitrate.
						shoutcast = status.online != 0 ?
								getString(com.mivorio.dev702818.app766183.R.string.metadata_status_online) :
								getString(com.mivorio.dev702818.app766183.R.string.metadata_status_offline);
						shoutcast += lf + getString(com.mivorio.dev702818.app766183.R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
						shoutcast += lf + getString(com.mivorio.dev702818.app766183.R.string.metadata_peak_listeners, status.peakListeners);
						shoutcast += lf + getString(com.mivorio.dev702818.app766183.R.string.metadata_max_listeners, status.maxListeners);
						shoutcast += lf + getString(com.mivorio.dev702818.app766183.R.string.metadata_bitrate, status.bitrate);
					}

					// Cleared so values left over from an earlier file-info dialog don't appear
					// under a live stream; updateTrackInfoViews hides empty sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					// New content always opens at the top; only a restore after recreation carries
					// a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
		        	// For a dialog that already exists, showDialog runs onPrepareDialog, which
		        	// refills the views from the fields set above.
		        	showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
		        }
			});
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, reshuffling each on SHUFFLE.
	 * The service list is not reshuffled when it holds the same tracks as the local list; only its
	 * mode changes. The mode is committed to preferences under PLAYLIST_MODE, which getShuffleMode
	 * reads back on every call.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Set in currently active playlist, then update the indicator.
		AudioService audioService = this.audioService;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needToShuffle = true;
				if (playlist != null) {
					if (serviceList.hasSameTracks(playlist)) {
						needToShuffle = false;
					}
				}

				if (needToShuffle) {
					serviceList.shuffle();
				}
			}
		}

		// The indicator is updated from the requested mode, not read back from either list, so it
		// changes even when neither list exists.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle icon and tint it inactiveColor, while SHUFFLE
	 * only retints the current icon with activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton iv = (ImageButton)findViewById(com.mivorio.dev702818.app766183.R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					Drawable d = getResources().getDrawable(com.mivorio.dev702818.app766183.R.drawable.ic_shuffle_black_24dp);
					iv.setImageDrawable(d);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable d = getResources().getDrawable(com.mivorio.dev702818.app766183.R.drawable.ic_shuffle_black_24dp);
					iv.setImageDrawable(d);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the local list through its field, then the
	 * mode is committed under REPEAT_MODE so getRepeatMode and the menu check marks see it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Set in audio service and in current playlist, if any.
		AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon, both of the latter ending with an activeColor tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
				case OFF: {
					Drawable d = getResources().getDrawable(com.mivorio.dev702818.app766183.R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(d);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev702818.app766183.R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					iv.setImageDrawable(getResources().getDrawable(com.mivorio.dev702818.app766183.R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev702818.app766183.R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable d = getResources().getDrawable(com.mivorio.dev702818.app766183.R.drawable.ic_repeat_black_24dp);
					iv.setImageDrawable(d);
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Receives the audio service's broadcasts while registered between onStart and onStop. Every
	 * broadcast is dropped unless the service is playing this activity's playlist, so playback of
	 * another list never moves this screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.STATE");
				intent.getIntExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0);
				// A STATE extra that is missing or is not a PlaybackState name is ignored.
				AudioService.PlaybackState state = AudioService.PlaybackState.parse(stateName);
				if (state == null) {
					return;
				}
				switch (state) {
					// A new track is loading: show its title and the pause button, stop any pause
					// blink with the time left visible, and start the bar at zero.
					case Preparing: {
						AudioService as = audioService;
						if (as != null) {
							setTitleText(as.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					// The seek bar is looked up again when null because onStop clears the cached
					// reference.
					case Stopped: {
						// Reset seek bar and time.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.mivorio.dev702818.app766183.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear title if not set to no track.
						if (statusText != null && !statusText
								.equals(getString(com.mivorio.dev702818.app766183.R.string.no_track))) {
							setTitleText("");
						}

						break;
					}

					// updateSeekBar sets the bar's max and position from the service and starts
					// the once-a-second progress updater.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused makes the current time flash through the blinker until a Playing,
					// Preparing or Stopped state stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}

						break;
					}

					default:
						break;
				}

				// Rows are rebound after every state change so each row's playing state matches
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev702818.app766183.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar.
				SeekBar seekBar = Audio280694.this.seekBar;
				if (seekBar != null) {
					// The position is put straight into the bar and formatted with TimeFormatter,
					// the same scale updateSeekBar uses for duration; a missing extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev702818.app766183.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev702818.app766183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.NOW_PLAYING_TEXT");
				String title = "";
				// An empty or missing text shows no_track. A real text is still blanked when the
				// service is stopped and the title is not no_track, as in the Stopped branch.
				if (text == null || text.length() == 0) {
					title = getString(com.mivorio.dev702818.app766183.R.string.no_track);
				} else {
					title = text;
					AudioService as = audioService;
					if (as != null && as.getState() == AudioService.PlaybackState.Stopped) {
						// Leave title blank when not set to no track.
						if (statusText != null && !statusText
								.equals(getString(com.mivorio.dev702818.app766183.R.string.no_track))) {
							title = "";
						}
					}
				}

				setTitleText(title);
			} else if (!"com.mivorio.dev702818.app766183.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev702818.app766183.broadcast.ERROR".equals(action)) {
				// The error branch puts ERROR_MESSAGE into the title and leaves the title as it
				// was when the extra is missing.
				String text = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	/**
	 * Always asks through a confirm dialog first. OK opens the system screen for changing system
	 * settings for this package with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult picks up
	 * the pending request from there. Cancel, back or any other button clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev702818.app766183"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default: {
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener
				= new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(com.mivorio.dev702818.app766183.R.string.write_settings_permission_request)
				, listener
				, cancelListener
				);
	}

	/**
	 * On connect it stores the service, syncs the seek bar, restarts the blink if the service is
	 * paused, and then reconciles playlists so both sides share one list when they hold the same
	 * one.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service is given the local list, stopped, with auto-resume off, so a
				// later play starts from this list.
				if (serviceList == null || serviceList.size() == 0) {
					/* Nothing is playing in service, so set it up for
					 * our list, stopped, ready to play.
					 */
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					/* Something is playing, so set up our list to match,
					 * as long as it is the same as theirs.
					 */
					if (playlist.isSamePlaylist(serviceList)) {
						// When both hold the same playlist, the service's instance replaces the
						// local one and the adapter is pointed at it, so index changes made by
						// either side show in the other.
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// initialLoad is true only on a fresh start with no saved state. The first track
				// is started once, when the service is stopped or paused on another list, and the
				// flag is cleared, so a later reconnect does not start it again.
				if (initialLoad) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}

			// Indicators are redrawn after the reconcile, from the modes stored in preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Together these stop onStart from binding twice: serviceStarting is set when a bind is issued
	 * and reset only in onStop when the service was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private final Handler handler = new Handler();
	/**
	 * Runs every 1000 ms by posting itself to the seek bar, but only while the service reports
	 * playing, so it stops by itself after a pause or stop; updateSeekBar starts it again. A
	 * position of -1 means unknown and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null) {
				return;
			}

			if (Audio280694.this.seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					Audio280694.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Audio280694.this.seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					Audio280694.this.seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * These request codes also serve as permission request codes and as the pending request type,
	 * and onRequestPermissionsResult maps each one back to a RingtoneManager type.
	 */
	private static final int REQUEST_SET_SOUND_RINGTONE = 1;
	private static final int REQUEST_SET_SOUND_NOTIFICATION = 2;
	private static final int REQUEST_SET_SOUND_ALARM = 3;
	private int displayRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev702818.app766183.R.string.Audio280694_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] result = getResources().getStringArray(com.mivorio.dev702818.app766183.R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The ParentChecker is static, so every instance of this activity shares one checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, the chain goes on to the storage-permission step
	 * only if writing is now allowed and a request is still pending; otherwise the pending state
	 * is cleared. super still sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingRequestType, pendingItemIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play first hands the service this playlist and resets its retry count, then sends a play
	 * intent carrying the list's current index, or 0 when there is no list. Pause and stop are
	 * plain action intents. Prev and next act on the service only when it is playing this list;
	 * otherwise they just move the local index and rebind rows, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == com.mivorio.dev702818.app766183.R.id.play) {
			AudioService service = audioService;
			if (service != null) {
				service.setPlaylist(playlist);
				service.retryCount = 0;
				Intent intent = new Intent(service.getActionPlay(),
					null,
					this,
					service.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}

				intent.putExtra("com.mivorio.dev702818.app766183.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.mivorio.dev702818.app766183.R.id.pause) {
			// Send a pause request to the audio service.
			if (audioService != null) {
				startService(new Intent(audioService.getActionPause(),
					null,
					this,
					audioService.getClass()));
			}
		} else if (id == com.mivorio.dev702818.app766183.R.id.stop) {
			// Send a stop request to the audio service.
			if (audioService != null) {
				startService(new Intent(audioService.getActionStop(),
					null,
					this,
					audioService.getClass()));
			}
		} else if (id == com.mivorio.dev702818.app766183.R.id.prev) {
			AudioService as = audioService;
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(as.getActionRewind(),
					null,
					this,
					as.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev702818.app766183.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev702818.app766183.R.id.next) {
			AudioService as = audioService;
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(as.getActionSkip(),
					null,
					this,
					as.getClass()));
			} else if (playlist != null) {
				// A MANUAL reason is passed so the playlist can tell a user skip from an automatic
				// advance.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev702818.app766183.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev702818.app766183.R.id.indicator_shuffle) {
			// Update the shuffle mode and the indicator.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The indicator toggles between only two states: anything other than SEQUENTIAL
			// switches back to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev702818.app766183.R.string.audio_shuffle_is_on));
			} else {
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev702818.app766183.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.mivorio.dev702818.app766183.R.id.indicator_repeat) {
			// Update the repeat mode and the indicator.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each click steps to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
			// to OFF, with a toast naming the new mode.
			switch (repeatMode) {
				case ALL_TRACKS: {
				    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev702818.app766183.R.string.repeat_is_off));
					break;
				}

				case OFF: {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev702818.app766183.R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev702818.app766183.R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	/**
	 * Context items carry the list index as their item id and the action as their group id,
	 * matching onCreateTrackMenu's menu.add(group, index, ...). An id of -1 or an unknown group
	 * falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: {
					// Set as ringtone.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_SOUND_RINGTONE, listIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_SOUND_RINGTONE, listIndex);
						}
					}
					break;
				}

				case 2: {
					// Set as notification sound.
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_SOUND_NOTIFICATION, listIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_SOUND_NOTIFICATION, listIndex);
						}
					}
					break;
				}

				case 3: {
					// Set as alarm sound.
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_SOUND_ALARM, listIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_SOUND_ALARM, listIndex);
						}
					}
					break;
				}

				case 4: {
					// Share.
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(listIndex);
							if (selectedItem != null) {
								String text = null;
								text = getNowPlayingText(selectedItem);
								// The length check only swaps in the app-name text when the
								// formatted string comes out empty.
								if (text.length() == 0) {
									String defaultText = getString(com.mivorio.dev702818.app766183.R.string.listening_to,
											AppTitleResolver.resolve(this, accentColor));
									text = defaultText;
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										com.mivorio.dev702818.app766183.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									com.mivorio.dev702818.app766183.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}

					break;
				}

				case 6: {
					// Track info.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null) {
							// The item is stored first because onPrepareDialog, run by showDialog,
							// reads it to start the fetch.
							pendingTrackInfoItem = selectedItem;
							showDialog(TRACK_INFO_GET_PROGRESS);
						}
					}
					break;
				}

				case 11: {
					// Download to cache and play.
					if (playlist != null) {
						AudioItem audioInfo = playlist.getItem(listIndex);
						// Only cacheable, non-live items are downloaded. A bound cache service is
						// called directly; without one, a DOWNLOAD intent carries the uri and the
						// autoplay flag to the service instead.
						if (audioInfo != null && audioInfo.isCacheable() && !audioInfo.trackType.isLive()) {
							if (cacheService != null) {
								String path = audioInfo.uri;
								cacheService.download(path, false, true);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", audioInfo.uri);
								cacheIntent.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}
				case 12: {
					// Download to cache.
					if (playlist != null) {
						AudioItem audioInfo = playlist.getItem(listIndex);
						if (audioInfo != null && audioInfo.isCacheable() && !audioInfo.trackType.isLive()) {
							if (cacheService != null) {
								String path = audioInfo.uri;
								cacheService.download(path, false, false);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", audioInfo.uri);
								cacheIntent.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					break;
				}
				case 13: {
					// Cancel download.
					if (playlist != null) {
						// Cancelling needs the bound service; with no binding the selection does
						// nothing.
						if (cacheService != null) {
							AudioItem audioInfo = playlist.getItem(listIndex);
							if (audioInfo != null) {
								cacheService.cancelDownload(audioInfo.uri);
							}
						}
					}

					break;
				}
				case 14:
				case 15: {
					playTrackAt(listIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause the current track.
					if (audioService != null && playlist != null) {
						// Pause and stop are sent only when the chosen row is the current track of
						// the playlist the service holds, so an action on any other row is
						// ignored.
						boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listIndex);
						if (shouldPlay) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getActionPause(),
								null,
								this,
								audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					// Stop the current track.
					if (audioService != null && playlist != null) {
						boolean shouldPlay = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(listIndex);
						if (shouldPlay) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getActionStop(),
								null,
								this,
								audioService.getClass()));
						}
					}
					break;
				}
				case 18: {
					// Rewind the track.
					if (audioService != null && playlist != null) {
						// For the track being played, the service seeks to 0 and the cached
						// progress is reset. For any other row only the cached progress is reset,
						// which needs the cache service, and rows are rebound only if something
						// changed.
						boolean refresh = false;
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isPlaying = isCurrentPlaylist && playlist.isCurrentIndex(listIndex);
						if (isPlaying) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(listIndex), 0);
								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete from cache.
					if (playlist != null) {
						AudioItem audioInfo = playlist.getItem(listIndex);
						if (audioInfo != null) {
							// Like the download cases, deleting falls back to a DELETE intent when
							// the cache service is not bound.
							if (cacheService != null) {
								String path = audioInfo.uri;
								cacheService.deleteCachedFile(path);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev702818.app766183.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", audioInfo.uri);
								startService(cacheIntent);
							}
						}
					}

					break;
				}
				default: {
					handled = false;
					break;
				}
			}
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Runs in this order: inflate the controls stub and wire the buttons, set up the list, restore
	 * saved fields, choose the playlist source, then set audio stream, ad, rotation and theme. The
	 * restore comes before the playlist choice because showingTrackInfo and the pending item
	 * decide the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(com.mivorio.dev702818.app766183.R.string.Audio280694_activity_title);
		ViewStub vs = (ViewStub)findViewById(com.mivorio.dev702818.app766183.R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(com.mivorio.dev702818.app766183.R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of being
			// given a new one.
			vs.setInflatedId(View.NO_ID);
			View inflated = vs.inflate();
			if (inflated == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev702818.app766183.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev702818.app766183.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(com.mivorio.dev702818.app766183.R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev702818.app766183.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev702818.app766183.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(com.mivorio.dev702818.app766183.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(com.mivorio.dev702818.app766183.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			// Filled only while still -1, so a value already set is kept.
			accentColor = AppTitleResolver.getAppNameRes(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore instance state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set after the restore and before the playlist choice, so refreshList on the resource
		// path below can already auto-play on a fresh start.
		initialLoad = savedInstanceState == null;
		// If the manager is idle, this either asks it for the saved list or builds the list
		// directly from four parallel resource arrays. If it is busy, the activity waits for its
		// broadcast and shows the spinner when it is expanding.
		if (!Audio280694_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this,
					com.mivorio.dev702818.app766183.R.array.Audio280694_track_types,
					com.mivorio.dev702818.app766183.R.array.Audio280694_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age 86400000L ms is one day. Zero is passed instead when the info dialog
				// was showing or being fetched before recreation.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Audio280694/playlist_766183_702818_280694";
				builder = builder.withResources(this,
						com.mivorio.dev702818.app766183.R.array.Audio280694_track_files,
						com.mivorio.dev702818.app766183.R.array.Audio280694_track_titles,
						com.mivorio.dev702818.app766183.R.array.Audio280694_track_descriptions,
						com.mivorio.dev702818.app766183.R.array.Audio280694_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Unable to start new loader.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						com.mivorio.dev702818.app766183.R.array.Audio280694_track_types,
						com.mivorio.dev702818.app766183.R.array.Audio280694_track_files);
				// Only a fresh start recomputes these flags; after recreation the restored values
				// stand.
				needRefreshAction = playlistExpandable;
			}

			if (Audio280694_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev702818.app766183.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColor take the colors from the toolbar theme;
		// onToolbarSwatchReady calls it again with the real text color.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: each id is built here once and reused until removeDialog drops it, and
	 * onPrepareDialog runs before every show. The info dialog keeps its inflated view in
	 * trackInfoView for updateTrackInfoViews to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog it;
		switch (id) {
			case TRACK_INFO_DIALOG: {
		    	trackInfoView = LayoutInflater.from(this)
		    			.inflate(com.mivorio.dev702818.app766183.R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder adb =
						new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
		                })
		                ;
		    	it = adb.create();
		    	break;
		    }

			case TRACK_INFO_GET_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				it = dialog;
		    	String message = getString(com.mivorio.dev702818.app766183.R.string.getting_track_info);
		    	dialog.setMessage(message);
		    	dialog.setIndeterminate(true);
		    	// Cancelling the progress dialog cancels the running fetch and removes the dialog,
		    	// so the next request builds a fresh one.
		    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_GET_PROGRESS);
						}
					}
		    	});
				break;
			}

			default: {
				it = super.onCreateDialog(id);
				break;
			}
		}

		return it;
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept and remembered
	 * only when a refresh action is needed, and a spinner requested before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from res/.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev702818.app766183.R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(com.mivorio.dev702818.app766183.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.mivorio.dev702818.app766183.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev702818.app766183.R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev702818.app766183.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev702818.app766183.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A fetch still running is cancelled, and the service reference is dropped; the fetch
	 * listeners hold the activity only weakly.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * goto_current_track always just shows the no_current_track toast. The shuffle items leave
	 * handled false, so super.onOptionsItemSelected is also called for them. The repeat items are
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case com.mivorio.dev702818.app766183.R.id.goto_current_track: {
				Toast.makeText(this,
						com.mivorio.dev702818.app766183.R.string.no_current_track,
						Toast.LENGTH_LONG)
					.show();
				handled = true;
				break;
			}

			case com.mivorio.dev702818.app766183.R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case com.mivorio.dev702818.app766183.R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case com.mivorio.dev702818.app766183.R.id.repeat_mode_all:
			case com.mivorio.dev702818.app766183.R.id.repeat_mode_off:
			case com.mivorio.dev702818.app766183.R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					switch (item.getItemId()) {
						case com.mivorio.dev702818.app766183.R.id.repeat_mode_all: {
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						}

						case com.mivorio.dev702818.app766183.R.id.repeat_mode_off: {
							repeatMode = Playlist.RepeatMode.OFF;
							break;
						}

						case com.mivorio.dev702818.app766183.R.id.repeat_mode_single: {
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							break;
						}
					}

					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case com.mivorio.dev702818.app766183.R.id.refresh: {
				// Load list, showing progress display.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case com.mivorio.dev702818.app766183.R.id.share: {
				// Either share the currently playing item or the app.
				String text = "";
				// The share text comes from three sources in turn: the prepared service's
				// now-playing text plus any link, then the local current item through
				// getNowPlayingText, then the app-name default.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(com.mivorio.dev702818.app766183.R.string.no_track))) {
						text = getString(com.mivorio.dev702818.app766183.R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					String selectedText = getNowPlayingText(selectedItem);
					text = selectedText;
				}

				if (text.length() == 0) {
					String defaultText = getString(com.mivorio.dev702818.app766183.R.string.listening_to,
							AppTitleResolver.resolve(this, accentColor));
					text = defaultText;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case com.mivorio.dev702818.app766183.R.id.stop: {
				// Send a stop request to the audio service.
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(),
						null,
						this,
						audioService.getClass()));
				}

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are saved every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields while it is showing.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
	    	TextView textView = (TextView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.title_text);
	    	if (textView != null) {
	    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    			textView.setText(trackInfoTitle);
	    		} else {
	    			textView.setText(getString(com.mivorio.dev702818.app766183.R.string.track_has_no_title));
	    		}
	    	}
	    	View tv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.artist_heading);
	    	View lv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.artist_line);
	    	textView = (TextView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.artist_text);
	    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    		if (tv != null) {
	    			tv.setVisibility(View.VISIBLE);
	    		}

	    		if (lv != null) {
	    			lv.setVisibility(View.VISIBLE);
	    		}

	    		if (textView != null) {
	    			textView.setText(trackInfoArtist);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (tv != null) {
	    			tv.setVisibility(View.GONE);
	    		}
	    		if (lv != null) {
	    			lv.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}
	    	}
    		tv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.album_heading);
	    	lv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.album_line);
	    	textView = (TextView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.album_text);
	    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    		if (tv != null) {
	    			tv.setVisibility(View.VISIBLE);
	    		}
	    		if (lv != null) {
	    			lv.setVisibility(View.VISIBLE);
	    		}
	    		if (textView != null) {
	    			textView.setText(trackInfoAlbum);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (tv != null) {
	    			tv.setVisibility(View.GONE);
	    		}
	    		if (lv != null) {
	    			lv.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}
	    	}
	    	tv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.year_heading);
	    	lv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.year_line);
	    	textView = (TextView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.year_text);
	    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    		if (tv != null) {
	    			tv.setVisibility(View.VISIBLE);
	    		}

	    		if (lv != null) {
	    			lv.setVisibility(View.VISIBLE);
	    		}

	    		if (textView != null) {
	    			textView.setText(trackInfoYear);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (tv != null) {
	    			tv.setVisibility(View.GONE);
	    		}
	    		if (lv != null) {
	    			lv.setVisibility(View.GONE);
	    		}
	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}
	    	}
	    	tv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.shoutcast_heading);
	    	lv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.shoutcast_line);
	    	textView = (TextView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.shoutcast_text);
	    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    		if (tv != null) {
	    			tv.setVisibility(View.VISIBLE);
	    		}

	    		if (lv != null) {
	    			lv.setVisibility(View.VISIBLE);
	    		}

	    		if (textView != null) {
	    			textView.setText(trackInfoShoutcast);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	} else {
	    		if (tv != null) {
	    			tv.setVisibility(View.GONE);
	    		}

	    		if (lv != null) {
	    			lv.setVisibility(View.GONE);
	    		}

	    		if (textView != null) {
	    			textView.setVisibility(View.GONE);
	    		}
	    	}

	    	tv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.description_heading);
			lv = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
				}

				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the text has been laid out, when the
					// saved offset can take effect.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0,
									trackInfoScrollY
								);
							}
						});
					}
				}
			} else {
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				if (lv != null) {
					lv.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs before each showDialog. For the info dialog it refills the views. For the progress
	 * dialog it starts the fetch: a live stream gets a network status fetch unless its uri failed
	 * last time, an asset is read through a file descriptor, and any other file goes to
	 * FileInfoTask by uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			updateTrackInfoViews();
		} else if (id == TRACK_INFO_GET_PROGRESS) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLive()) {
					if (hasNewBadHtml(item.uri)) {
						// No metadata. Attempt to get some in a background task.
						pendingTrackInfoItem = item;
						ShoutcastTrackInfoListener listener =
								new ShoutcastTrackInfoListener(this, item);
						ShoutcastFetchTask task = new ShoutcastFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// Don't get info if it failed before. Just say that we don't have any.
						showTrackInfo(item, StreamStatus.empty());
					}
				} else {
					// Get all the metadata we can from the file.
					pendingTrackInfoItem = item;
					TrackInfoCallback listener
							= new AssetTrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						// Access the file directly as an asset.
						try {
							// Assets are addressed relative to the playlist folder; with folder
							// "audio" and uri "a.mp3" the path opened is "audio/a.mp3".
							String path = item.uri;
							String assetsFolder = playlist.folder;
							if (assetsFolder != null && !"".equals(assetsFolder)) {
								path = assetsFolder + "/" + path;
							}

							AssetManager am = getAssets();
							AssetFileDescriptor afd = am.openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The removal is posted so it runs after onPrepareDialog has returned,
							// not while the dialog is still being prepared.
							if (handler != null) {
								handler.post(new AssetFailureRunnable(this,
									item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					// A progress dialog shown without a pending item, for example after
					// recreation, is dismissed with a toast instead of starting a fetch.
					handler.post(new MissingItemRunnable(this));
				}
			}
		}
	}

	/**
	 * The check marks come from the modes stored in preferences, so they match the indicators even
	 * when no playlist exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Place a checkmark next to the current state of shuffle mode.
		MenuItem menuItem = menu.findItem(com.mivorio.dev702818.app766183.R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						com.mivorio.dev702818.app766183.R.id.shuffle_mode_off :
						com.mivorio.dev702818.app766183.R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Place a checkmark next to the current state of repeat mode.
		menuItem = menu.findItem(com.mivorio.dev702818.app766183.R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				int id = com.mivorio.dev702818.app766183.R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						id = com.mivorio.dev702818.app766183.R.id.repeat_mode_all;
						break;
					}

					case OFF: {
						id = com.mivorio.dev702818.app766183.R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						id = com.mivorio.dev702818.app766183.R.id.repeat_mode_single;
						break;
					}
				}

				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code gives only the sound type; the row comes from pendingItemIndex saved before
	 * the request. The pending state is cleared afterwards for every code, including codes passed
	 * on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_SOUND_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_SET_SOUND_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_SET_SOUND_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED put the manager's current
	 * list in place of the local one, keeping the stored modes, then resync the service and
	 * redraw. NOT_LOADED starts an expansion. ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced: true when the service has no list or
				// holds the same playlist as the old local one, and only then is the service given
				// the new list.
				boolean playing =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist replacement = Audio280694_PlaylistManager.getCurrentPlaylist();
				if (replacement != null) {
					playlist = replacement;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded list is saved again here; for an expansion, saving is handled
					// by SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Wasn't found. Expand and save.
				expandPlaylist();
			} else if ("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing =
						audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist replacement = Audio280694_PlaylistManager.getCurrentPlaylist();
				if (replacement != null) {
					playlist = replacement;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshButton();
			} else if ("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException if STATUS names no PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshButton();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a replacement list to the service and tries to keep its place. Both callers set
	 * playlist to newList first, so matches compares the service's list with the new one. When
	 * they differ but are the same playlist, the old current index is kept if it still points at
	 * the service's current item; otherwise that item is looked up in the new list by item, then
	 * by uri. The player state is copied over, and the service is given newList in every case
	 * where both exist.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isDebugEnabled();
				if (!serviceList.matches(playlist)) {
					// A different playlist in the service is left untouched: the early return
					// skips both the state copy and setPlaylist.
					if (!serviceList.isSamePlaylist(newList)) {
						// Not one of our playlists. Do nothing.
						return;
					}

					// List has changed. Try to keep the same index if the track
					// matches. If not, try to use the current item.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newList.indexOf(curItem);
							if (index == -1) {
								index = newList.indexOfUri(curItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one past the new list's end is ignored, leaving the new
					// list's own current index.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Receives the result of a live-stream status fetch. The activity is held weakly so a pending
	 * fetch does not keep a finished activity alive, and a null or empty result records the uri as
	 * the last bad one before the dialog is shown.
	 */
	static class ShoutcastTrackInfoListener implements ShoutcastFetchTask.Listener {
		private WeakReference<Audio280694> activityReference;
		private AudioItem item;

		public ShoutcastTrackInfoListener(Audio280694 activity, AudioItem item) {
			activityReference = new WeakReference<Audio280694>(activity);
			this.item = item;
		}

		@Override
		public void onStatus(StreamStatus status) {
			Audio280694 activity = activityReference.get();
			if (activity == null) {
				return;
			}

			if (status == null || status == StreamStatus.empty()) {
				// Remember the failed address so it isn't requested again.
				activity.lastBadHtml = item.uri;
			}

			activity.showTrackInfo(item, status);
		}

		@Override
		public void onError(String requestUrl, int statusCode) {
		}
	}

	/**
	 * Posted when the progress dialog has no item to fetch: it dismisses the dialog and shows an
	 * error toast, unless the activity is already gone.
	 */
	static class MissingItemRunnable implements Runnable {
		private WeakReference<Audio280694> activityReference;

		public MissingItemRunnable(Audio280694 activity) {
			activityReference = new WeakReference<Audio280694>(activity);
		}

		public void run() {
			Audio280694 activity = activityReference.get();
			if (activity == null) {
				return;
			}

			/* Return to normal display, hiding track info progress dialog
			 * and showing toast saying that the info couldn't be obtained. */
			activity.removeDialog(TRACK_INFO_GET_PROGRESS);
			Toast.makeText(activity,
				com.mivorio.dev702818.app766183.R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Posted when an asset could not be opened; it does the same dismissal and toast as
	 * MissingItemRunnable, through a weak reference.
	 */
	static class AssetFailureRunnable implements Runnable {
		private WeakReference<Audio280694> activityReference;
		private AudioItem item;

		public AssetFailureRunnable(Audio280694 activity, AudioItem item) {
			activityReference = new WeakReference<Audio280694>(activity);
			this.item = item;
		}

		@Override
		public void run() {
			WeakReference<Audio280694> reference = activityReference;
			Audio280694 activity = reference.get();
			if (activity == null) {
				return;
			}

			/* Return to normal display, hiding track info progress dialog
			 * and showing toast saying that the info couldn't be obtained. */
			activity.removeDialog(TRACK_INFO_GET_PROGRESS);
			Toast.makeText(activity,
				com.mivorio.dev702818.app766183.R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * For an expandable list it follows the manager's stored status: EXPANDED runs the expansion
	 * again, and SAVED reloads the saved file with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio280694_PlaylistManager
					.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read live and saved only while the info dialog is showing;
	 * otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev702818.app766183.R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString(
				"TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless already bound or binding, binds the cache
	 * service on every start, and registers the three receivers once each until onStop. The final
	 * updateSeekBar may run before the service connects, in which case it disables the bar until
	 * onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev702818.app766183.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, matching the unconditional
		// unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev702818.app766183.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev702818.app766183.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev702818.app766183.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev702818.app766183.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev702818.app766183.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache sync, unbinds both services, and unregisters the receivers. The cached title and seek
	 * bar references are dropped so the next lookups find the current views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			/* If we are not in the middle of saving or expanding,
			 * save the current playlist.
			 */
			if (!Audio280694_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// serviceStarting is reset only together with a bound service, so a bind still in
			// progress stays marked as starting.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * A real toolbar color (not -1) also paints the music controls bar, and the text color becomes
	 * the controls' active color through applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(com.mivorio.dev702818.app766183.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev702818.app766183.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev702818.app766183.R.layout.audio_main);
	}

	/**
	 * Brings cache entries in line with the playlist on a background thread. A downloaded entry
	 * loses its flag when its file is missing or caching is off, queued downloads are started when
	 * isAutoQueue is set, stale PLAYING or STREAMING entries become STOPPED, and the current track
	 * is marked STREAMING, PLAYING or PAUSED. A true result makes onPostExecute rebind the rows.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean> {
		Audio280694 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist == null || activity.cacheService == null) {
				return changed;
			}

			boolean autoCache = CachePrefs.isCacheEnabled();
			boolean wifiOnly = CachePrefs.isAutoQueue();
			if (activity.audioService != null) {
				boolean playing = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());
				// When another list is playing, each item is compared with a placeholder, so the
				// current-track marking below is skipped.
				AudioItem currentItem = playing
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String path = item.uri;
						boolean isPlayingItem = item.isSameItem(currentItem);
						if (activity.cacheService.contains(path)) {
							CacheItem cacheItem = activity.cacheService
									.getItem(path);
							if (cacheItem.downloaded) {
								// fileExists is false whenever caching is off, so with caching
								// disabled every downloaded flag is cleared even if the file is
								// still on disk.
								boolean fileExists = autoCache
										&& activity.filePathExists(path);
								if (!fileExists) {
									activity.cacheService.setFlag(path,
											false);
									changed = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;
							if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()
										&& !item.trackType.isLive()) {
									activity.cacheService
									.download(item.uri,
											false, false
											);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playing || !isPlayingItem)) {
								activity.cacheService
								.setStatus(path,
										CacheItem.CacheState.STOPPED
										);
								changed = true;
							}
						}

						if (playing && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(path,
											CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.cacheService.setStatus(path,
											CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(
										path, CacheItem.CacheState.PAUSED
										);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a connected player only the downloaded flags are checked; playback
				// states are left as they are.
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String currentItemPath = item.uri;
					if (activity.cacheService.contains(currentItemPath)) {
						CacheItem cacheItem = activity.cacheService
								.getItem(currentItemPath);
						if (cacheItem.downloaded) {
							boolean fileExists = autoCache
									&& activity.filePathExists(currentItemPath);
							if (!fileExists) {
								activity.cacheService.setFlag(
										currentItemPath, false);
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (isCancelled()) {
				return;
			}

			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Resolves the uri to its cache file through the cache service; false for a null or empty path
	 * and when the service is missing.
	 */
	private boolean filePathExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Before API 23 (M) writing system settings is granted at install, so no runtime check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * Looks up the seek bar on every call and enables it only when the service is playing this
	 * list. For a prepared track it sets the max to the duration, the position and both time
	 * labels, restores the title when the title view was dropped, and starts the progress updater
	 * if playing. User drags seek the service only while it is playing this list, but always
	 * update the time label.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.mivorio.dev702818.app766183.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// titleView is null after onStop or playTrackAt, and that is what triggers the
					// title refresh here.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {}
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True when the uri is non-null and differs from the last failed one. A null uri returns
	 * false, so a live item without a uri goes straight to the empty info dialog.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this activity's own list,
	 * play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev702818.app766183.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev702818.app766183.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds "audio_event": "Audio" is lowercased and joined to "event" with an underscore.
	 */
	private static String getAnalyticsEventName() {
		String trackingName = "Audio";
		String name = trackingName.toLowerCase() + '_' + "event";
		return name;
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev702818.app766183.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The list is handed to the manager through its static setter before the SAVE intent starts,
	 * and the manager saves it under the given file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.SAVE", null, this, Audio280694_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280694_playlist.json");
		Audio280694_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(com.mivorio.dev702818.app766183.R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(com.mivorio.dev702818.app766183.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(com.mivorio.dev702818.app766183.R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}

		return result;
	}

	/**
	 * statusText is recorded even when the view can't be found, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.mivorio.dev702818.app766183.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is its action and its item id is the row index, which
	 * onContextItemSelected decodes. Track info is offered only when the row has an item, and the
	 * ringtone entry only on devices with a phone.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, com.mivorio.dev702818.app766183.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev702818.app766183.R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, com.mivorio.dev702818.app766183.R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, 0, com.mivorio.dev702818.app766183.R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, 0, com.mivorio.dev702818.app766183.R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, 0, com.mivorio.dev702818.app766183.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the local current index, then takes the item from the adapter at the same position, so
	 * nothing is played when there is no adapter or no item there. The service gets this list and
	 * a play intent with the position; titleView is dropped so updateSeekBar rewrites the title.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {
			AudioService as = audioService;
			if (as != null) {
				as.setPlaylist(playlist);
				as.retryCount = 0;
				as.setAutoResume(false);
				Intent intent = new Intent(as.getActionPlay(),
						null,
						this,
						as.getClass());
				intent.putExtra("com.mivorio.dev702818.app766183.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					// If the service isn't bound yet, the play intent is reused to bind it, and
					// onServiceConnected then refreshes the seek bar.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev702818.app766183.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
	 * the track is not live, and a ringtone target has a phone, with a toast for the first check
	 * that fails. Only then is SetRingtoneService started with the item, the playlist folder and
	 * the sound type.
	 */
	private void setItemAsSound(int pendingItemIndex, int ringtoneType)
	{
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(pendingItemIndex)) {
					audioItem = playlist.getItem(pendingItemIndex);
				}

				if (audioItem == null) {
					Toast.makeText(this,
							com.mivorio.dev702818.app766183.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				} else if (audioItem.trackType.isLive()) {
					String message = getString(com.mivorio.dev702818.app766183.R.string.unable_to_set_live_stream,
						getSoundTypeLabel(ringtoneType)
						);
					Toast.makeText(this,
						message,
						Toast.LENGTH_LONG)
						.show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							com.mivorio.dev702818.app766183.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
				} else {
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this,
						com.mivorio.dev702818.app766183.R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
		} else {
			// No external storage mounted.
			String message = getString(com.mivorio.dev702818.app766183.R.string.unable_to_set_no_external_storage,
				getSoundTypeLabel(ringtoneType)
				);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Here -1 means take the active color from the toolbar theme's text color; any other value is
	 * used as given. The inactive color is derived from the theme and the active color. Transport
	 * buttons and time labels get the active color, while shuffle and repeat start out inactive
	 * until their update methods retint them.
	 */
	private void applyThemeColor(int accentColor) {
		if (accentColor == -1) {
			int id = ThemeUtils.resolveResourceId(this,
					com.mivorio.dev702818.app766183.R.attr.toolbar_theme);
			if (id != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, id));
			}
		} else {
			this.activeColor = accentColor;
		}

		inactiveColor = this.activeColor;
		int id = ThemeUtils.resolveResourceId(this,
				com.mivorio.dev702818.app766183.R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, id), this.activeColor);
		}

		ImageView iconButton = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.play);
		if (iconButton != null) {
			iconButton.setColorFilter(
					this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		iconButton = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.pause);
		if (iconButton != null) {
			iconButton.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(com.mivorio.dev702818.app766183.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(com.mivorio.dev702818.app766183.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		iconButton = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.prev);
		if (iconButton != null) {
			iconButton.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		iconButton = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.next);
		if (iconButton != null) {
			iconButton.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		iconButton = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.indicator_shuffle);
		if (iconButton != null) {
			iconButton.setColorFilter(this.inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		iconButton = (ImageView)findViewById(com.mivorio.dev702818.app766183.R.id.indicator_repeat);
		if (iconButton != null) {
			iconButton.setColorFilter(this.inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(com.mivorio.dev702818.app766183.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
	 * counts as not having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's action view for a progress layout. Before the menu exists it only
	 * sets startProgressWhenReady, which onCreateOptionsMenu acts on.
	 */
	private void showRefreshButton() {
		MenuItem refresh = refreshMenuItem;
		if (refresh != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refresh, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any pending spinner request, also when the menu
	 * does not exist yet.
	 */
	void hideRefreshButton() {
		MenuItem refresh = refreshMenuItem;
		if (refresh != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refresh, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved list file no older than maxAge; the answer comes back as
	 * a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.LOAD", null, this, Audio280694_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280694_playlist.json");
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Reads REPEAT_MODE from preferences, defaulting to OFF. valueOf throws for a stored name that
	 * is not a RepeatMode constant. The fallbacks to the playlist, the service, then OFF are
	 * reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String defaultRepeatModeName = Playlist.RepeatMode.OFF.name();
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			String repeatModeName = settings.getString("REPEAT_MODE", defaultRepeatModeName);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default, including
	 * the throw for an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Get shuffle mode from preferences.
		String defaultShuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			String shuffleModeName = settings.getString("PLAYLIST_MODE", defaultShuffleModeName);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				AudioService audioService = this.audioService;
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is, plus the player state and
	 * current track in this activity's private preferences; refreshList scrolls back to the stored
	 * row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Remember list position and playback state.
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Registers a new list with the manager, with the same id and the current modes, then sends
	 * EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING set. The spinner stays
	 * until the EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		/* Expand the current playlist. */
		Intent intent = new Intent("com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280694_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio280694/playlist_766183_702818_280694";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newList = builder.build();
		Audio280694_PlaylistManager.setCurrentPlaylist(newList);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev702818.app766183.R.array.Audio280694_track_files);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev702818.app766183.R.array.Audio280694_track_titles);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev702818.app766183.R.array.Audio280694_track_descriptions);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev702818.app766183.R.array.Audio280694_track_types);
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280694_playlist.json");
		intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
	 * saved row. On a fresh start with a service present it plays track 0 when the service is
	 * stopped or paused on another list, and clears initialLoad so this happens once.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter = new AudioListAdapter(this, this, this,
						playlist,
						com.mivorio.dev702818.app766183.R.layout.audio_list_row_audio280694);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (initialLoad && playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * True only when both the service and the local list exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/**
	 * Listens to a file-info fetch for one item, holding both the activity and the item weakly.
	 * fileInfoShown makes each result, cancel or failure act at most once per attempt, and the
	 * failure path uses it to allow exactly one retry.
	 */
	private static class AssetTrackInfoListener
	implements TrackInfoCallback {

		private WeakReference<Audio280694> activityReference;
		private WeakReference<AudioItem> itemReference;
		private boolean fileInfoShown;

		public AssetTrackInfoListener(Audio280694 activity, AudioItem item) {
			activityReference = new WeakReference<Audio280694>(activity);
			itemReference = new WeakReference<AudioItem>(item);
		}

		/**
		 * A null result is a failure, which retries once by file; the retry's answer comes after
		 * fileInfoShown is set, so it is shown here, with the item's own fields if it failed too.
		 */
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			if (trackInfo == null && !fileInfoShown) {
				handleFileInfoFailed();
			} else {
				fileInfoShown = false;
				handleFileInfoCompleted(trackInfo != null ? trackInfo : new TrackInfo());
			}
		}

		/**
		 * A cancel before anything was shown opens the dialog for an empty item with an empty
		 * status.
		 */
		public void handleFileInfoCancelled() {
			if (!fileInfoShown) {
				// Display the dialog with no info.
				Audio280694 activity = activityReference.get();
				if (activity == null) {
					return;
				}

				activity.showTrackInfo(AudioItem.empty(), StreamStatus.empty());
				fileInfoShown = true;
			}
		}

		/**
		 * Fills the dialog, taking each value from the file's tags and falling back to the item's
		 * own fields. An empty title also falls back, while artist, album, year and description
		 * fall back only when null; for example, a tag title "" and an item title "Intro" show
		 * "Intro".
		 */
		public void handleFileInfoCompleted(Object fileInfo) {
			if (!fileInfoShown) {
				// Display the dialog, showing obtained information, if any.
				Audio280694 activity = activityReference.get();
				if (activity == null) {
					return;
				}
				AudioItem audioItem = itemReference.get();
				if (audioItem != null) {
					activity.removeDialog(TRACK_INFO_GET_PROGRESS);
					TrackInfo trackInfo =
							(TrackInfo) fileInfo;
					String title = trackInfo.title;
					if (title == null || title.length() == 0) {
						title = audioItem.title;
						if (title == null) {
							title = activity.getString(com.mivorio.dev702818.app766183.R.string.track_has_no_title);
						}
					}

					String artist = trackInfo.artist;
					if (artist == null) {
						artist = audioItem.artist;
						if (artist == null) {
							artist = "";
						}
					}
					String album = trackInfo.album;
					if (album == null) {
						album = audioItem.album;
						if (album == null) {
							album = "";
						}
					}
					String year = trackInfo.year;
					if (year == null) {
						year = audioItem.year;
						if (year == null) {
							year = "";
						}
					}
					String description = trackInfo.comment;
					if (description == null) {
						description = audioItem.description;
						if (description == null) {
							description = "";
						}
					}

					activity.trackInfoTitle = title;
					activity.trackInfoArtist = artist;
					activity.trackInfoAlbum = album;
					activity.trackInfoYear = year;
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(TRACK_INFO_DIALOG);
					fileInfoShown = true;
				}
			}
		}

		/**
		 * The retry runs FileInfoTask on the item's uri. fileInfoShown is set here, so its null
		 * result reaches handleFileInfoCompleted through the else branch of onTrackInfo rather
		 * than retrying again.
		 */
		public void handleFileInfoFailed() {
			if (!fileInfoShown) {
				// Retry by loading the file itself.
				Audio280694 activity = activityReference.get();
				AudioItem audioItem = itemReference.get();
				if (activity == null || audioItem == null) {
					return;
				}

				activity.trackInfoTask = new FileInfoTask(this);
				activity.trackInfoTask.execute(audioItem.uri);
				fileInfoShown = true;
			}
		}

		/**
		 * An error progress id triggers the single retry, the known progress ids are ignored, and
		 * any other id is treated as a failure with a toast and the progress dialog removed.
		 */
		public void handleProgressUpdate(int progressId) {
			Audio280694 activity = activityReference.get();
			if (activity == null) {
				return;
			}
			if (fileInfoShown) {
				return;
			}

			switch (progressId) {
				case TrackInfoTask.ERROR_PROGRESS_ID: {
					handleFileInfoFailed();
					break;
				}
				case TrackInfoTask.LOAD_COMPLETE_PROGRESS_ID:
				case TrackInfoTask.LOAD_PROGRESS_ID:
				case TrackInfoTask.NOTHING_PROGRESS_ID: {
					break;
				}
				default: {
					Toast.makeText(activity,
							com.mivorio.dev702818.app766183.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					activity.removeDialog(TRACK_INFO_GET_PROGRESS);
					break;
				}
			}
		}

		/**
		 * The progress dialog is shown only while the task still exists and has not been
		 * cancelled, so a late start call after a cancel does not bring it back.
		 */
		public void handleFileInfoStarting(Object fileInfo,
				Object extraInfo) {
			if (fileInfoShown) {
				return;
			}
			Audio280694 activity = activityReference.get();
			if (activity == null) {
				return;
			}

			// Show the progress dialog, if the task is still running.
			if (activity.trackInfoTask != null && !activity.trackInfoTask.isCancelled()) {
				activity.showDialog(TRACK_INFO_GET_PROGRESS);
			}
		}
	}

	/**
	 * The same click listener receives both OK and Cancel and tells them apart by the which
	 * argument; back or touching outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
}
