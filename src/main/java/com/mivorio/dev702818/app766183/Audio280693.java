/*
 * Shows a playable track list and drives a background AudioService from it, keeping the list, seek
 * bar, time labels, title and play/pause buttons in step with that service. The playlist comes
 * either straight from resource arrays or, when Playlist.needsExpansion says so, from the
 * Audio280693_PlaylistManager service, which answers LOAD, EXPAND and SAVE intents with broadcasts
 * handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers the broadcast receivers; onStop undoes each of these, and nulls cached views so they
 * are looked up again. Shuffle and repeat choices are kept in a private preferences file and
 * copied onto both the activity's and the service's playlist. Row context menus set a track as
 * ringtone, notification or alarm after the needed permissions, share it, manage its cache entry,
 * or open a track-info dialog that is filled by background tasks.
 */
package com.mivorio.dev702818.app766183;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.PorterDuff;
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

/**
 * The activity is its own click listener for the playback buttons and, through the adapter built
 * in setupAdapter, receives row taps in onTrackSelected and builds row context menus in
 * onCreateTrackMenu.
 */
public class Audio280693 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts onto this screen; every broadcast is dropped unless
	 * the service currently holds this activity's playlist, so another screen's playback never
	 * shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// The check comes before the action is read, so position, title and error broadcasts
			// are all ignored too while another playlist is loaded in the service.
			if ( !Audio280693.this.isPlayingThisPlaylist() ) return;
			if ( "com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateString = intent.getStringExtra( "com.mivorio.dev702818.app766183.extra.STATE" );
				@SuppressWarnings( "unused" )
				int type = intent.getIntExtra( "com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0 );
				// A STATE extra that is missing or spells no PlaybackState constant is ignored.
				AudioService.PlaybackState state = AudioService.PlaybackState.parse( stateString );
				if ( state == null ) return;
				switch ( state ) {
				case Paused:
					Audio280693.this.updatePlayPauseButtons( false );
					// Paused makes the current time blink; the other states stop the blink and
					// force the view VISIBLE, because the blink may have left it INVISIBLE half
					// way.
					if ( blinkHelper != null ) blinkHelper.start();
					break;
				case Playing:
					Audio280693.this.updateSeekBar();
					Audio280693.this.updatePlayPauseButtons( true );
					if ( blinkHelper != null && currentTimeView != null ) {
						blinkHelper.stop();
						currentTimeView.setVisibility( View.VISIBLE );
					}
					break;
				// Preparing means a new track is starting, so the title is taken from the service
				// and the seek bar and elapsed time are reset to zero.
				case Preparing:
					if ( audioService != null ) setTrackTitle( audioService.getNowPlayingText() );
					Audio280693.this.updatePlayPauseButtons( true );
					if ( blinkHelper != null && currentTimeView != null ) {
						blinkHelper.stop();
						currentTimeView.setVisibility( View.VISIBLE );
					}
					if ( seekBar != null ) seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if ( seekBar == null ) seekBar = (SeekBar)Audio280693.this.findViewById( R.id.seekbar );
					if ( seekBar != null ) seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					Audio280693.this.updatePlayPauseButtons( false );
					if ( blinkHelper != null && currentTimeView != null ) {
						blinkHelper.stop();
						currentTimeView.setVisibility( View.VISIBLE );
					}
					// statusText holds the last text given to setTrackTitle; a stop blanks the
					// title unless it already reads the no-track string.
					if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) setTrackTitle( "" );
					break;
				}
				// After any state change every row is rebound, so rows that show the playing track
				// pick up the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			} else if ( "com.mivorio.dev702818.app766183.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// The service sends the position in the same unit the seek bar's max uses,
					// since updateSeekBar sets that max from getDuration; a missing extra reads as
					// 0.
					int position = intent.getIntExtra( "com.mivorio.dev702818.app766183.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			} else if ( "com.mivorio.dev702818.app766183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlaying = intent.getStringExtra( "com.mivorio.dev702818.app766183.extra.NOW_PLAYING_TEXT" );
				// A missing or empty text shows the no-track string; otherwise, while the service
				// is Stopped and the title is not the no-track string, the title is blanked,
				// matching the Stopped case above.
				if ( nowPlaying == null || nowPlaying.length() == 0 ) {
					nowPlaying = getString( R.string.no_track );
				} else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
					nowPlaying = "";
				}
				setTrackTitle( nowPlaying );
			} else if ( "com.mivorio.dev702818.app766183.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if ( "com.mivorio.dev702818.app766183.broadcast.ERROR".equals( action ) ) {
				String errorMessage = intent.getStringExtra( "com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE" );
				// An ERROR broadcast only replaces the title, and only when it carries a message.
				if ( errorMessage != null ) setTrackTitle( errorMessage );
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions; both branches have empty
	 * bodies, so results leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.mivorio.dev702818.app766183.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED falls back to expansion, and an expansion ERROR stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			boolean hasPlaybackStarted = false;
			if ( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Decided against the old playlist field, before it is replaced below: true
					// when the service has no playlist or already holds this one, so the new copy
					// may be handed to it.
					if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) ) hasPlaybackStarted = true;
				}
				// The stored shuffle and repeat choices are read first and written onto the loaded
				// playlist, so the user's choice wins over the modes saved in the file.
				Playlist.RepeatMode repeatMode = Audio280693.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio280693.this.getShuffleMode();
				Playlist currentPlaylist = Audio280693_PlaylistManager.getCurrentPlaylist();
				if ( currentPlaylist != null ) {
					Audio280693.this.playlist = currentPlaylist;
					Audio280693.this.playlist.repeatMode = repeatMode;
					Audio280693.this.playlist.shuffleMode = shuffleMode;
					Audio280693.this.updateServicePlaylist( Audio280693.this.playlist );
					Audio280693.this.setupAdapter();
					Audio280693.this.updateShuffleIcon( Audio280693.this.getShuffleMode() );
					Audio280693.this.updateRepeatIcon( Audio280693.this.getRepeatMode() );
					// A loaded playlist is saved back at once, keeping the file in step with the
					// modes just applied; EXPANDED skips this because expandPlaylist asks the
					// manager to save after expanding.
					Audio280693.this.savePlaylist();
					// hasPlaybackStarted is only set inside the audioService check above, so the
					// service is non-null here.
					if ( hasPlaybackStarted ) {
						audioService.setPlaylist( Audio280693.this.playlist );
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// setupAdapter and the service hand-over do not restart the blink, so a paused
					// track on this playlist starts blinking again here.
					if ( audioService != null && isPlayingThisPlaylist() ) {
						AudioService.PlaybackState audioState = audioService.getState();
						if ( audioState == AudioService.PlaybackState.Paused ) {
							if ( blinkHelper != null ) blinkHelper.start();
						}
					}
				}
			} else if ( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved playlist exists, so the list is rebuilt from the resource arrays
				// by the manager.
				Audio280693.this.expandPlaylist();
			} else if ( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				if ( audioService != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist ) ) hasPlaybackStarted = true;
				}
				Playlist.RepeatMode repeatMode = Audio280693.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio280693.this.getShuffleMode();
				Playlist currentPlaylist = Audio280693_PlaylistManager.getCurrentPlaylist();
				if ( currentPlaylist != null ) {
					Audio280693.this.playlist = currentPlaylist;
					Audio280693.this.playlist.repeatMode = repeatMode;
					Audio280693.this.playlist.shuffleMode = shuffleMode;
					Audio280693.this.updateServicePlaylist( Audio280693.this.playlist );
					Audio280693.this.setupAdapter();
					Audio280693.this.updateShuffleIcon( Audio280693.this.getShuffleMode() );
					Audio280693.this.updateRepeatIcon( Audio280693.this.getRepeatMode() );
					if ( hasPlaybackStarted ) {
						audioService.setPlaylist( Audio280693.this.playlist );
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden after any EXPANDED reply, even when the manager has no
				// current playlist.
				Audio280693.this.hideRefreshAction();
			} else if ( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			} else if ( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String statusString = intent.getStringExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS" );
				if ( statusString != null ) {
					// valueOf throws for a status name that is no PlaylistStatus constant; only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status ) {
					case ERROR_EXPANDING:
						Audio280693.this.hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * On a background thread, brings the cache service's entry for each playlist item in line with
	 * the preferences and the current playback; it returns whether any entry changed so
	 * onPostExecute can redraw the list. The activity field must be set before execute, as
	 * cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio280693 activity;
		@Override
		protected final Boolean doInBackground( Void ...dummy ) {
			boolean hasChanged = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, so false
			// is returned.
			if ( activity.playlist == null || activity.cacheService == null ) return hasChanged;
			boolean saveOffline = CachePrefs.isCacheEnabled();
			boolean keepQueued = CachePrefs.isAutoQueue();
			AudioItem currentItem;
			boolean isPlayingThisPlaylist;
			if ( activity.audioService != null ) {
				// When another playlist is playing, currentItem is AudioItem.empty(), so no item
				// of this list counts as the current one.
				isPlayingThisPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
				currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for ( int i = 0; i < count; ++i ) {
					// onStop cancels the task; the loop checks this before each item and stops
					// early.
					if ( isCancelled() ) break;
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null ) continue;
					String uri = item.uri;
					boolean isCurrentItem = item.isSameItem( currentItem );
					if ( activity.cacheService.contains( uri ) ) {
						CacheItem cacheItem = activity.cacheService.getItem( uri );
						if ( cacheItem.downloaded ) {
							// A downloaded entry is kept flagged only when offline caching is on
							// and its file exists on disk; otherwise its flag is cleared.
							boolean isWanted = saveOffline && activity.cacheService != null && uri != null && uri.length() > 0 && new File( activity.cacheService.getFilePath( uri ) ).exists();
							if ( !isWanted ) {
								activity.cacheService.setFlag( uri, false );
								hasChanged = true;
							}
						}
						CacheItem.CacheState state = cacheItem.state;
						// With auto-queue on, a QUEUED item is submitted for download again, but
						// only if it is cacheable and not a live stream.
						if ( keepQueued && state == CacheItem.CacheState.QUEUED ) {
							if ( item.isCacheable() && !item.trackType.isLive() ) {
								activity.cacheService.download( item.uri, false, false );
							}
						} else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
							boolean isWanted = isPlayingThisPlaylist && isCurrentItem;
							if ( !isWanted ) {
								activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
								hasChanged = true;
							}
						}
					}
					// The current track's entry gets STREAMING or PLAYING while the service plays
					// and PAUSED while it is paused; in any other state it is left alone. For
					// example, if the current item is streaming, its entry becomes STREAMING and
					// hasChanged turns true.
					if ( isPlayingThisPlaylist && isCurrentItem ) {
						if ( activity.audioService.isPlaying() ) {
							if ( activity.audioService.isStreaming() ) {
								activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
								hasChanged = true;
							} else {
								activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
								hasChanged = true;
							}
						} else if ( activity.audioService.isPaused() ) {
							activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
							hasChanged = true;
						}
					}
				}
			} else {
				int count = activity.playlist.size();
				for ( int i = 0; i < count; ++i ) {
					if ( isCancelled() ) break;
					AudioItem item = activity.playlist.getItem( i );
					if ( item == null ) continue;
					String uri = item.uri;
					if ( !activity.cacheService.contains( uri ) ) continue;
					CacheItem cacheItem = activity.cacheService.getItem( uri );
					if ( !cacheItem.downloaded ) continue;
					boolean isWanted = saveOffline && activity.cacheService != null && uri != null && uri.length() > 0 && new File( activity.cacheService.getFilePath( uri ) ).exists();
					if ( !isWanted ) {
						activity.cacheService.setFlag( uri, false );
						hasChanged = true;
					}
				}
			}
			return hasChanged;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute( Boolean hasChanged ) {
			// A cancelled task or one that changed nothing leaves the list as it is.
			if ( isCancelled() ) return;
			if ( !hasChanged ) return;
			if ( activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * -1 means the app name resource is not resolved yet; onCreate resolves it once through
	 * AppTitleResolver, and sharing falls back to that name.
	 */
	int appNameRes = -1;

	/**
	 * True when the playlist must come through the playlist manager; then the playlist is saved in
	 * onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist shown and handed to the service; onServiceConnected may replace it with the
	 * service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean isFirstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set when the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfig;
	/**
	 * True only after a fresh create; the first of setupAdapter or onServiceConnected to see both
	 * playlist and service may start track 0, then clears it.
	 */
	private boolean initialLoad;

	private int toolbarColor;

	/**
	 * Last title passed to setTrackTitle; saved in the instance state and compared with the
	 * no-track string by the receiver.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The refresh menu entry while needRefreshAction keeps it in the menu; null before the menu
	 * exists or when it was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
	 * spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Context-menu group ids; onCreateTrackMenu puts the track index in the item id, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_STREAM = 12;
	private static final int MENU_DELETE_DOWNLOAD = 13;
	private static final int MENU_RESUME_SLOW = 14;
	private static final int MENU_RESUME_FAST = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE_MP3 = 19;

	/**
	 * Request code for the system write-settings screen, kept apart from the sound codes 1 to 3
	 * used for the storage permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Sound code (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission is
	 * asked; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True while the track-info dialog is open; both of its close paths set it false again.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved with the instance state and reapplied when the
	 * description is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value after recreation means a fetch was under
	 * way.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read from PodcastPreferences on each start.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	/**
	 * Compared against a stream's uri in isNewHtml; a match skips the network fetch and shows the
	 * info without stream status.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheIndex pendingLoader;

	private CacheSyncTask cacheSyncTask;

	private Toast toast = null;

	private int iconColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBinding marks a bind request still waiting for its connection; together with
	 * serviceBound it stops onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate the context-menu entries and the share action; here all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private static final String ANALYTICS_EVENT_TYPE = "event";
	@SuppressLint( "DefaultLocale" )
	private static final String getEventName() {
		String activityType = "Audio";
		return activityType.toLowerCase() + "_" + ANALYTICS_EVENT_TYPE;
	}

	private boolean blinkOn = false;
	/**
	 * Each run flips the current time's visibility; blinkOn starts false, so the first run hides
	 * it and the second shows it.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper( new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView == null ) return;
			if ( blinkOn ) {
				currentTimeView.setVisibility( View.VISIBLE );
			} else {
				currentTimeView.setVisibility( View.INVISIBLE );
			}
			blinkOn = !blinkOn;
		}
	} );

	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread;
	 * track-info results use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Keys in the SHARED_PREFS_NAME file, which holds the shuffle and repeat choices; the list
	 * position keys below go to the activity's own preferences instead.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev702818.app766183.AudioActivity";

	/**
	 * Keys for the instance-state Bundle, read back in onCreate.
	 */
	private static final String LAST_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Keys in getPreferences: savePosition writes them and setupAdapter reads LIST_INDEX to
	 * restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one.
	 */
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	private static final int DIALOG_TRACK_INFO = 2;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		String[] classNames = getResources().getStringArray( R.array.activity_000_classes );
		return classNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * Applies one shuffle choice to the activity's playlist, the service's playlist, the indicator
	 * icon and the stored preference, then shows the optional toast; shuffling happens again each
	 * time shuffle is switched on.
	 */
	private void setRandomizeMode( boolean doRandomize, String toast ) {
		if ( playlist != null ) {
			Playlist.ShuffleMode shuffleMode = doRandomize ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			Playlist.ShuffleMode shuffleMode = doRandomize ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service copy is shuffled on its own only when there is no activity playlist
				// or hasSameTracks reports a difference, so a playlist already shuffled above is
				// not shuffled twice.
				if ( playlist == null || !servicePlaylist.hasSameTracks( playlist ) ) {
					servicePlaylist.shuffle();
				}
			}
		}
		if ( doRandomize ) {
			updateShuffleIcon( Playlist.ShuffleMode.SHUFFLE );
		} else {
			updateShuffleIcon( Playlist.ShuffleMode.SEQUENTIAL );
		}
		SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, Activity.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( PLAYLIST_MODE, ( doRandomize ? Playlist.ShuffleMode.SHUFFLE.name() : Playlist.ShuffleMode.SEQUENTIAL.name() ) );
				// commit writes at once, so the next getShuffleMode call reads the new choice.
				editor.commit();
			}
		}
		// A null or empty toast keeps the change silent, as the options menu does.
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	/**
	 * Pushes the repeat mode to the service and the activity playlist, redraws the icon and stores
	 * it under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toast ) {
		if ( audioService != null ) audioService.setRepeatMode( repeatMode );
		if ( playlist != null ) playlist.repeatMode = repeatMode;
		updateRepeatIcon( repeatMode );
		SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, Activity.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( REPEAT_MODE, repeatMode.name() );
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	private boolean canWriteSettings() {
		// Write-settings permission only exists from Android M on; earlier versions always report
		// true.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
			boolean canWrite = Settings.System.canWrite( this );
			return canWrite;
		} else {
			return true;
		}
	}

	/**
	 * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * service counts as a phone. The ringtone item and ringtone setting both depend on it.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager == null ) return true;
		int phoneType = telephonyManager.getPhoneType();
		if ( phoneType == TelephonyManager.PHONE_TYPE_NONE ) return false;
		return true;
	}

	/**
	 * Builds a playlist shell with this screen's id, source, modes and owner, makes it the
	 * manager's current playlist, then asks the manager to fill it from the resource arrays and
	 * save it to the JSON file. The reply arrives as PLAYLIST_EXPANDED or ERROR, which hide the
	 * spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280693_PlaylistManager.class );
		Playlist.Builder builder = new Playlist.Builder( this );
		builder.playlistId = "Audio280693/playlist_766183_702818_280693";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = Audio280693.this.getShuffleMode();
		builder.repeatMode = Audio280693.this.getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlistBuilder = builder.build( );
		// The manager reads this static current playlist, so it must be set before the service is
		// started.
		Audio280693_PlaylistManager.setCurrentPlaylist( playlistBuilder );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280693_track_files );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280693_track_titles );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280693_track_descriptions );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280693_track_types );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280693_playlist.json" );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshAction();
	}

	@Override
	public final void onTrackSelected( int trackIndex ) {
		// A negative index, meaning no row, is ignored.
		if ( trackIndex >= 0 ) {
			playTrack( trackIndex );
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Selects the track in the activity playlist, hands that playlist to the service and sends a
	 * play action carrying the index. It needs both a bound service and a row the adapter can
	 * return; otherwise nothing plays.
	 */
	private void playTrack( int pendingTrack ) {
		if ( playlist != null ) playlist.setCurrentIndex( pendingTrack );
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;
		if ( adapter != null ) {
			trackItem = adapter.getItem( pendingTrack );
		}
		if ( trackItem != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getActionPlay(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev702818.app766183.extra.TRACK_INDEX", pendingTrack );
			startService( intent );
			// updateSeekBar only refreshes the title from the service while trackTitleView is
			// null, so clearing it makes the next update show the new track's title.
			trackTitleView = null;
			// If no binding exists yet, the play intent is also used to bind; the seek bar is
			// updated once the connection arrives.
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int trackIndex ) {
		// No menu entries are added for a missing playlist or an out-of-range index.
		if ( playlist == null || !playlist.isValidIndex( trackIndex ) ) return;
		AudioItem trackItem = playlist.getItem( trackIndex );
		if ( trackItem != null ) {
			menu.setHeaderTitle( trackItem.title );
			// Every entry uses its action as group id and the track index as item id, which
			// onContextItemSelected reads back.
			menu.add( MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info );
		} else {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		// The ringtone entry is offered only on devices hasCellularPhone accepts.
		if ( ringtoneMenuEnabled && hasCellularPhone() ) {
			menu.add( MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone );
		}
		if ( notificationMenuEnabled ) {
			menu.add( MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound );
		}
		if ( alarmMenuEnabled ) {
			menu.add( MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
		}
		if ( shareMenuEnabled ) {
			menu.add( MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * pendingRequestCode, the sound code, and pendingItemPosition survive the permission round
	 * trip. The request code passed to requestPermissions
	 * is the sound code 1, 2 or 3, which onRequestPermissionsResult maps back to ringtone,
	 * notification or alarm.
	 */
	private void setSoundWithPermission( int soundTypeCode, int itemPosition ) {
		pendingRequestCode = soundTypeCode;
		pendingItemPosition = itemPosition;
		// Without storage permission the request code is the sound code, so the result comes back
		// through onRequestPermissionsResult; with permission the sound is set at once.
		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// When the platform asks for a rationale, the explanation dialog is shown first and
			// the request is only made on OK.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showChoiceDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							// Reads the field, not the parameter, because the listener runs later.
							ActivityCompat.requestPermissions( Audio280693.this, new String[ ] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
							break;
						default:
							pendingRequestCode = -1;
							pendingItemPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				} );
			} else {
				ActivityCompat.requestPermissions( this, new String[ ] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundTypeCode );
			}
		} else {
			// Permission is already held, so the sound is set now and the pending values are
			// cleared.
			switch ( soundTypeCode ) {
			case 1:
				setItemAsSound( itemPosition, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setItemAsSound( itemPosition, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setItemAsSound( itemPosition, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * has no item, the item is a live stream, or a ringtone is asked for on a device without a
	 * phone; otherwise it hands the item, playlist folder and sound type to SetRingtoneService.
	 */
	private void setItemAsSound( int position, int soundType ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				boolean hasTrack = playlist.isValidIndex( position );
				if ( hasTrack ) item = playlist.getItem( position );
				if ( item != null ) {
					if ( item.trackType.isLive() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
					} else {
						boolean isOkToSet = true;
						if ( !hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
							isOkToSet = false;
						}
						if ( isOkToSet ) {
							Intent intent  = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_TYPE", soundType );
							startService( intent );
						}
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int soundType ) {
		String soundName;
		switch ( soundType ) {
		case RingtoneManager.TYPE_RINGTONE:
			soundName = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			soundName = getString( R.string.alarm_sound );
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + soundType );
		}
		return soundName;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType( this );
		// Skipped when a binding exists or one is already pending from playTrack.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.mivorio.dev702818.app766183.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on every start, pairing with the unbind in every onStop.
		bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		// Receivers are registered only when null, and onStop nulls them after unregistering, so
		// each start registers each receiver once.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev702818.app766183.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev702818.app766183.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev702818.app766183.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev702818.app766183.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, filter );
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev702818.app766183.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				registerReceiver( playlistReceiver, filter );
			}
		}
		// Refreshes the seek bar, which is disabled until the service connects.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable ) {
			if ( !Audio280693_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService( cacheConnection );
		cacheBound = false;
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Makes this playlist the manager's current playlist and asks the manager to write it to the
	 * JSON file; the order matters because the manager reads that static value.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.SAVE", null, this, Audio280693_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280693_playlist.json" );
		Audio280693_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	// Hands the given playlist to the service, carrying over the service's current track and state
	private void updateServicePlaylist( Playlist newPlaylist ) {
		if ( audioService == null || newPlaylist == null ) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null ) {
			Playlist.isDebugEnabled();
			// When the service's playlist differs from this one but isSamePlaylist reports it as
			// the new one, the service's current track is located in the new copy before the
			// hand-over. A service playing another playlist is left untouched.
			if ( !servicePlaylist.matches( playlist ) ) {
				if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) return;
				int currentPos = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if it points at the item the service is
				// playing; otherwise the playing item is looked up in the new copy by item, then
				// by uri. For example, a playing item found at index 5 of the new copy makes 5 its
				// current index.
				if ( currentPos == -1 || !AudioItem.isSameItem( servicePlaylist.getItem( currentPos ), audioService.getCurrentItem() ) ) {
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null ) {
						currentPos = newPlaylist.indexOf( currentItem );
						if ( currentPos == -1 ) currentPos = newPlaylist.indexOfUri( currentItem.uri );
					} else {
						currentPos = -1;
					}
				}
				if ( newPlaylist.isValidIndex( currentPos ) ) newPlaylist.setCurrentIndex( currentPos );
			}
			// The new copy takes over the service's playback state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist( newPlaylist );
		audioService.retryCount = 0;
	}

	private static final int UPDATE_DELAY = 1000;

	/**
	 * Moves the seek bar and elapsed time each UPDATE_DELAY milliseconds and schedules itself
	 * again only while the service plays, so it stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if ( audioService == null ) return;
			if ( seekBar == null ) return;
			int position = audioService.getPosition();
			// A position of -1 shows 0:00.
			if ( position != -1 ) {
				seekBar.setProgress( position );
				setCurrentTimeText( TimeFormatter.format( position ) );
			} else {
				seekBar.setProgress( position );
				setCurrentTimeText( "0:00" );
			}
			if ( audioService.isPlaying() ) {
				seekBar.postDelayed( progressUpdater, UPDATE_DELAY );
			}
		}
	};

	/**
	 * Looks up the seek bar again, disables it unless the service holds this playlist, and when
	 * the track is prepared sets the bar's max, both time labels and the polling loop.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService == null || !isPlayingThisPlaylist() ) {
				seekBar.setEnabled( false );
			} else {
				seekBar.setEnabled( true );
				if ( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );
	
					// The title is refreshed from the service only when trackTitleView is null, as
					// playTrack arranges.
					if ( trackTitleView == null ) setTrackTitle( audioService.getNowPlayingText() );
	
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					int duration = audioService.getDuration();
					if ( duration != -1 ) {
						setTotalTimeText( TimeFormatter.format( duration ) );
					} else {
						setTotalTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, UPDATE_DELAY );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				// User drags update the elapsed time; the service only seeks while it still holds
				// this playlist.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
				        if ( fromUser && audioService != null ) {
				        	if ( isPlayingThisPlaylist() ) audioService.seekTo( progress );
				        	setCurrentTimeText( TimeFormatter.format( progress ) );
				        }
				    }
				    public void onStartTrackingTouch( SeekBar seekBar ) { }
				    public void onStopTrackingTouch( SeekBar seekBar ){ }
				} );
				// Play and pause visibility is recomputed from the service each time.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}

	/**
	 * Views are found lazily and cached, since onStop and the receivers may call these before or
	 * after the layout exists.
	 */
	private void setCurrentTimeText( String position ) {
		if ( currentTimeView == null ) currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null ) currentTimeView.setText( position );
	}

	private void setTotalTimeText( String position ) {
		if ( totalTimeView == null ) totalTimeView = (TextView)findViewById( R.id.time_total );
		if ( totalTimeView != null ) totalTimeView.setText( position );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio280693_activity_title );

		ViewStub musicControls = (ViewStub)findViewById( R.id.music_controls );
		if ( musicControls != null ) {
			musicControls.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated layout keeps its own root id.
			musicControls.setInflatedId( View.NO_ID );
			View inflated = musicControls.inflate();
			if ( inflated == null ) musicControls.setVisibility( View.GONE );
		}

		if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null ) playButton.setOnClickListener( this );
		if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null ) pauseButton.setOnClickListener( this );
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if ( prevButton != null ) prevButton.setOnClickListener( this );
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null ) nextButton.setOnClickListener( this );
		ImageButton randomButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( randomButton != null ) randomButton.setOnClickListener( this );
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatButton != null ) repeatButton.setOnClickListener( this );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameRes == -1 ) appNameRes = AppTitleResolver.getAppNameRes( this );
		boolean trackInfoPending = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO );
			lastBadHtml = savedInstanceState.getString( LAST_HTML );
			pendingTrackItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO );
			// True when a track-info fetch was under way or the info dialog was open before
			// recreation.
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y, 0 );
			statusText = savedInstanceState.getString( STATUS_TEXT );
			if ( statusText != null ) setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
			needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
		}
		// Only a fresh create may start track 0 automatically.
		initialLoad = savedInstanceState == null;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if ( !Audio280693_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.needsExpansion( this, R.array.Audio280693_track_types, R.array.Audio280693_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				// maxAge is 86400000 normally and 0 when track info was showing or pending; the
				// value is passed to the manager in the LOAD intent.
				if ( showingTrackInfo || trackInfoPending ) maxAge = 0;
				loadPlaylist( maxAge );
			} else {
				Playlist.Builder builder = new Playlist.Builder( this );
				builder.playlistId = "Audio280693/playlist_766183_702818_280693";
				builder = builder.withResources( this, R.array.Audio280693_track_files, R.array.Audio280693_track_titles, R.array.Audio280693_track_descriptions, R.array.Audio280693_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = Audio280693.this.getShuffleMode();
				builder.repeatMode = Audio280693.this.getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// A playlist built straight from resources needs no manager, so the adapter is set
				// up right away.
				playlist = builder.build( );
				setupAdapter();
			}
		} else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.needsExpansion( this, R.array.Audio280693_track_types, R.array.Audio280693_track_files );
				// After a fresh start the refresh entry is shown only for an expandable playlist;
				// after recreation the saved values stand.
				needRefreshAction = playlistExpandable;
			}
			if ( Audio280693_PlaylistManager.isExpanding( this ) ) {
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, contentAdLayout );

		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) lastRotation = display.getRotation();
		// -1 selects the colors of the toolbar theme until onToolbarSwatchReady supplies an
		// accent.
		applyColorTheme( -1 );

	}

	/**
	 * Stores the pending sound and track, then offers the system write-settings screen for this
	 * package; onActivityResult resumes the flow with REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission( final int soundTypeCode, final int itemPosition ) {
		pendingRequestCode = soundTypeCode;
		pendingItemPosition = itemPosition;
		showChoiceDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( DialogInterface dialog, int which ) {
				switch ( which ) {
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:com.mivorio.dev702818.app766183" ) );
					startActivityForResult( intent, REQUEST_WRITE_SETTINGS_PERMISSION );
					break;
				default:
					pendingRequestCode = -1;
					pendingItemPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		} );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( shareActionEnabled ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				showRefreshAction();
			}
		} else {
			refreshItem = null; menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean wasHandled = false;
		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			wasHandled = true;
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;
		case R.id.shuffle_mode_off:
			setRandomizeMode( false, null );
			wasHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setRandomizeMode( true, null );
			wasHandled = false;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				wasHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				wasHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				wasHandled = true;
			}
			break;
		case R.id.refresh:
			// Saves the list position before re-expanding, so setupAdapter can scroll back to it
			// when the new list arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			wasHandled = true;
			break;
		case R.id.stop:
			if ( audioService != null ) startService( new Intent( audioService.getActionStop(), null, this, audioService.getClass() ) );
			wasHandled = true;
			break;
		case R.id.share:
		{
			// Built from the service's now-playing text and, for a linked item, its uri; without a
			// prepared service the playlist's current track is described instead. For example, a
			// title T on a linked item with uri U gives the listening_to text for T, a space, then
			// U.
			String shareMessage = "";
			if ( audioService != null && audioService.isPrepared() ) {
				String trackTitle = audioService.getNowPlayingText();
				if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) ) ) {
					shareMessage = getString( R.string.listening_to, trackTitle );
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ( currentItem != null && currentItem.hasLink() ) {
					if ( shareMessage.length() > 0 ) shareMessage += " ";
					shareMessage += currentItem.uri;
				}
			} else if ( playlist != null ) {
				if ( playlist.getCurrentIndex() != -1 ) {
					shareMessage = describeTrack( playlist.getCurrentItem() );
				}
			}
			// With nothing else to say, the message names the app.
			if ( shareMessage.length() == 0 ) shareMessage = getString( R.string.listening_to, AppTitleResolver.resolve( this, appNameRes ) );
			Intent share = new Intent( Intent.ACTION_SEND );
			share.setType( "text/plain" );
			share.putExtra( Intent.EXTRA_TEXT, shareMessage );
			startActivity( share );
			wasHandled = true;
			break;
		}
		default:
			wasHandled = false;
			break;
		}
		return wasHandled || super.onOptionsItemSelected( item );
	}

	/**
	 * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
	 * and current index in the activity's own preferences.
	 */
	private void savePosition() {
		if ( layoutManager == null ) return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( index == android.support.v7.widget.RecyclerView.NO_POSITION ) index = 0;
		SharedPreferences settings = getPreferences( Activity.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editState = settings.edit();
			if ( editState != null ) {
				editState.putInt( LIST_INDEX, index );
				if ( playlist != null ) {
					editState.putString( PLAYER_STATE, playlist.playerState.name() );
					editState.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
				}
				editState.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		// The position is saved on each pause so it survives leaving the screen.
		super.onPause();
		savePosition();
		retainedForConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track-info task and drops the service reference; the bindings were
		// already released in onStop.
		super.onDestroy();
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( pendingTrackItem != null ) outState.putParcelable( GETTING_TRACK_INFO, pendingTrackItem );
		outState.putString( LAST_HTML, lastBadHtml );
		outState.putBoolean( SHOWING_TRACK_INFO, showingTrackInfo );
		// The scroll offset is taken only from an open info dialog; otherwise its key is absent
		// and onCreate reads 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollview != null ) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}
		outState.putString( TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
		outState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );
		outState.putString( STATUS_TEXT, statusText );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Back from the write-settings screen: with permission granted the sound flow resumes,
		// where the storage permission is checked next; otherwise the pending values are cleared.
		if ( requestCode == REQUEST_WRITE_SETTINGS_PERMISSION ) {
			boolean canWrite = canWriteSettings();
			if ( canWrite ) {
				if ( pendingRequestCode != -1 && pendingItemPosition != -1 ) setSoundWithPermission( pendingRequestCode, pendingItemPosition );
			} else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void setContentView() {
		int contentViewRes = R.layout.audio_main;
		setContentView( contentViewRes );
	}

	@Override
	public void onClick( View v ) {
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					Intent intent = new Intent( audioService.getActionPlay(), null, this, audioService.getClass() );
					// Playback starts at the playlist's current index, or 0 without a playlist.
					intent.putExtra( "com.mivorio.dev702818.app766183.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) startService( new Intent( audioService.getActionPause(), null, this, audioService.getClass() ) );
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) startService( new Intent( audioService.getActionStop(), null, this, audioService.getClass() ) );
			} else if ( id == R.id.prev ) {
				// While the service holds this playlist the service rewinds or skips; otherwise
				// only the activity's own cursor moves and the list is redrawn.
				if ( isPlayingThisPlaylist() ) {
					startService( new Intent( audioService.getActionRewind(), null, this, audioService.getClass() ) );
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			} else if ( id == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					startService( new Intent( audioService.getActionSkip(), null, this, audioService.getClass() ) );
				} else if ( playlist != null ) {
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			} else if ( id == R.id.indicator_shuffle ) {
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setRandomizeMode( true, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setRandomizeMode( false, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if ( id == R.id.indicator_repeat ) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode ) {
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				}
			}
		}
	}

	/**
	 * A playing state counts only when the service holds this playlist; exactly one of the play
	 * and pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons( boolean isPlaying ) {
		if ( isPlaying ) isPlaying = isPlayingThisPlaylist();
		if ( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the service holds this playlist, whatever its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * SHUFFLE keeps the current drawable in iconColor; every other mode resets the drawable in the
	 * dimmer tintColor.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
		ImageButton indicatorView = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( indicatorView != null ) {
			switch ( shuffleMode ) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				indicatorView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use iconColor, with ONE_TRACK on its own drawable; OFF and anything
	 * else use tintColor.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
		ImageView indicatorView = (ImageView)findViewById( R.id.indicator_repeat );
		if ( indicatorView != null ) {
			switch ( repeatMode ) {
			case ALL_TRACKS:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicatorView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
				indicatorView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
				break;
			case OFF:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				indicatorView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				indicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicatorView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	/**
	 * The stored choice wins, with OFF when none is stored; the playlist, then the service, are
	 * consulted only when getSharedPreferences returns null. valueOf throws for a stored name that
	 * is no RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, Activity.MODE_PRIVATE );
		if ( sharedPrefs != null ) mode = Playlist.RepeatMode.valueOf( sharedPrefs.getString( REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) );
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else {
				if ( audioService != null ) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, Activity.MODE_PRIVATE );
		if ( sharedPrefs != null ) mode = Playlist.ShuffleMode.valueOf( sharedPrefs.getString( PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else {
				if ( audioService != null ) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdHelper.resume();
			PlaylistStatus status = Audio280693_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				long maxAge = 86400000;
				loadPlaylist( maxAge );
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist( long maxAge ) {
		Intent intent = new Intent( "com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.LOAD", null, this, Audio280693_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280693_playlist.json" );
		intent.putExtra( "com.mivorio.dev702818.app766183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * statusText is set even when the view is missing, so saved state and the receiver's checks
	 * still see the latest title.
	 */
	private void setTrackTitle( String nowPlaying ) {
		statusText = nowPlaying;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )  trackTitleView.setText( nowPlaying );
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * position, and on a fresh create may start track 0.
	 */
	void setupAdapter() {
		if ( recyclerView == null ) return;
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio280693 ) );
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if ( adapter != null ) adapter.setPlaylist( playlist );
		}
		SharedPreferences settings = getPreferences( Activity.MODE_PRIVATE );
		if ( settings != null ) {
			int index = settings.getInt( LIST_INDEX, 0 );
			if ( layoutManager != null ) layoutManager.scrollToPosition( index );
		}
		if ( initialLoad && playlist != null && audioService != null ) {
			boolean isServicePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
			// Track 0 starts when the service is stopped, or paused on another playlist; for
			// example, on a fresh launch while another screen's track is paused, this list's first
			// track plays.
			if ( audioService.isStopped() || ( audioService.isPaused() && !isServicePlaylist ) ) {
				playTrack( 0 );
			}
			initialLoad = false;
		}
	}

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a remembered request, so a later menu build shows no spinner.
	 */
	void hideRefreshAction() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );
		}
		startProgressWhenReady = false;
	}

	/**
	 * One listener serves both buttons and tells them apart by which; the cancel listener covers
	 * back and outside taps.
	 */
	private void showChoiceDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	@Override
	protected void onToolbarSwatchReady( int toolbarColor, int accentColor ) {
		if ( toolbarColor != -1 ) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if ( controls != null ) controls.setBackgroundColor( this.toolbarColor );
		}
		applyColorTheme( accentColor );
	}


	/**
	 * With accent -1 iconColor comes from the toolbar theme's text color, keeping its old value
	 * when the theme attribute does not resolve. tintColor is the theme's inactive variant of
	 * iconColor, or iconColor itself without a theme.
	 */
	private void applyColorTheme( int accentColor ) {
		if ( accentColor == -1 ) {
			int toolbarTheme = ThemeUtils.resolveResourceId( Audio280693.this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				int defaultTextColor = ThemeUtils.getTextColor( ThemeUtils.loadTheme( this, toolbarTheme ) );
				iconColor = defaultTextColor;
			}
		} else {
			iconColor = accentColor;
		}
		tintColor = iconColor;
		int accentTheme = ThemeUtils.resolveResourceId( Audio280693.this, R.attr.toolbar_theme );
		if ( accentTheme != 0 ) {
			tintColor = ThemeUtils.getInactiveColor( ThemeUtils.loadTheme( this, accentTheme ), iconColor );
		}

		ImageView iconView = (ImageView)findViewById( R.id.play );
		if ( iconView != null ) iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		iconView = (ImageView)findViewById( R.id.pause );
		if ( iconView != null ) iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null ) textView.setTextColor( iconColor );
		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null ) textView.setTextColor( iconColor );
		iconView = (ImageView)findViewById( R.id.prev );
		if ( iconView != null ) iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		iconView = (ImageView)findViewById( R.id.next );
		if ( iconView != null ) iconView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		// Shuffle and repeat start in tintColor; updateShuffleIcon and updateRepeatIcon set their
		// per-mode colors later.
		iconView = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( iconView != null ) iconView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		iconView = (ImageView)findViewById( R.id.indicator_repeat );
		if ( iconView != null ) iconView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		textView = (TextView)findViewById( R.id.time_total );
		if ( textView != null ) textView.setTextColor( iconColor );
	}

	/**
	 * For example, title T with album A and year Y but no artist gives "T (A, Y)", followed by a
	 * space and the uri when the item has a link; an item without a title is described by its uri
	 * alone. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack( AudioItem trackItem ) {
		String trackInfo = "";
		if ( trackItem != null ) {
			String title = trackItem.title;
			if ( title != null && title.length() > 0 ) {
				trackInfo = title;
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasAlbum || hasArtist || hasYear ) {
					trackInfo += " (";
					if ( hasAlbum ) {
						trackInfo += album;
						if ( hasArtist ) trackInfo += ", " + artist;
						if ( hasYear ) trackInfo += ", " + year;
					} else if ( hasArtist ) {
						trackInfo += artist;
						if ( hasYear ) trackInfo += ", " + year;
					} else if ( hasYear ) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if ( trackItem.hasLink() ) {
					if ( trackInfo.length() > 0 ) trackInfo += " ";
					trackInfo += trackItem.uri;
				}
			} else {
				String uri = trackItem.uri;
				if ( uri != null && uri.length() > 0 ) trackInfo = trackItem.uri; else trackInfo = "";
			}
		} else {
			trackInfo = "";
		}
		String shareMessage = getString( R.string.listening_to, trackInfo );
		return shareMessage;
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
	 */
	private void showToast( String toastString ) {
		if ( toastString == null || toastString.length() <= 0 ) return;
		if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
		if ( toast != null ) {
			toast.setText( toastString );
			toast.show();
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[ ] permissions, int[ ] grantResults ) {
		switch ( requestCode ) {
		case 1: {
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setItemAsSound( pendingItemPosition, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		}
		case 2: {
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setItemAsSound( pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		}
		case 3: {
			if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
				setItemAsSound( pendingItemPosition, RingtoneManager.TYPE_ALARM );
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}


	/**
	 * On connection the service and the activity agree on one playlist: an empty service gets this
	 * playlist, a service holding the same playlist lends its instance to the activity and
	 * adapter, and a service on another playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected( ComponentName className, IBinder binder ) {
			audioService = (AudioService)( (ServiceBinder)binder ).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service starts the time blinking at once.
			if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
				if ( blinkHelper != null ) blinkHelper.start();
			}
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
				} else if ( playlist.isSamePlaylist( servicePlaylist ) ) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
				}
				// initialLoad starts track 0 here when the service is stopped, or paused on another
				// playlist, as setupAdapter does; setupAdapter's check is skipped once this clears
				// the flag.
				if ( initialLoad ) {
					if ( audioService.isStopped() || ( audioService.isPaused() && !isPlayingThisPlaylist() ) ) {
						playTrack( 0 );
					}
					initialLoad = false;
				}
			}
			// Icons are redrawn from the stored choices after the hand-over.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon( shuffleMode );
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon( repeatMode );
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected( ComponentName className ) {
			serviceBound = false;
		}
	};

	/**
	 * Opens this screen's cache file in the cache service and starts a fresh sync task on every
	 * connection; onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected( ComponentName className, IBinder binder ) {
			cacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache( "Audio280693_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio280693.this;
			cacheSyncTask.execute();
		}
		public final void onServiceDisconnected( ComponentName className ) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		boolean handled;
		int position = item.getItemId();
		if ( position != -1 ) {
			int requestCode;
			switch ( item.getGroupId() ) {
			case MENU_RINGTONE:
				if ( !ringtoneMenuEnabled ) break;
				requestCode = 1;
				if ( !canWriteSettings() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
					requestWriteSettingsPermission( requestCode, position );
				} else {
					setSoundWithPermission( requestCode, position );
				}
				break;
			case MENU_NOTIFICATION:
				if ( !notificationMenuEnabled ) break;
				requestCode = 2;
				if ( !canWriteSettings() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
					requestWriteSettingsPermission( requestCode, position );
				} else {
					setSoundWithPermission( requestCode, position );
				}
				break;
			case MENU_ALARM:
				if ( !alarmMenuEnabled ) break;
				requestCode = 3;
				if ( !canWriteSettings() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
					requestWriteSettingsPermission( requestCode, position );
				} else {
					setSoundWithPermission( requestCode, position );
				}
				break;
			case MENU_TRACK_INFO:
				if ( playlist != null ) {
					AudioItem trackItem = playlist.getItem( position );
					if ( trackItem != null ) {
						// The progress dialog's onPrepareDialog starts the fetch for this item.
						pendingTrackItem = trackItem;
						showDialog( DIALOG_PROGRESS_TRACK_INFO );
					}
				}
				break;
			case MENU_SHARE: {
				if ( !shareMenuEnabled ) break;
				Intent share = null;
				if ( playlist != null ) {
					AudioItem trackItem = playlist.getItem( position );
					if ( trackItem != null ) {
						String shareMessage = describeTrack( trackItem );
						if ( shareMessage.length() == 0 ) shareMessage = getString( R.string.listening_to, AppTitleResolver.resolve( this, appNameRes ) );
						share = new Intent( Intent.ACTION_SEND );
						share.setType( "text/plain" );
						share.putExtra( Intent.EXTRA_TEXT, shareMessage );
					} else {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				if ( share != null ) {
					startActivity( share );
				}
				break;
			}
			// Live and non-cacheable tracks are skipped; without a bound cache service the request
			// goes as a DOWNLOAD intent, with AUTOPLAY true here and false in the stream variant
			// below.
			case MENU_DOWNLOAD: {
				if ( playlist != null ) {
					AudioItem trackItem1 = playlist.getItem( position );
					if ( trackItem1 != null ) {
						if ( trackItem1.isCacheable() && !trackItem1.trackType.isLive() ) {
							if ( cacheService != null ) {
								cacheService.download( trackItem1.uri, false, true );
							} else {
								Intent intent = new Intent( "com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev702818.app766183.extra.FROM_URI", trackItem1.uri );
								intent.putExtra( "com.mivorio.dev702818.app766183.extra.AUTOPLAY", true );
								startService( intent );
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}
			case MENU_DOWNLOAD_STREAM: {
				if ( playlist != null ) {
					AudioItem trackItem1 = playlist.getItem( position );
					if ( trackItem1 != null ) {
						if ( trackItem1.isCacheable() && !trackItem1.trackType.isLive() ) {
							if ( cacheService != null ) {
								cacheService.download( trackItem1.uri, false, false );
							} else {
								Intent intent = new Intent( "com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev702818.app766183.extra.FROM_URI", trackItem1.uri );
								intent.putExtra( "com.mivorio.dev702818.app766183.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; otherwise nothing happens.
			case MENU_DELETE_DOWNLOAD:
				if ( playlist != null && cacheService != null ) {
					AudioItem trackItem1 = playlist.getItem( position );
					if ( trackItem1 != null ) {
						cacheService.cancelDownload( trackItem1.uri );
					}
				}
				break;
			case MENU_DELETE_MP3:
				if ( playlist != null ) {
					AudioItem trackItem1 = playlist.getItem( position );
					if ( trackItem1 != null ) {
						if ( cacheService != null ) {
							cacheService.deleteCachedFile( trackItem1.uri );
						} else {
							Intent intent = new Intent( "com.mivorio.dev702818.app766183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev702818.app766183.extra.FROM_URI", trackItem1.uri );
							startService( intent );
						}
					}
				}
				break;
			case MENU_RESUME_SLOW:
				playTrack( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_RESUME_FAST:
				playTrack( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_RESET:
				if ( audioService != null && playlist != null ) {
					boolean invalidateList = false;
					// If the row is the service's current track on this playlist, playback also
					// seeks to 0; otherwise only the stored progress is zeroed, and only when the
					// cache service is bound.
					boolean isLoadedTrackVisible = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if ( isLoadedTrackVisible ) {
						audioService.retryCount = 0;
						audioService.setAutoResume( false );
						audioService.seekTo( 0 );
						if ( cacheService != null ) {
							cacheService.setProgress( playlist.getUri( position ), 0 );
						}
						invalidateList = true;
					} else if ( cacheService != null ) {
						cacheService.setProgress( playlist.getUri( position ), 0 );
						invalidateList = true;
					}
					if ( invalidateList ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_STOP:
				if ( audioService != null && playlist != null ) {
					// Stop and pause act only when the row is the track loaded in the service for
					// this playlist.
					boolean isCorrectTrackLoaded = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if ( isCorrectTrackLoaded ) {
						audioService.retryCount = 0;
						audioService.setAutoResume( false );
						startService( new Intent( audioService.getActionStop(), null, this, audioService.getClass() ) );
					}
				}
				break;
			case MENU_PAUSE:
				if ( audioService != null && playlist != null ) {
					boolean isCorrectTrackLoaded = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if ( isCorrectTrackLoaded ) {
						audioService.retryCount = 0;
						audioService.setAutoResume( false );
						startService( new Intent( audioService.getActionPause(), null, this, audioService.getClass() ) );
					}
				}
				break;
			// Unknown groups go to the superclass, which decides whether the item was handled.
			default:
				handled = super.onContextItemSelected( item );
				return handled;
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem itemMenu = menu.findItem( R.id.shuffle_mode );
		if ( itemMenu != null ) {
			SubMenu subMenu = itemMenu.getSubMenu();
			if ( subMenu != null ) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				itemMenu = subMenu.findItem( id );
				if ( itemMenu != null ) {
					itemMenu.setChecked( true );
				}
			}
		}
		itemMenu = menu.findItem( R.id.repeat_mode );
		if ( itemMenu != null ) {
			SubMenu subMenu = itemMenu.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch ( mode ) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				itemMenu = subMenu.findItem( id );
				if ( itemMenu != null ) {
					itemMenu.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from( this );
			trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
			dialog = new android.support.v7.app.AlertDialog.Builder( this ).setCancelable( true ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick( DialogInterface dialog, int which ) {
					showingTrackInfo = false;
				}
			} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel( DialogInterface dialog ) {
					showingTrackInfo = false;
				}
			} ).create();
			break;
		case DIALOG_PROGRESS_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog( this );
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public final void onCancel( DialogInterface dialog ) {
					// Cancelling the spinner stops the fetch and removes the dialog, so the next
					// showDialog builds a new one.
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingTrackItem = null;
						Audio280693.this.removeDialog( DIALOG_PROGRESS_TRACK_INFO );
					}
				}
			} );
			dialog = (Dialog)progressDialog;
			break;
		default: dialog = super.onCreateDialog( id ); break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields while it is showing.
	 */
	void updateTrackInfoViews() {
		if ( showingTrackInfo && trackInfoView != null ) {
			TextView titleView;
			titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
			if ( titleView != null ) {
				if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
					titleView.setText( trackInfoTitle );
				} else {
					titleView.setText( getString( R.string.track_has_no_title ) );
				}
			}
			View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
			View artistLine = trackInfoView.findViewById( R.id.artist_line );
			TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
			// Each optional field shows its heading, divider and text only when it is non-empty,
			// and hides all three otherwise.
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
				if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
				if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
				if ( artistText != null ) {
					artistText.setText( trackInfoArtist );
					artistText.setVisibility( View.VISIBLE );
				} 
			} else {
				if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
				if ( artistLine != null ) artistLine.setVisibility( View.GONE );
				if ( artistText != null ) artistText.setVisibility( View.GONE );
			}
			View albumHeading = trackInfoView.findViewById( R.id.album_heading );
			View albumLine = trackInfoView.findViewById( R.id.album_line );
			TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
				if ( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
				if ( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
				if ( albumText != null ) {
					albumText.setText( trackInfoAlbum );
					albumText.setVisibility( View.VISIBLE );
				} 
			} else {
				if ( albumHeading != null ) albumHeading.setVisibility( View.GONE );
				if ( albumLine != null ) albumLine.setVisibility( View.GONE );
				if ( albumText != null ) albumText.setVisibility( View.GONE );
			}
			View yearHeading = trackInfoView.findViewById( R.id.year_heading );
			View yearLine = trackInfoView.findViewById( R.id.year_line );
			TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
			if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
				if ( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
				if ( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
				if ( yearText != null ) {
					yearText.setText( trackInfoYear );
					yearText.setVisibility( View.VISIBLE );
				} 
			} else {
				if ( yearHeading != null ) yearHeading.setVisibility( View.GONE );
				if ( yearLine != null ) yearLine.setVisibility( View.GONE );
				if ( yearText != null ) yearText.setVisibility( View.GONE );
			}
			View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
				if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
				if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
				if ( shoutcastText != null ) {
					shoutcastText.setText( trackInfoShoutcast );
					shoutcastText.setVisibility( View.VISIBLE );
				} 
			} else {
				if ( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
				if ( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
				if ( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
			}
			View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
			View descriptionLine = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
				if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
				if ( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
				if ( descriptionText != null ) {
					descriptionText.setText( trackInfoDescription );
					descriptionText.setVisibility( View.VISIBLE );
					final ScrollView scrollview = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
					if ( scrollview != null ) {
						// Posted so the scroll runs after the new text is laid out, restoring the
						// saved trackInfoScrollY.
						scrollview.post( new Runnable() {
							public final void run() {
								scrollview.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			} else {
				if ( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
				if ( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
				if ( descriptionText != null ) descriptionText.setVisibility( View.GONE );
			}
		}
	}

	@Override
	protected void onPrepareDialog( int id, final Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
		case DIALOG_TRACK_INFO:
			updateTrackInfoViews();
			break;
		case DIALOG_PROGRESS_TRACK_INFO:
			final AudioItem pendingItem = pendingTrackItem;
			if ( pendingItem != null ) {
				if ( pendingItem.trackType.isLive() ) {
					// A live stream is fetched over the network unless its uri equals lastBadHtml,
					// in which case the info shows without stream status.
					if ( isNewHtml( pendingItem.uri ) ) {
						pendingTrackItem = pendingItem;
						Audio280693ShoutcastListener trackInfoShoutcastCallback = new Audio280693ShoutcastListener( Audio280693.this, pendingItem );
						ShoutcastFetchTask client = new ShoutcastFetchTask( trackInfoShoutcastCallback );
						trackInfoTask = client;
						client.execute( pendingItem.uri );
					} else {
						showTrackInfo( pendingItem, StreamStatus.empty() );
					}
				} else {
					pendingTrackItem = pendingItem;
					Audio280693TrackInfoListener trackInfoFileCallback = new Audio280693TrackInfoListener( Audio280693.this, pendingItem );
					boolean isAsset = pendingItem.isAsset();
					if ( isAsset ) {
						AssetInfoTask client = new AssetInfoTask( trackInfoFileCallback );
						trackInfoTask = client;
						try {
							String assetPath = pendingItem.uri;
							// An asset is opened relative to the playlist folder, so folder
							// "sounds" and uri "a.mp3" open "sounds/a.mp3".
							if ( playlist.folder != null && !"".equals( playlist.folder ) ) assetPath = playlist.folder + '/' + assetPath;
							AssetFileDescriptor afd = getAssets().openFd( assetPath );
							client.execute( afd );
						} catch ( IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if ( handler != null ) handler.post( new Audio280693TrackInfoRunnable( this, pendingItem ) );
						}
					} else {
						FileInfoTask client = new FileInfoTask( trackInfoFileCallback );
						trackInfoTask = client;
						client.execute( pendingItem.uri );
					}
				}
			} else {
				// With no pending item, Audio280693ErrorRunnable is posted.
				if ( handler != null ) handler.post( new Audio280693ErrorRunnable( this ) );
			}
			break;
		}
	}

	/**
	 * Clears the task and pending item at once, then on the handler closes the spinner, fills the
	 * info fields and opens the info dialog.
	 */
	void showTrackInfo( AudioItem pendingItem, StreamStatus status ) {
		final AudioItem item = pendingItem;
		final StreamStatus streamStatus = status;
		trackInfoTask = null;
		pendingTrackItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				public final void run() {
					Audio280693.this.removeDialog( DIALOG_PROGRESS_TRACK_INFO );
					if ( streamStatus == null || streamStatus == StreamStatus.empty() ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String CRLF = System.getProperty( "line.separator" );
						// A stream title goes below the item title after a blank line; the status
						// block lists online state, current and unique listeners, peak, maximum
						// and bitrate, one per line.
						if ( streamStatus.getTitle().length() > 0 ) {
							trackInfoTitle = item.title + CRLF + CRLF + streamStatus.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "" + ( streamStatus.online != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + CRLF + getString( R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners ) + CRLF + getString( R.string.metadata_peak_listeners, streamStatus.peakListeners ) + CRLF + getString( R.string.metadata_max_listeners, streamStatus.maxListeners ) + CRLF + getString( R.string.metadata_bitrate, streamStatus.bitrate );
					}
					// Only title, stream status and description come from here; album, artist and
					// year are blanked, which hides their rows.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; with lastBadHtml "u", "u"
	 * gives false and "v" gives true.
	 */
	boolean isNewHtml( String html ) {
		boolean isError;
		if ( html == null ) {
			isError = false;
		} else if ( html.equals( lastBadHtml ) ) {
			isError = false;
		} else {
			isError = true;
		}
		return isError;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio280693_activity_title );
	}
}
