/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * records each phase under the "STATUS" key of its private SharedPreferences and reports each
 * outcome by broadcast. LOAD reads a file through Playlist.PlaylistLoader and checks the file's
 * age. EXPAND rebuilds the static currentPlaylist from four string-array resources through
 * Playlist.Builder, then may save it. SAVE writes currentPlaylist to a file. CANCEL acts in
 * onStartCommand on the main thread, setting volatile fields and loader or builder state that the
 * worker checks after each step.
 */
package com.mivorio.dev702818.app766183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280693_PlaylistManager extends IntentService {
	
	/**
	 * Kept in memory and in preferences by setStatus. It is volatile because the worker writes it
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read by the worker once a load or build returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the worker's current loader or builder so the main thread can cancel it mid-job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	
	/**
	 * Static, so the playlist outlives the service instance and other classes reach it through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio280693_PlaylistManager() {
		super("Audio280693_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Reads the persisted status, so callers need no binding, and gives UNKNOWN when the key is
	 * absent. Enum.valueOf throws IllegalArgumentException on a stored name that is not a
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would only see it after the current job ends.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues every intent, CANCEL included, and onHandleIntent ignores a
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running load is cancelled, but not while the status is SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isSaving() || loader.isLoading())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isFinished())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours. A value of 0 or less
				// turns the age check off in loadPlaylist.
				final long cacheMaxAgeMillis = intent.getLongExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, cacheMaxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// late CANCEL is thrown away.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}					
					} else {
						// A null result without cancellation leaves the status set in loadPlaylist
						// (STALE, NOT_FOUND, ERROR_LOADING, or LOADING). It is sent so receivers
						// can tell these cases apart.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the static field.
				Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME");
					// A missing or empty file name turns saving off even when the flag is set.
					final boolean saveAfterExpanding = (fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building, so a CANCEL arriving mid-build
							// can stop this builder. Metadata is copied over from the current
							// playlist.
							expander = new Playlist.Builder(p.id, p.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.lastModified = p.lastModified;
								expander.description = p.description;
								expander.title = p.title;
								expander.author = p.author;
								result = expander.withEntries(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding began, and already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast. savePlaylist then moves the
						// status to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(result, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist turns a null playlist or a missing name into ERROR_SAVING with an
				// error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when loading left the loader neither cancelled nor finished and the
	 * file is new enough. Age is measured from the time taken before load. For example, with a
	 * limit of 86400000 and lastModified two days earlier, age is 172800000, so the status becomes
	 * STALE and the result is null. A negative age, from a future lastModified, also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String fileName, long cacheMaxAgeMillis) {
		Playlist result = null;
		final boolean checkAge = cacheMaxAgeMillis > 0;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// If either flag is set, the status stays LOADING and the result stays null.
				if (!loader.isCancelled() && !loader.isFinished()) {
					final long age = currentTime - loader.lastModified;
					if (checkAge && (age < 0 || age > cacheMaxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that onDestroy sees isSaving on this save.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				// Returning here skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it stands, so setStatus must run first. File name and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev702818.app766183.Audio280693.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) broadcast.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
