/*
 * Shows a track list in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService both through action intents and through direct calls
 * on the bound instance. The playlist is either built at once from resource arrays or requested
 * from Audio280692_PlaylistManager, whose LOAD and EXPAND results come back as broadcasts that
 * replace the playlist field and hand it to the service. The service connections and the three
 * broadcast receivers are set up in onStart and torn down in onStop. The playlist, service and
 * cache-service fields are shared by the connection callbacks, the receivers, the dialogs and a
 * background cache sync task. Long-pressing a row builds a context menu whose group id picks an
 * action (ringtone, share, track info, cache, playback) and whose item id carries the track index;
 * shuffle and repeat modes are stored in shared preferences and reread whenever they are needed.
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
 * The adapter reports row taps through onTrackSelected and row long-presses through
 * onCreateTrackMenu, and every control button in the music bar sends its clicks to onClick.
 */
public class Audio280692 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackSelectListener, AudioListAdapter.TrackMenuListener {

    /**
     * Assigned as playlistId both when the playlist is built directly from resources in onCreate
     * and when an expansion is requested in expandPlaylist, so both paths produce playlists that
     * carry the same id.
     */
    private final static String PLAYLIST_KEY = "Audio280692/playlist_766183_702818_280692";

    /**
     * Set in onServiceConnected and cleared only in onDestroy. onStop unbinds but leaves this
     * reference in place, so code that checks it for null can still reach the service instance
     * after the activity is stopped.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects and read by the context-menu cache actions and by
     * PlaylistCacheSyncTask. When it is null, those actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker sharedParentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled;
    static {
        defaultEnabled = true;
    }
    /**
     * A new task is created each time the cache service connects, and onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * True when Playlist.needsExpansion reports that the resource arrays need expanding. It
     * selects loading through the playlist manager service over building the list directly, it
     * decides whether onRestart and onStop talk to the manager, and it survives recreation through
     * the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Holds the refresh menu item only while needRefreshAction is true and is null otherwise;
     * showRefreshAction and hideRefreshAction swap its action view between a spinner and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * applies it once the refresh item is found, and showRefreshAction clears it after applying.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when the activity starts without saved state. It is cleared by whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service, so
     * the automatic start of track 0 happens at most once.
     */
    private boolean firstLaunch;

    // Theming
    private static final int UNDEFINED_COLOR = -1;
    /**
     * Tint for the buttons, the time and title text, and for the indicators when their mode is on.
     * applyColors, called at the end of onCreate, replaces the initial value.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColors sets it to
     * activeColor or to a theme-derived variant of it.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Filled from AppTitleResolver.getAppNameRes in onCreate while still UNDEFINED_COLOR, then
     * passed to AppTitleResolver.resolve to build the fallback share text.
     */
    int fallbackColor = UNDEFINED_COLOR;

    /**
     * The activity's own playlist. onServiceConnected may swap in the service's instance, and the
     * manager broadcasts replace it with the loaded or expanded result.
     */
    private Playlist playlist;

    private int lastRotation = -1;

    /**
     * These five flags gate both the building of the context menu in onCreateTrackMenu and the
     * handling in onContextItemSelected; shareActionEnabled decides whether the toolbar share item
     * stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Permission-related support
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode it describes the ringtone request waiting on a permission:
     * the code is 1 (ringtone), 2 (notification) or 3 (alarm) and this field holds the track
     * index. -1 means nothing is pending, and the two fields are always reset together.
     */
    private int pendingRequestArg = -1;

    /**
     * Managed dialog id for the indeterminate progress dialog shown while track info is fetched;
     * onPrepareDialog starts the fetch when this dialog is prepared.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Managed dialog id for the dialog that displays the collected trackInfo fields.
     */
    private static final int SHOWING_TRACK_INFO_DIALOG = 2;
    /**
     * Inflated in onCreateDialog; updateTrackInfoViews fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog displays. They are written by the fetch
     * callbacks and by showTrackInfo, saved in onSaveInstanceState and read back in onCreate, so
     * an open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // URL of the last stream whose track info could not be read
    volatile String lastBadHtml;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value written under one key must
     * be read under the same constant.
     */
    private final static String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
    private final static String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_TRACKINFO_SCROLL = "TrackInfoScrollY";
    private final static String KEY_STATUS_TEXT = "StatusText";
    private final static String KEY_NEED_REFRESH = "NeedRefreshAction";
    private final static String KEY_PROGRESS_SPINNER = "StartProgressWhenActionReady";
    /**
     * The last text passed to setTrackTitle. It is saved and restored with instance state, and the
     * service receiver compares it against the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * The activity request code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing another toast.
     */
    private Toast toast = null;
    private CacheIndex cacheSession;

    /**
     * Looked up again on every updateSeekBar call and set to null in onStop, which makes
     * progressUpdater and the POSITION_CHANGED branch skip their updates after the activity stops.
     */
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    /**
     * Toggled on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * serviceBound is true once onServiceConnected has run. serviceBinding is set when a bind is
     * requested and keeps onStart from issuing a second bind; onStop clears both only if the
     * connection had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate passes a maximum age of 0 to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;

    private int toolbarColor;

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the activity; dialog removal and display are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * The item whose info is being fetched. It is parceled in onSaveInstanceState so that onCreate
     * knows a fetch was in progress, and onPrepareDialog(GET_TRACK_INFO_DIALOG) reads it to choose
     * what to fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared when a result or failure arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Used both by the bind in onStart and by the bind in playTrack, so whichever bind connects
     * first runs this callback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService instance; any other binder type would throw ClassCastException here.
            ServiceBinder myBinder = (ServiceBinder) service;
            audioService = (AudioService) myBinder.serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times and play/pause buttons in line with whatever the service
            // is already doing.
            updateSeekBar();

            // A service that was paused before this activity connected starts the time blinker at
            // once, matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no playlist yet, give it ours; if it has the
            // same playlist, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // For example, a service that was just created has no playlist (or size 0), so it
                // receives ours with its retry count reset and auto-resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only reached when a playlist already exists. Otherwise refreshPlaylistView plays
                // the first track once the list arrives. As there, only an idle service, or one
                // paused on another list, starts the first track.
                if (firstLaunch) {
                    // The && binds tighter than ||, so this reads "stopped, or paused while not on
                    // our playlist". A service paused on this same playlist is left paused.
                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaying()) {
                        playTrack(0);
                    }
                    // Cleared whether or not playback was started, so later reconnections never
                    // start track 0 on their own.
                    firstLaunch = false;
                }
            }

            // Update the indicator states
            updateShuffleIndicator(getShuffleMode());
            // Both indicators are drawn from the stored preferences rather than from the service's
            // state.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Sets the current index on the local playlist, then, when the adapter has an item at that
     * index and a service exists, gives the service this playlist and sends it a play intent
     * carrying the index. The index is set on the playlist even when no item is found and nothing
     * is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Tell the audio service to start playing this item.
            Intent intent = new Intent(audioService.getActionPlay(), null, Audio280692.this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev702818.app766183.extra.TRACK_INDEX", index);
            startService(intent);
            // updateSeekBar writes the now-playing text only while trackTitleView is null, so
            // clearing it here makes the next seek bar update show the new track's title.
            trackTitleView = null;

            // With no connection yet, the same play intent is used to bind, and onServiceConnected
            // later refreshes the UI; with a connection the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * On connect it asks the cache service for the cache file named "Audio280692_cache.dat" and
     * starts a PlaylistCacheSyncTask, which reads this activity's playlist, audioService and
     * cacheService fields from a background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder myBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) myBinder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio280692_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask(Audio280692.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheSession are cleared; the cacheService reference stays.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the current-time text, then reposts itself
     * after 1000 ms only while the service reports playing, so the loop ends when playback pauses
     * or stops and updateSeekBar has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 is shown as "0:00" instead of being formatted, though -1 is
                    // still passed to setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Repeat every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280692_activity_title);

        // Inflates the music controls into the ViewStub. setInflatedId(NO_ID) lets the inflated
        // root keep the id its own layout gives it, and the stub is hidden if inflation yields
        // nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View controlView = controls.inflate();
            if (controlView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        ImageButton imageButton;

        // Every control button is optional in the layout; each one that exists sends its clicks to
        // onClick, which dispatches on the view id.
        playButton = (ImageButton) Audio280692.this.findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) Audio280692.this.findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) Audio280692.this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) Audio280692.this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several other methods, so the
        // layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio280692.this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == UNDEFINED_COLOR) {
            fallbackColor = AppTitleResolver.getAppNameRes(this);
        }

        // Set when a track info fetch was pending at save time; like showingTrackInfo, it forces
        // loadPlaylist to ignore a cached playlist.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            // Defaults to 0 when no scroll position was saved, which happens when the info dialog
            // was not showing.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL, 0);
            // Restore our status text, if necessary
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Restores the text that was on screen before recreation, before any service
                // broadcast arrives.
                setTrackTitle(statusText);
            }

            // Restore menu decisions
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_SPINNER);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        // Must be evaluated after the bundle is read and before any path that can reach
        // refreshPlaylistView.
        firstLaunch = savedInstanceState == null;

        // When the manager is not already working for this activity, this decides between loading
        // a saved or expanded playlist through the manager and building the playlist directly from
        // resource arrays.
        if (! Audio280692_PlaylistManager.isLoadingOrExpanding(Audio280692.this)) {
            // If we haven't started a PlaylistManager task to do this, create
            // it now.
            playlistExpandable =
                Playlist.needsExpansion(Audio280692.this,
                    R.array.Audio280692_track_types,
                    R.array.Audio280692_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; a day-old one is reused unless
                // track info is being shown.
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. 0 is passed instead while track
                // info is shown or still being fetched.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ?
                    86400000L :
                    0);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, applies the stored shuffle and repeat modes and the owner class name,
                // and shows it at once.
                final Playlist.Builder plBuilder =
                    new Playlist.Builder(Audio280692.this);

                plBuilder.playlistId = PLAYLIST_KEY;

                Playlist.Builder resBuilder = plBuilder.withResources(
                    Audio280692.this,
                    R.array.Audio280692_track_files,
                    R.array.Audio280692_track_titles,
                    R.array.Audio280692_track_descriptions,
                    R.array.Audio280692_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.ownerClassName = getClass().getName();
                playlist = resBuilder.build();

                // Creates the adapter; if the service has already connected and this is the first
                // launch, it also starts track 0.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // after recreation the saved value stands. An expansion still running shows the
            // refresh spinner again.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.needsExpansion(Audio280692.this,
                        R.array.Audio280692_track_types,
                        R.array.Audio280692_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio280692_PlaylistManager.isExpanding(Audio280692.this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // UNDEFINED_COLOR makes applyColors take its colors from the toolbar theme.
        applyColors(UNDEFINED_COLOR);
    }

    /**
     * Asks the playlist manager to load "Audio280692_playlist.json", passing how old a saved copy
     * may be in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes the receiver request an expansion instead.
     */
    private void loadPlaylist(long maxAgeIfOlderReload) {
        Intent intent = new Intent("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.LOAD", null,
            this, Audio280692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280692_playlist.json");
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIfOlderReload);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280692_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances, passing the fixed key
        // "material".
        return sharedParentChecker.isReachable(Audio280692.this,
            "material");
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference, so
     * later callbacks find nothing to act on.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on every start: reads the player type, binds the playback service unless a bind is done
     * or in progress, always binds the cache service, and registers each receiver only when it is
     * not already registered. onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev702818.app766183.audio.action.START", null, Audio280692.this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard; onStop unbinds it on every stop, which keeps the
        // bind and unbind calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers are registered here and unregistered in onStop, so broadcasts sent while
        // the activity is stopped are not seen.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar may belong to a fresh layout after recreation, and the service may have
        // changed state while the activity was stopped.
        updateSeekBar();
    }

    /**
     * Only for expandable playlists: an EXPANDED manager status requests a new expansion, and a
     * SAVED status reloads the saved file with the 24-hour age limit. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus state = Audio280692_PlaylistManager.getStatus(Audio280692.this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Writes the scroll position and player state on every pause, so refreshPlaylistView can
        // restore the scroll position later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist through the manager unless it is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            ! Audio280692_PlaylistManager.isSavingOrExpanding(Audio280692.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound only when the connection completed; clearing
        // serviceBinding lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes later setTrackTitle and updateSeekBar calls look them up
        // again in the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores in the activity's private preferences the first fully visible row (for example -1
     * with an empty list, stored as 0), the playlist's player state name and its current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleIndex == -1) {
                lastVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The title view is looked up once and cached; onStop and playTrack clear the cache.
     */
    private void setTrackTitle(String trackTitle) {
        // Remember the status text so it can be restored later
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The requested state is ANDed with isServicePlaying. For example, a service playing
        // another playlist still shows the play button here, because this activity's list is not
        // the one being played.
        isPlaying = isPlaying && isServicePlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True when the service holds the same playlist as this activity according to isSamePlaylist,
     * whether or not audio is currently playing.
     */
    private boolean isServicePlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the shuffle drawable and tint it inactive; SHUFFLE
     * only changes the tint to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, shuffling either one
     * when switching to SHUFFLE, then redraws the indicator and stores the mode name under
     * PLAYLIST_MODE. Menu selections pass null feedback, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        // Set mode in our own playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode in service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service playlist if its tracks differ from ours
                if (playlist == null || ! servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Store for next launch
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * OFF and any unlisted mode use the plain repeat drawable tinted inactive; ONE_TRACK switches
     * to the repeat-one drawable, and both ONE_TRACK and ALL_TRACKS end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then sets it on the local playlist, redraws the
     * indicator and stores the mode name under REPEAT_MODE for getRepeatMode to read later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator
        updateRepeatIndicator(mode);

        // Store for next launch
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio280692.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates audio_track_info into
     * trackInfoView; the progress dialog only displays a message, and the fetch it waits on is
     * started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final android.support.v7.app.AlertDialog.Builder dlgBuilder;

        switch (id) {
            case SHOWING_TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(Audio280692.this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Audio280692.this);
                dlgBuilder.setCancelable(true);
                dlgBuilder.setView(trackInfoView);
                dlgBuilder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel keeps onSaveInstanceState from
                        // reopening a closed dialog after recreation.
                        showingTrackInfo = false;
                    }
                });
                dlgBuilder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return dlgBuilder.create();
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio280692.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds a new one and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog's views from the trackInfo fields while it is showing.
     */
    void updateTrackInfoViews() {
        // Only fills views while the flag is set and the view exists, so a call made after the
        // dialog closed changes nothing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // For artist, album, year, the trackInfoShoutcast text and description alike, the
                // heading, divider and text are all shown when the value is non-empty and all
                // hidden otherwise, so empty sections leave no gap.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Preparing the info dialog fills its views; preparing the progress dialog starts a fetch
        // for pendingTrackInfoItem, so each showing of the progress dialog starts one fetch.
        if (id == SHOWING_TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        } else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live items fetch stream status from their uri, unless that uri is the one
                // recorded in lastBadHtml, in which case the info is shown at once with empty
                // status.
                if (item.trackType.isLive()) {
                    // Only fetch if this stream hasn't already failed.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final ShoutcastFetchTask.Listener listener =
                            new ShoutcastFetchTask.Listener() {
                                @Override
                                public void onStatus(StreamStatus status) {
                                    // The status is compared by reference to StreamStatus.empty().
                                    // A null status or that empty value records the uri in
                                    // lastBadHtml, so the next request for the same stream skips
                                    // the network fetch.
                                    if (status != null && status != StreamStatus.empty()) {
                                        showTrackInfo(item, status);
                                        return;
                                    }

                                    // No stream status could be read
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamStatus.empty());
                                }

                                @Override
                                public void onError(String requestUrl, int statusCode) {
                                }
                            };
                        ShoutcastFetchTask fetchTask = new ShoutcastFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before is not fetched again; its info dialog shows
                        // only the item's own title and description.
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    // This is a file (local or asset)
                    pendingTrackInfoItem = item;
                    // File items use a TrackInfoCallback. A null result goes to onFailed, which
                    // closes the progress dialog without showing info; any other result fills the
                    // trackInfo fields and opens the info dialog.
                    final TrackInfoCallback listener =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo t) {
                                if (t == null) {
                                    onFailed();
                                } else {
                                    onPostExecute(t.title, t.album, t.artist, t.year, t.comment);
                                }
                            }

                            public void onPostExecute(String title, String albumTitle,
                                                      String artist, String year,
                                                      String description) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);

                                // Missing tags fall back to the item's own title and description;
                                // album, artist and year become empty strings, which hides their
                                // sections in the dialog.
                                trackInfoTitle = title != null ? title : item.title;
                                trackInfoAlbum = albumTitle != null ? albumTitle : "";
                                trackInfoArtist = artist != null ? artist : "";
                                trackInfoYear = year != null ? year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription =
                                    description != null ? description : item.description;
                                showingTrackInfo = true;

                                // Showing the dialog triggers
                                // onPrepareDialog(SHOWING_TRACK_INFO_DIALOG), which calls
                                // updateTrackInfoViews with the fields just set.
                                showDialog(SHOWING_TRACK_INFO_DIALOG);
                            }

                            public void onFailed() {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        };

                    // The item might be an asset resource.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // The asset path joins the playlist folder and the item uri when the
                            // folder is non-empty; for example, folder "music" and uri "a.mp3"
                            // open "music/a.mp3", and a null or empty folder opens "a.mp3".
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + fileName :
                                fileName;
                            // openFd throws IOException for a missing asset; the catch then clears
                            // the fetch state and posts the dialog's removal.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask localTask = new FileInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * False for a null url and for the url recorded as unreadable; true for any other url.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when non-null, so after recreation onCreate reads null
        // and does not treat a fetch as in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACKINFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_SPINNER, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is set. A spinner requested before
        // the menu existed is applied now that the item has been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeCheckId;
                // Repeat modes map one-to-one to submenu ids, and any unlisted mode checks the
                // "off" entry.
                switch (getRepeatMode()) {
                    case OFF:
                        modeCheckId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeCheckId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeCheckId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeCheckId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(modeCheckId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // Stop is sent as an intent to the service class, so it takes effect through the
            // service's own command handling.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, Audio280692.this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio280692.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll and player state first, then requests a full expansion,
            // which also shows the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists, and count as handled only then.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // With a prepared service, the share text is its now-playing text (unless that is the
            // no_track string) followed by the current item's uri when it has a link; otherwise it
            // is built from the local current item. Empty text falls back to the app title.
            case R.id.share:
                String extra = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (! nowPlaying.equals(getString(R.string.no_track))) {
                            extra = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        extra = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to,
                        AppTitleResolver.resolve(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * With a title, details go in parentheses in the order artist, album, year, each present only
     * when non-empty; for example title "Song", artist "Ann" and album "Blue" give "Song (Ann,
     * Blue)". The uri is appended after a space when the item has a link. An empty title uses the
     * uri alone without details or link.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = item.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Reads the mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL; Enum.valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev702818.app766183.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarCustomColor, int accentColor) {
        // The controls' background follows the toolbar swatch only when a real color arrives; the
        // accent color is always passed to applyColors, where UNDEFINED_COLOR means "use the
        // toolbar theme".
        if (toolbarCustomColor != UNDEFINED_COLOR) {
            toolbarColor = toolbarCustomColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * The parameter shadows the fallbackColor field. The active color comes from the argument, or
     * else from the toolbar theme's text color; the inactive color starts equal to it and is
     * replaced by the theme's inactive variant when a toolbar theme resolves.
     */
    private void applyColors(int fallbackColor) {
        // Without a given color, take the active color from the toolbar theme.
        if (fallbackColor == UNDEFINED_COLOR) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
            }
        } else {
            activeColor = fallbackColor;
        }
        inactiveColor = activeColor;

        // Color the colored drawables
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadTheme(this, themeId), activeColor);
        }
        // Buttons and time/title text get the active color; both indicators start inactive, and
        // updateShuffleIndicator and updateRepeatIndicator later tint them active when their mode
        // is on.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen resumes the pending ringtone request if
        // writing is now allowed, and otherwise drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // We were waiting for this
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request so that a permission flow can finish it later. If storage permission is
     * missing, the request goes either through an explanation dialog or straight to
     * requestPermissions, using the same request code, and onRequestPermissionsResult completes
     * it. If the permission is already granted, the code picks the ringtone type (1 ringtone, 2
     * notification, 3 alarm) and the pending request is cleared at once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        boolean okToSet = true;

        // This may involve the user having to grant the permission
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        int permissionCheck =
            android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The dialog listener uses the pending code, which matches the
                                    // requestCode argument recorded above.
                                    ActivityCompat.requestPermissions(Audio280692.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
                okToSet = false;
            } else {
                okToSet = false;
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }

        if (okToSet) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id carries the track index, as in
        // onCreateTrackMenu. An item id of -1 goes to the superclass.
        boolean handled = true;
        int rowId = item.getItemId();
        if (rowId != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without the
                // write-settings grant, the user is first asked to allow it, and the request
                // resumes in onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, rowId);
                        } else {
                            requestSettingsPermission(1, rowId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, rowId);
                        } else {
                            requestSettingsPermission(2, rowId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, rowId);
                        } else {
                            requestSettingsPermission(3, rowId);
                        }
                    }
                    break;
                // Group 4 shares the selected row's text, showing an error toast when the playlist
                // or the item is missing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem =
                                playlist.getItem(rowId);
                            if (trackItem != null) {
                                String extra = buildNowPlayingText(trackItem);
                                if (extra.length() == 0) {
                                    extra = getString(R.string.listening_to,
                                        AppTitleResolver.resolve(this, fallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extra);
                            } else {
                                Toast.makeText(Audio280692.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio280692.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 6 stores the item and shows the progress dialog, whose preparation starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(rowId);
                        if (trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track, with autoplay true or
                // false. Without a bound cache service, the same request goes to AudioCacheService
                // as an intent carrying the uri and the autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(rowId);
                        if (trackItem != null && trackItem.isCacheable() && ! trackItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(rowId);
                        if (trackItem != null && trackItem.isCacheable() && ! trackItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, but only through a bound cache service; there is no
                // intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(rowId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(rowId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(rowId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the service is playing; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(rowId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getActionPause(), null,
                                Audio280692.this,
                                audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(rowId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getActionStop(), null,
                                Audio280692.this,
                                audioService.getClass()));
                        }
                    }
                    break;
                // Group 18 restarts the row. When it is the service's current track, playback
                // seeks to 0 and its cached progress is reset; otherwise only the cached progress
                // is reset, which needs the cache service. The list is redrawn if anything
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(rowId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(rowId), 0);
                            }
                            updated = true;
                        } else {
                            // Can't play now - mark it as next to play
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(rowId), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(rowId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev702818.app766183.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // handled stays true for every recognised group, even when a flag or a missing
                // playlist made it do nothing.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Group ids added here match the cases in onContextItemSelected, and every entry's item id is
     * the track index. Track info is offered only when the item exists, and the ringtone entry
     * only on devices with telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            String trackTitle = null;
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // Set a ringtone. It could be a ringtone, notification, or alarm sound
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Ensure external storage is available
        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio280692.this, getString(R.string
                .unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast
                .LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(Audio280692.this, R.string.error_no_playlist, Toast
                .LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(Audio280692.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLive()) {
            Toast.makeText(Audio280692.this, getString(R.string.unable_to_set_live_stream,
                    getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio280692.this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio280692.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev702818.app766183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Stores a builder-made playlist carrying only the id, source, modes and owner class as the
     * manager's current playlist, then asks the manager to expand the four resource arrays into it
     * and save the result to "Audio280692_playlist.json". The result arrives as PLAYLIST_EXPANDED,
     * and the spinner shown here is hidden then or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio280692_PlaylistManager.class);

        final Playlist.Builder plBuilder = new Playlist.Builder(Audio280692.this);

        plBuilder.playlistId = PLAYLIST_KEY;
        plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = getRepeatMode();
        plBuilder.ownerClassName = getClass().getName();
        Audio280692_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280692_track_files);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280692_track_titles);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280692_track_descriptions);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280692_track_types);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280692_playlist.json");
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Records the pending request and, after the user agrees, opens the system screen for granting
     * write-settings access to this package; the result comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev702818.app766183"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantPerms) {

        // Codes 1 to 3 are the ringtone types used when requesting storage permission, and the
        // track index comes from pendingRequestArg. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantPerms.length > 0 && grantPerms[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantPerms.length > 0 && grantPerms[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantPerms.length > 0 && grantPerms[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantPerms);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * If the refresh item exists it gets the spinner view at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the saved
     * scroll row, and on first launch starts track 0 when the service is stopped or paused on
     * another playlist.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio280692);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int savedScrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedScrollPosition);
                }
            }

            // On first launch, start the first track if the service is idle,
            // or paused on another playlist.
            if (firstLaunch && playlist != null && audioService != null) {
                // This check repeats the one in onServiceConnected, so whichever runs first with
                // both a playlist and a service makes the first-launch decision.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
                firstLaunch = false;
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track
    // and player state when it is playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly. The callers assign
        // newPlaylist to the playlist field beforehand, so matches(playlist) compares the
        // service's list against the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If the lists differ and are not the same playlist, the service keeps its own
                // list and the method returns without calling setPlaylist.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when its item equals the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by uri; for example, an item now at position 4 gives index
                    // 4, and one not found gives -1, which leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so the UI and saved state
                // describe what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, so it runs on the
     * handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String newline = System.getProperty("line.separator");

                    // Now just show the data.
                    if (status != null && status != StreamStatus.empty()) {
                        if (status.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + status.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(status.online != 0 ?
                                getString(R.string
                                    .metadata_status_online) :
                                getString(R.string
                                    .metadata_status_offline))
                            .append(newline)
                            .append(getString(
                                R.string.metadata_current_listeners,
                                status.currentListeners,
                                status.uniqueListeners))
                            .append(newline)
                            .append(getString(R.string
                                    .metadata_peak_listeners,
                                status.peakListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_max_listeners,
                                status.maxListeners))
                            .append(newline)
                            .append(getString(R.string.metadata_bitrate,
                                status.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // hidden; the description comes from the item and the scroll position starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it must be stored
     * there before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.SAVE", null,
            this, Audio280692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", "Audio280692_playlist.json");
        Audio280692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's state changes leave this screen untouched.
            if (isServicePlaying()) {
                if ("com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0);
                    // A null or unknown state name is ignored.
                    final AudioService.PlaybackState state =
                        AudioService.PlaybackState.parse(stateName);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time, shows the play button, stops blinking
                        // and blanks the title unless it already shows the no_track string.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every handled state change redraws the rows so they can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev702818.app766183.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                            intent.getIntExtra("com.mivorio.dev702818.app766183.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev702818.app766183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track string. A non-empty text is
                    // blanked while the service is stopped and the title is not already no_track,
                    // matching how the Stopped state clears it.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev702818.app766183.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                } else if ("com.mivorio.dev702818.app766183.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev702818.app766183.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev702818.app766183.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaying is worked out before the playlist field is replaced, so it reflects the
            // service against the old list. For example, a service with no playlist counts as
            // playing it, while a service holding a different list or no service does not.
            if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                            ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static slot, and the stored
                // preferences override its repeat and shuffle modes before it is shown and saved
                // again.
                final Playlist pl = Audio280692_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        // isPlaying is true only with a non-null service, so this call is reached
                        // only when the service exists.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // After a reload, a service already paused on this playlist starts the time
                    // blinker.
                    if (audioService != null && isServicePlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Audio280692_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden after any expansion result, including one where the
                // manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusTag = intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    // valueOf throws for a tag that names no PlaylistStatus constant; only
                    // ERROR_EXPANDING is acted on, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread. Downloaded
     * files that should not be kept lose their flag, queued items are downloaded when auto-queue
     * is on, playing or streaming marks on other tracks become STOPPED, and the service's current
     * track is marked STREAMING, PLAYING or PAUSED. The result says whether anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio280692 activity;

        PlaylistCacheSyncTask(Audio280692 theActivity) {
            activity = theActivity;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // With no playlist or no cache service the task does nothing and returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CachePrefs.isCacheEnabled();
                boolean autoQueue = CachePrefs.isAutoQueue();
                if (activity.audioService != null) {
                    boolean isSamePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty(), and the isSamePlaylist checks below keep them from being
                    // treated as the current track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked once per item, so onStop's cancel stops the loop
                        // before the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // See if it should be kept in the cache
                                    boolean shouldKeep = keepFiles && activity.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!shouldKeep) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }

                                // If auto queue is enabled, queue "queued" items for download
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.trackType.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (! isSamePlaylist || ! isCurrentTrack) {
                                        // Only the current track may be marked as playing
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the keep-or-unflag check runs, because
                    // there is no current track to mark.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                if (activity.cacheService.getItem(url).downloaded) {
                                    // See if it should be kept in the cache
                                    boolean shouldKeep = keepFiles && activity.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(url)).exists();
                                    if (!shouldKeep) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist == null || activity.cacheService == null) {
                    // Haven't loaded them yet.
                    changed = false;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never touches the adapter; otherwise the rows are redrawn only when
            // some record changed.
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service plays this
     * playlist; when the service is prepared, the maximum, position and total time come from it,
     * and the progress loop starts if audio is playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00" instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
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
                        // Only user drags act; the service seeks only when it is playing this
                        // playlist, but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Tell the audio service to start playing this item.
                    Intent intent = new Intent(audioService.getActionPlay(), null,
                        Audio280692.this,
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev702818.app766183.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null,
                        Audio280692.this,
                        audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, Audio280692.this,
                        audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, previous and next go to it as rewind and
                // skip actions. Otherwise only the local index moves and the list is redrawn, and
                // no playback starts.
                if (isServicePlaying()) {
                    startService(new Intent(audioService.getActionRewind(), null,
                        Audio280692.this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Refresh the list to show the new current track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio280692.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlaying()) {
                    startService(new Intent(audioService.getActionSkip(), null,
                        Audio280692.this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Bump up the current index, then refresh the list.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio280692.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat mode cycles from off to repeat-one to repeat-all
                // to off again
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

}
