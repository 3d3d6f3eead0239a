/*
 * A soundboard playback service that fills in the hooks of AudioService: its action strings,
 * playing and paused state codes, a binder and its own audio focus handling. Start intents are
 * sent by action to the base play, pause, skip, stop and rewind methods, or to the URL and
 * conditional ones. When the player is prepared, the state becomes Playing, the notification shows
 * the now-playing text, and playback starts. Focus is requested and abandoned through
 * focusListener, with an AudioFocusRequest on Android O and newer and a plain focus type before
 * that, and focusState records whether focus is held.
 */
package com.mivorio.dev702818.app766183;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built on first use by getFocusRequest and then reused, so abandoning focus passes the same
	 * object that requested it.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	protected final void onPlaybackEvent(String event, long position) {
	}

	@Override
	final int getPlayingState() {
		return 1;
	}

	@Override
	final int getPausedState() {
		return 2;
	}

	@Override
	protected final void onSourceLoaded(String sourcePath) {
	}

	@Override
	public final String getActionPlay() {
		return "com.mivorio.dev702818.app766183.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause() {
		return "com.mivorio.dev702818.app766183.soundboard.action.PAUSE";
	}

	@Override
	public final String getActionStop() {
		return "com.mivorio.dev702818.app766183.soundboard.action.STOP";
	}

	@Override
	public final String getActionSkip() {
		return "com.mivorio.dev702818.app766183.soundboard.action.SKIP";
	}

	@Override
	public final String getActionRewind() {
		return "com.mivorio.dev702818.app766183.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getFocusRequest() {
		if (this.focusRequest == null) {
			// This is the same focus kind that requestFocus gets on older releases.
			this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener).build();
		}
		return this.focusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		// focusState changes only when focus was held and the abandon call reports success;
		// otherwise it stays GAINED, so a later call tries again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (this.focusState == AudioService.FocusState.GAINED && this.focusListener != null
					&& this.focusListener.abandonFocus(getFocusRequest())) {
				this.focusState = AudioService.FocusState.NONE;
			}
		}
		else if (this.focusState == AudioService.FocusState.GAINED && this.focusListener != null && this
				.focusListener.abandonFocus()) {
			this.focusState = AudioService.FocusState.NONE;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(AudioService.PlaybackState.Playing);
		// For now-playing text "Bell" this builds "Bell (X)", where X is the
		// audio_notification_playing string.
		updateNotification(getNowPlayingText() + " " + "(" + getString(
				com.mivorio.dev702818.app766183.R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored, and an action that matches none of the branches does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				play(intent);
			}
			else if (getActionPause().equals(action)) {
				pause(true);
			}
			else if (getActionSkip().equals(action)) {
				skip();
			}
			else if (getActionStop().equals(action)) {
				stop();
			}
			else if (getActionRewind().equals(action)) {
				rewind();
			}
			else if ("com.mivorio.dev702818.app766183.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			else if ("com.mivorio.dev702818.app766183.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev702818.app766183.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// If the process is killed, the service is not recreated until a new start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	final void play(Intent intent) {
		// A sound that is already playing starts over from the beginning.
		if (this.state == AudioService.PlaybackState.Playing && this.player != null && this.player
				.supports(AudioPlayer.Capability.SEEK_TO)) {
			this.player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	protected final void onPlayStarted() {
	}

	@Override
	protected final void onPlayPaused() {
	}

	@Override
	protected final void onPlayStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The request is skipped while focus is already GAINED, so repeated play calls don't
			// ask twice; a request that returns false leaves focusState unchanged.
			if (this.focusState != AudioService.FocusState.GAINED && this.focusListener != null && this.focusListener
					.requestFocus(getFocusRequest())) {
				this.focusState = AudioService.FocusState.GAINED;
			}
		}
		else if (this.focusState != AudioService.FocusState.GAINED && this.focusListener != null && this.focusListener
				.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
			this.focusState = AudioService.FocusState.GAINED;
		}
	}
}
