/*
 * Background service that loads, expands and saves a Playlist on LOAD, EXPAND and SAVE intents and
 * reports each outcome by broadcast. Those intents run one at a time on the IntentService worker
 * thread. CANCEL is caught in onStartCommand on the main thread, so it can mark the running loader
 * or expander cancelled at once. Each status change is written to shared preferences, so the
 * static status helpers work from any Context. The resulting playlist is kept in a static field.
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

public class Audio280692_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and callers. It is set by setCurrentPlaylist or after a successful
     * load or expand, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError copies this field into its intent, so it must be set before each error
     * broadcast. It is volatile because the worker thread writes it and onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread while
     * the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Set by CANCEL and never cleared, so after that every later LOAD or EXPAND on this instance
     * reports as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio280692_PlaylistManager() {
        super("Audio280692_PlaylistManager");
    }

    /**
     * Returns the current playlist or null if there isn't one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable or stale, or when
     * the load was cancelled. Each of these cases sets its own status except cancellation, which
     * leaves LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of the request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFinished()) {
                        //  Playlist is older than maxAgeMillis?
                        long age = currentTimeMillis - loader.lastModified;
                        // A maxAgeMillis of zero or less turns the check off. Example: with the
                        // default of 86400000 ms and a file written 25 hours ago, the age is
                        // 90000000 ms, which is over the limit, so the status becomes STALE and
                        // null is returned. A future timestamp, which gives a negative age, also
                        // counts as stale.
                        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than an instance field, so no service instance is needed.
     * It returns UNKNOWN before anything has been stored. valueOf throws if the stored text does
     * not name an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences s = wrapper.getSharedPreferences("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager", Context.MODE_PRIVATE);
        if (s != null && s.contains("STATUS")) {
            status = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each ends in ERROR_SAVING plus
     * an error broadcast. The return after PLAYLIST_SAVED keeps a successful save out of that
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences s = getSharedPreferences("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager", MODE_PRIVATE);
        if (s != null) {
            SharedPreferences.Editor e = s.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when they are non-null. Receivers tell failures
     * apart by the status extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the shared persisted status, so they reflect whichever job last wrote it.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus loadStatus = getStatus(wrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus loadStatus = getStatus(wrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * During a save the loader is left alone. Otherwise a loader that is still loading or saving
     * is marked cancelled, and an expander that reports running or finished is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isFinished())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * LOAD, EXPAND and SAVE each set an in-progress status first, so the status helpers reflect it
     * while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal overrides the result: the flag, a cancelled loader, or a
                    // cancelled expander left from an earlier EXPAND. A load cancelled after
                    // reading still reports CANCELLED_LOADING.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status that loadPlaylist set, such as STALE or NOT_FOUND, is
                            // sent along so the receiver knows why nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a setCurrentPlaylist call made during
                // expansion does not change the source.
                final Playlist ref = currentPlaylist;

                if (ref != null) {
                    final String playlistId = ref.id;
                    Playlist playlist = null;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns saving off even when the flag is set.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that arrived earlier stops the work before the build starts, and it
                    // is reported here.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ref.id);
                    } else {
                        if (ref != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field so that a CANCEL on the main thread can stop
                                // the build while it runs.
                                expander = new Playlist.Builder(ref.id, ref.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);

                                    Playlist.Builder builder = expander;
                                    // The new playlist keeps the source's id, title, timestamp,
                                    // filename, description and kind, and the four resource arrays
                                    // go to withEntries.
                                    builder.lastModified = ref.lastModified;
                                    builder.filename = ref.filename;
                                    builder.description = ref.description;
                                    builder.kind = ref.kind;
                                    playlist = builder
                                            .withEntries(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The early-cancel case is checked first because it leaves playlist null, so
                    // it would otherwise be reported a second time as ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before expanding began, and already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist, or the filename is missing, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev702818.app766183.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect during a
     * running job instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev702818.app766183.Audio280692.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag covers checks made later, and the loader and expander are marked
                // cancelled for a job that is already inside them.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued like any other intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
