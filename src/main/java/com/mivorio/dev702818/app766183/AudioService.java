/*
 * Plays playlist items through one AudioPlayer at a time, keeps a PlaybackState, mirrors that
 * state into the shared Playlist and broadcasts it within the app. Start intents carry PLAY,
 * PAUSE, SKIP, STOP and REWIND, and a bound screen sets the Playlist and queries position and
 * mode. Loading an item releases the old player, requests focus, sets the source and prepares
 * asynchronously. onPrepared then starts playback, onCompletion advances or stops, and onError
 * retries streams. Focus changes pause, duck or resume playback, and the foreground notification
 * follows the state.
 */
package com.mivorio.dev702818.app766183;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands over, driven by start intents, and reports each
 * change with broadcasts. Runs in the foreground while preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused;

		/**
		 * The state of this name, or null when the name is missing or no state's, as a
		 * STATE_CHANGED broadcast from elsewhere may send it.
		 */
		static PlaybackState parse(String name) {
			try {
				return valueOf(name);
			} catch (IllegalArgumentException | NullPointerException e) {
				return null;
			}
		}
	}

	enum FocusState { NONE, GAINED }

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Null when nothing is loaded, and after a stop or a failure.
	 */
	AudioPlayer player;
	/**
	 * Changed only through setPlaybackState, which also copies it into the playlist and broadcasts
	 * it.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/**
	 * GAINED only after the system granted focus; startPlayer does nothing while it is NONE.
	 */
	FocusState focusState = FocusState.NONE;
	AudioFocusHelper focusListener;
	/**
	 * Failed prepares of the current item in a row.
	 */
	int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Set when playback paused for a transient focus loss, so the next gain resumes it; a user
	 * pause clears it.
	 */
	private boolean autoResume;
	/**
	 * True when the loaded source is an http(s) URL; it enables retries in onError.
	 */
	private boolean streaming;
	/**
	 * Kept across players, so a ducked or restored volume also applies to the next player when it
	 * starts.
	 */
	private float volume = 1.0f;
	/**
	 * Read only while no playlist is set; otherwise the playlist's own mode is used.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * Built once and reused, so abandoning focus on API 26 and later passes the same request that
	 * was granted.
	 */
	private AudioFocusRequest focusRequest;

	public String getActionPlay() {
		return "com.mivorio.dev702818.app766183.audio.action.PLAY";
	}

	public String getActionPause() {
		return "com.mivorio.dev702818.app766183.audio.action.PAUSE";
	}

	public String getActionStop() {
		return "com.mivorio.dev702818.app766183.audio.action.STOP";
	}

	public String getActionSkip() {
		return "com.mivorio.dev702818.app766183.audio.action.SKIP";
	}

	public String getActionRewind() {
		return "com.mivorio.dev702818.app766183.audio.action.REWIND";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so focus can be requested as soon as the first item loads.
		focusListener = new AudioFocusHelper(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				play(intent);
			} else if (getActionPause().equals(action)) {
				pause(true);
			} else if (getActionSkip().equals(action)) {
				skip();
			} else if (getActionStop().equals(action)) {
				stop();
			} else if (getActionRewind().equals(action)) {
				rewind();
			}
		}
		// NOT_STICKY: a service killed by the system is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing the player and focus here also covers a destroy that did not go through
		// stop().
		releasePlayer();
		abandonAudioFocus();
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX of the playlist: resumes it when paused on it, carries on when playing it.
	 * Without a playlist, only resumes the current item.
	 */
	void play(Intent intent) {
		// Without a playlist the index is ignored; otherwise a missing TRACK_INDEX means the
		// playlist's current index.
		int index = playlist == null ? 0 : intent.getIntExtra("com.mivorio.dev702818.app766183.extra.TRACK_INDEX", playlist.getCurrentIndex());
		AudioItem item = playlist == null ? currentItem : playlist.getItem(index);
		// Example: paused on track 2 and asked for track 2, playback resumes at the same position;
		// asked for track 3, that track loads afresh.
		if (item != null && item.isSameItem(currentItem) && player != null) {
			if (state == PlaybackState.Paused) {
				setPlaybackState(PlaybackState.Playing);
				updateNotification(getNowPlayingText());
				startPlayer();
				return;
			}
			// A second PLAY for the item being prepared or played is ignored rather than
			// restarting it.
			if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
				return;
			}
		}
		// Without a playlist there is nothing else to load, so a stopped current item stays
		// stopped.
		if (playlist == null) {
			return;
		}
		// The playlist index moves before load, so it already points at the new item when
		// TRACK_CHANGED goes out.
		playlist.setCurrentIndex(index);
		load(item);
	}

	void playUrl(Intent intent) {
		String uri = intent.getDataString();
		// A uri without http(s) is treated as a file path; a null data string goes to load(null),
		// which reports Stopped.
		load(uri == null ? null : new AudioItem(uri, null, null,
				AudioItem.isHttp(uri) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE));
	}

	void pauseIfPlaying() {
		if (state == PlaybackState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (state == PlaybackState.Paused) {
			play(intent);
		}
	}

	/**
	 * Releases the old player and prepares the item; the title goes out before Preparing.
	 */
	private void load(AudioItem item) {
		// The old player is released first, so its sound and callbacks end before currentItem
		// changes.
		releasePlayer();
		currentItem = item;
		broadcast(new Intent("com.mivorio.dev702818.app766183.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.mivorio.dev702818.app766183.extra.NOW_PLAYING_TEXT", item == null ? "" : getNowPlayingText()));
		broadcast(new Intent("com.mivorio.dev702818.app766183.broadcast.TRACK_CHANGED"));
		// A null item only clears the text and reports Stopped; focus and the notification are
		// left as they are.
		if (item == null) {
			setPlaybackState(PlaybackState.Stopped);
			return;
		}
		// Focus is asked for before preparing; if it is refused, preparation still runs but
		// startPlayer will not start sound.
		requestAudioFocus();
		player = new AudioPlayer(this, this);
		try {
			String source = player.setSource(playlist != null ? playlist.folder : null, item);
			// Decided from the source actually used, so an asset or a local file never counts as
			// streaming.
			streaming = AudioItem.isHttp(source);
			onSourceLoaded(source);
			setPlaybackState(PlaybackState.Preparing);
			updateNotification(getNowPlayingText());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad path, a missing asset or an unsupported source ends in fail, which reports
			// ERROR and Stopped.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		releasePlayer();
		broadcast(new Intent("com.mivorio.dev702818.app766183.broadcast.ERROR")
				.putExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE", message));
		setPlaybackState(PlaybackState.Stopped);
		// true removes the notification as well, since nothing is playing.
		stopForeground(true);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// A successful prepare resets the retry budget for the next error.
		retryCount = 0;
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText());
		startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackCompleted();
		onPlaybackEvent("complete", getPosition());
		// When advance returns false, playback stops instead of loading another item.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			load(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	/**
	 * A stream is tried again up to three times; anything else is reported at once.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Example: a stream failing four times in a row is reloaded three times and fails on the
		// fourth error; a local file fails on the first.
		if (streaming && retryCount < 3) {
			retryCount++;
			load(currentItem);
		} else {
			fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
		}
		// Returning true tells MediaPlayer the error was handled, so it does not also call
		// onCompletion.
		return true;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getFocusRequest() {
		if (focusRequest == null) {
			// Delayed gain is accepted, so a grant that comes later arrives as a GAIN change
			// through focusListener.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setOnAudioFocusChangeListener(focusListener).build();
		}
		return focusRequest;
	}

	void requestAudioFocus() {
		// API 26 and later use the request object and older releases the listener form; focus
		// already held is not requested again.
		if (focusState != FocusState.GAINED && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.requestFocus(getFocusRequest()) : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
			focusState = FocusState.GAINED;
		}
	}

	void abandonAudioFocus() {
		// Focus is released only while held; if the system refuses the abandon, the state stays
		// GAINED.
		if (focusState == FocusState.GAINED && focusListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.abandonFocus(getFocusRequest()) : focusListener.abandonFocus())) {
			focusState = FocusState.NONE;
		}
	}

	/**
	 * Called by the focus listener. A transient loss remembers whether to resume on the gain.
	 */
	void onFocusChange(int change) {
		if (change == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.GAINED;
			// Regaining focus restores full volume after ducking.
			setVolume(1.0f);
			if (autoResume && state == PlaybackState.Paused) {
				setPlaybackState(PlaybackState.Playing);
				startPlayer();
			}
			autoResume = false;
		} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			// Ducking lowers the volume to a tenth and keeps playing.
			setVolume(0.1f);
		} else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// wasPlaying must be read before pause changes the state.
			boolean wasPlaying = state == PlaybackState.Playing;
			focusState = FocusState.NONE;
			pause(false);
			// Only a transient loss while playing resumes later; after a permanent loss, or when
			// already paused, playback stays paused.
			autoResume = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && wasPlaying;
		}
	}

	private void setVolume(float volume) {
		this.volume = volume;
		if (player != null) {
			player.setVolume(volume);
		}
	}

	void startPlayer() {
		// Without focus or a player the call does nothing.
		if (focusState == FocusState.NONE || player == null) {
			return;
		}
		// The stored volume is applied on each start, because a new player begins at full volume.
		player.setVolume(volume);
		player.start();
		onPlayStarted();
		onPlaybackEvent("play", getPosition());
	}

	void pause(boolean userRequested) {
		// Only a playing player is paused; pausing while preparing, paused or stopped does
		// nothing.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			// false drops foreground status but leaves the notification showing.
			stopForeground(false);
			onPlayPaused();
			onPlaybackEvent("pause", getPosition());
			// A user pause must not be undone by a later focus gain.
			if (userRequested) {
				autoResume = false;
			}
		}
	}

	void skip() {
		// Nothing happens when the playlist cannot move on.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			load(playlist.getCurrentItem());
		}
	}

	void rewind() {
		if (playlist != null && playlist.previous()) {
			load(playlist.getCurrentItem());
		}
	}

	/**
	 * Ends playback; the service lives on while a screen is bound to it.
	 */
	void stop() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		// Focus is given up after the player is released, so other apps can play.
		abandonAudioFocus();
		stopForeground(true);
		onPlayStopped();
		onPlaybackEvent("stop", 0);
		stopSelf();
	}

	/**
	 * Records the state in the service and its playlist, and broadcasts it with the current item.
	 */
	void setPlaybackState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		// STATE carries the enum name and PLAYER_TYPE is always 0. PLAYBACK_STATE carries
		// getPlayingState or getPausedState, and 1 for Stopped and Preparing.
		broadcast(new Intent("com.mivorio.dev702818.app766183.broadcast.STATE_CHANGED")
				.putExtra("com.mivorio.dev702818.app766183.extra.STATE", state.name())
				.putExtra("com.mivorio.dev702818.app766183.extra.PLAYER_TYPE", 0)
				.putExtra("com.mivorio.dev702818.app766183.extra.PLAYBACK_STATE", state == PlaybackState.Playing
						? getPlayingState() : state == PlaybackState.Paused ? getPausedState() : 1)
				.putExtra("com.mivorio.dev702818.app766183.extra.CURRENT_ITEM", currentItem));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Restricting the broadcast to this package keeps it inside the app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Shows the foreground notification with the given text; it opens the playlist's screen.
	 */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created on every update; creating one with an existing id changes
			// nothing.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		// Without an owner class name, tapping the notification opens nothing.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
		}
		// Called on entering Preparing and Playing, which also replaces the shown text.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Media session state codes while playing and paused.
	 */
	int getPlayingState() {
		return 3;
	}

	int getPausedState() {
		return 2;
	}

	/**
	 * Subclass hooks called at the matching points of playback; they do nothing here.
	 */
	protected void onPlaybackEvent(String event, long position) {
	}

	protected void onSourceLoaded(String sourcePath) {
	}

	protected void onPlayStarted() {
	}

	protected void onPlayPaused() {
	}

	protected void onPlayStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the given object, so a screen and the service share its index and state.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public int getPosition() {
		// -1 whenever the state is not Playing or Paused, for example while Preparing.
		return isPrepared() && player != null ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() && player != null ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Playing or paused, so position and duration are known.
	 */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * True while the source is read from the network.
	 */
	public boolean isStreaming() {
		// False after a stop or a failure, even if the last source was a URL.
		return streaming && player != null;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int position) {
		// Seeks only a prepared, finite source, then broadcasts POSITION_CHANGED with the target
		// in milliseconds.
		if (isPrepared() && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(position);
			onPlaybackEvent("seek", position);
			broadcast(new Intent("com.mivorio.dev702818.app766183.broadcast.POSITION_CHANGED")
					.putExtra("com.mivorio.dev702818.app766183.extra.SEEK_POSITION", position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Stored in both places; getRepeatMode prefers the playlist's value.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist the mode is SEQUENTIAL.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
