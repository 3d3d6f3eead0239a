/*
 * Runs playlist load, expand and save requests on a background worker thread, reports each outcome
 * by a broadcast, and records a status name in shared preferences. LOAD, EXPAND and SAVE intents
 * are handled one at a time in onHandleIntent, while CANCEL is acted on in onStartCommand on the
 * main thread so it can flag the running loader or builder mid-task. The loaded or expanded
 * playlist is kept in a static field shared by every instance, so EXPAND and SAVE only work after
 * a successful LOAD or a call to setCurrentPlaylist. Every status change goes through setStatus,
 * and the static is* helpers read it back from preferences.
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

/**
 * Each instance stops once its queue is empty, so anything that must outlive a request lives in
 * the static field or in preferences.
 */
public class Audio280694_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts; CANCEL is the only one handled outside the worker thread.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.action.CANCEL"; 
	/**
	 * Extras read from requests or written into result broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev702818.app766183.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev702818.app766183.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev702818.app766183.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev702818.app766183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev702818.app766183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev702818.app766183.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev702818.app766183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Result broadcasts, all sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager.broadcast.ERROR";	
	/**
	 * Preference file and key holding the name of the last PlaylistStatus set.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev702818.app766183.Audio280694.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";	
	
    /**
     * Static so the playlist survives between service instances; replaced only by a successful
     * load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; 	
	/**
	 * The loader, expander, status and cancelled fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * In-memory copy of the last status, read when building error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Set by CANCEL and never cleared, so later LOAD or EXPAND requests queued on this instance
	 * are also reported as cancelled.
	 */
	private volatile boolean cancelled;	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Returns the stored status of the playlist manager
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
    	// A missing key gives UNKNOWN; stored values are only ever written by setStatus using
    	// name(), so valueOf can map them back.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;  	
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		// Reads the persisted status, so it reflects work done by a service instance that may be
		// running or may already have stopped.
		switch (Audio280694_PlaylistManager.getStoredStatus(contextWrapper)) {
			case EXPANDING: expanding = true;
			break;
			default: break;
		}			
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		switch (Audio280694_PlaylistManager.getStoredStatus(contextWrapper)) {
			case LOADING: loadingOrExpanding = true;
			break;
			case EXPANDING: loadingOrExpanding = true;
			break;
			default: break;
		}			
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		switch (Audio280694_PlaylistManager.getStoredStatus(contextWrapper)) {
			case SAVING: savingOrExpanding = true;
			break;
			case EXPANDING: savingOrExpanding = true;
			break;
			default: break;
		}			
		return savingOrExpanding;
	}
	
	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio280694_PlaylistManager() {
		super("Audio280694_PlaylistManager");
	}
	 
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation sets the flags directly so a task already running on the worker thread sees
		// them; the intent is still queued by super, and onHandleIntent ignores it.
		if(intent != null) {
			String action = intent.getAction();
		    if(ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if(this.loader != null) this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    	if(this.expander != null) this.expander.cancel();
		    	this.stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	        
	@Override
	public void onDestroy() {
		// An active save is not cancelled, so the file write can complete; otherwise a loader that
		// is still loading or saving is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(this.expander != null && (this.expander.isRunning() || this.expander.isFinished())) {
			this.expander.cancel();			
		}
		super.onDestroy();
	}
	
    /*
     * Loads the specified playlist file unless its age exceeds maxAgeMillisecs (no limit if maxAgeMillisecs <= 0)
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {					
		Playlist playlist = null;		
		// Stored in the field before loading so a concurrent CANCEL or onDestroy can reach this
		// loader.
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				long startTime = System.currentTimeMillis();
			    this.loader.load(this, playlistFileName);				    
				// The file is read only when the loader is neither cancelled nor finished.
				// Example: startTime 10,000,000 and lastModified 9,000,000 give an age of
				// 1,000,000 ms, within the default 86,400,000, so the playlist is read and marked
				// FRESH. A negative age counts as stale when a limit is set. If cancelled, null is
				// returned and the status stays LOADING.
				if(!this.loader.isCancelled() && !this.loader.isFinished()) {					
					long age = startTime - this.loader.lastModified;
				    if(maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
				    	playlist = this.loader.read(this);
				    	this.setStatus(PlaylistStatus.FRESH);				    	
				    } else {						
				    	this.setStatus(PlaylistStatus.STALE);
				    }
				}    
			} catch (FileNotFoundException e) {			
				// A missing file yields NOT_FOUND and a null playlist rather than an error.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {				
				// Error loading from file
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
    }
    
    /*
     * Saves the specified playlist under the given file name
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist or a null or empty file name skips straight to ERROR_SAVING.
        if((playlist != null) && (playlistFileName != null && !"".equals(playlistFileName))) {
        	// SAVING is set before the loader is replaced so onDestroy will not cancel the write.
        	this.setStatus(PlaylistStatus.SAVING);
        	// Replaces any loader left from a previous load.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if(this.loader != null) {
	        	try {
	        		this.loader.save(this, playlistFileName);
	        		this.setStatus(PlaylistStatus.SAVED);	
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);										
	    			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
	    			this.sendBroadcast(broadcastIntent);
	        		// Returns early so that only invalid arguments or an IOException reach the
	        		// error tail below.
	        		return;
				} catch (IOException e) {
					// Error saving to file
					e.printStackTrace();
				}
        	}	
        }
    	this.setStatus(PlaylistStatus.ERROR_SAVING);   
    	this.broadcastError(playlistFileName, null);
    }
    
	/*
	 * Set the current status of the playlist manager
	 */
	private void setStatus(PlaylistStatus playlistStatus) {		
		// commit writes synchronously, so getStoredStatus sees the new value as soon as this
		// returns.
		this.status = playlistStatus; 
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null) {
    			editor.putString(KEY_STATUS, playlistStatus.name());
    			editor.commit();
    		}
    	}  	
	}
	
	/*
	 * Broadcasts the current status when loading, expanding or saving the playlist failed or was cancelled
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);										
		// The status comes from the field, so callers must call setStatus before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());		
		if(playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
		
    /*
     * Handles the load, expand and save requests
     */		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so every LOAD request passes
				// through this status.
				this.setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 24 hours (24 × 60 × 60 × 1000 ms); zero or a negative value
				// disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, // name
						86400000L); // default
				if (playlistFileName != null && !"".equals(playlistFileName)) {					
					Playlist playlist = this
							.loadPlaylist(playlistFileName, maxAgeMillisecs);
					// The load counts as cancelled if the service flag, the loader or the expander
					// says so.
					if (!this.cancelled
							&& (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										playlistFileName);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when the file was stale or missing or failed to read; the
							// status in the broadcast says which.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent
									.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFileName);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFileName, null);
					}
				} else {
					// A missing or empty file name is reported as a loading error.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String originalPlaylistId = null;
				// Expanding needs an existing playlist; without one the request fails with no
				// playlist id.
				if(currentPlaylist != null) {
					originalPlaylistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, // name
							0); // default
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, // name
							0); // default
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, // name
							0); // default
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, // name
							0); // default
					final String playlistFileName = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving after expanding is honoured only when the file name is given and not the
					// empty string.
					if (playlistFileName != null && !"".equals(playlistFileName)) {
						save = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, // name
								false); // default
					}
					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
						playlist = null;
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id and title and is
							// kept in the field so a cancel can reach it.
							this.expander = new Playlist.Builder(
									currentPlaylist.id,
									currentPlaylist.title);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] types = resources
										.getStringArray(trackTypesResId);
								// Carries over the current playlist's settings so the expanded
								// playlist keeps them.
								this.expander.audioEnabled = currentPlaylist.audioEnabled;
								this.expander.videoEnabled = currentPlaylist.videoEnabled;
								this.expander.options = currentPlaylist.options;
								this.expander.advertEvery = currentPlaylist.advertEvery;
								playlist = this.expander
										.withEntries(files, titles,
												descriptions, types)
										.build();
							}
						}
					}
					// The CANCELLED_EXPANDING status set above marks the early cancel, so it is
					// not reported a second time.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding began, and already reported above.
					} else if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);												
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// is sent.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread after the broadcast, moving the
						// stored status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							this.savePlaylist(playlist, playlistFileName);
						}
					} else {
						// Reached when resources were unavailable or the builder produced no
						// playlist.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);						
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);						
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null shared playlist or a missing file name makes savePlaylist report
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}   
}
