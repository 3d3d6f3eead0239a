/*
 * Runs an Android service that keeps an index of cached audio files and uses other services to
 * save and load that index, download files into the cache and delete them. Calls arrive through
 * the bound CacheIndex interface, public methods or start intents, and results come back as
 * broadcasts that three inner receivers turn into index updates and AudioCache broadcasts. The
 * current index lives in the cache field, which a completed load replaces, and the savingFile,
 * loadingFile and pendingFile fields tie each saver or loader reply to the request that caused it.
 * Switching index files is ordered: the loaded index is saved first, and the requested one is
 * loaded only after the saver answers. onCreate must run before any of this, since it installs the
 * status listener and registers the receivers.
 */
package com.mivorio.dev702818.app766183;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev702818.app766183.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheIndex by forwarding each index call to the cache field, with neutral defaults
 * once onDestroy has set that field to null.
 */
public class AudioCacheService extends Service implements CacheIndex {
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the index file whose contents are in cache; it is set only when a load succeeds, and
	 * empty means nothing has been loaded, so requestCache loads at once without saving first.
	 */
	private String loadedFile = "";
	/**
	 * A single slot for the file to load after the current save finishes; a later request replaces
	 * it.
	 */
	private String pendingFile = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Name handed to the saver for the save in flight; saver replies count only when their
	 * filename matches it, and it also blocks a second save of the same name.
	 */
	private String savingFile;
	/**
	 * Same role as savingFile for loader replies and repeated loads.
	 */
	private String loadingFile;
	private final Handler handler = new Handler();
	/**
	 * External listener, called after the status broadcast by the wrapper installed on the cache.
	 */
	private CacheListener listener;
	/**
	 * Replaced in onCreate when it is the shared static map, replaced again by each successful
	 * load, and set to null in onDestroy.
	 */
	private CacheIndex cache = new AudioCacheMap();

	/**
	 * From API 33 registration takes an export flag; RECEIVER_NOT_EXPORTED stops other apps from
	 * sending to these receivers, and older releases only have the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sends the whole index to AudioCacheSaver as an extra; the cast needs cache to be an
	 * AudioCacheMap, which onCreate and the loader receiver both provide. A null, empty or
	 * already-saving name does nothing.
	 */
	private void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.mivorio.dev702818.app766183.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(intent);
				// Don't clear pending here. If it happens to be the same as
				// pending, it will happen when we get a message from the
				// saver.
			}
		}
	}

	/**
	 * Starts AudioCacheLoader; the loaded map comes back through AudioCacheLoaderReceiver, which
	 * swaps it into cache.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				startService(intent);
				// Clearing pending here stops a later saver reply from loading the same file a
				// second time.
				if (filename.equals(pendingFile)) pendingFile = "";
			}
		}
	}

	/**
	 * Shared by the saver and loader receivers, so one CANCELLED action covers both kinds of
	 * operation.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, used when no message text is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev702818.app766183.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Each index query below returns an empty item, NONE, false or an empty string once onDestroy
	 * has cleared cache.
	 */
	@Override
	public final CacheItem getItem(String filename) {
		return cache != null ? cache.getItem(filename) : CacheItem.empty();
	}

	@Override
	public final boolean contains(String filename) {
		return cache != null ? cache.contains(filename) : false;
	}

	@Override
	public final boolean isCached(String filename) {
		return cache != null ? cache.isCached(filename) : false;
	}

	@Override
	public final CacheState getStatus(String filename) {
		return cache != null ? cache.getStatus(filename) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String filename) {
		return cache != null ? cache.getFilePath(filename) : "";
	}

	@Override
	public final String getFileName(String filename) {
		return cache != null ? cache.getFileName(filename) : "";
	}

	@Override
	public final String createFilePath(String filename) {
		return cache != null ? cache.createFilePath(filename) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/**
	 * Kept in the service and not passed to the cache, whose own listener is the wrapper that
	 * calls this one.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Each setter below is ignored once cache is null.
	 */
	@Override
	public final void setProgress(String filename, int progress) {
		if (cache != null) cache.setProgress(filename, progress);
	}

	@Override
	public final void setProgress(String filename, int progress,
			CacheState status) {
		if (cache != null) cache.setProgress(filename, progress, status);
	}

	@Override
	public final void setStatus(String filename, CacheState status) {
		if (cache != null) cache.setStatus(filename, status);
	}

	@Override
	public final void setPath(String filename, String path) {
		if (cache != null) cache.setPath(filename, path);
	}

	@Override
	public final void setFlag(String filename, boolean flag) {
		if (cache != null) cache.setFlag(filename, flag);
	}

	/**
	 * Switches the index to another file. For example, with loadedFile "a.dat", a request for
	 * "b.dat" sets pendingFile to "b.dat" and saves "a.dat", and the SAVED reply then loads
	 * "b.dat". A second request for "b.dat" during that save only rewrites pending, because
	 * saveCache skips "a.dat" while it is in flight. filename must not be null.
	 */
	public final void requestCache(String filename) {
		if (filename.length()>0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				pendingFile = filename; // overwrites any existing pendingFile
				saveCache(loadedFile);
			} else {
				// New and current values the same - just clear pending
				pendingFile = "";
			}
		}
	}

	/**
	 * The binder wraps this service, so bound clients call the CacheIndex methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<CacheIndex>(this);
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Installs a fresh index and its listener, then registers each of the three receivers once,
	 * guarded by null checks.
	 */
	@Override
	public void onCreate() {
		// Don't use the shared static index; start with a fresh one.
		if (cache == null || cache == AudioCacheMap.sharedInstance) {
			cache = new AudioCacheMap();
		}
		// Each status change is broadcast first and then passed to the external listener; the
		// loader receiver installs the same wrapper on every map it swaps in.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String filename, CacheState status) {
				broadcastStatus(filename, status);
				if (listener != null) listener.onStatusChanged(filename, status);
			}
		});
		// Downloader replies for all four outcomes go to one receiver that branches on the action.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev702818.app766183.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev702818.app766183.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev702818.app766183.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			/* Register for AudioCacheSaver messages */
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Resetting the in-flight name means no stale value can match a reply or block the
				// first save.
				saving = false;
				savingFile = "";
			}
		}
		// Loader replies for LOADED, CANCELLED and ERROR go to one receiver that branches on the
		// action.
		if (loaderReceiver == null) {
			/* Register for AudioCacheLoader messages */
			IntentFilter filter = new IntentFilter("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * Receivers are removed before the final save, so its reply is not handled here and no pending
	 * load can follow.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile first keeps the duplicate guard in saveCache from skipping the
			// final save.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Does nothing when no index was ever loaded, because saveCache ignores an empty name.
		saveCache(loadedFile);
		// After this every forwarded call sees a null cache and falls back to its default.
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	/**
	 * The status goes out as the enum's name string, not as the enum.
	 */
	final void broadcastStatus(String file, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev702818.app766183.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev702818.app766183.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 * Only a DOWNLOADING item gets a cancel request; QUEUED and other states are left alone. The
	 * status becomes CANCELLED later, when the downloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String filename) {
		if (cache != null) {
			if (filename != null && filename.length()>0) {
				final CacheState status = cache.getStatus(filename);
				if (status != CacheState.QUEUED) {
					if (status == CacheState.DOWNLOADING) {
						final Intent intent = new Intent("com.mivorio.dev702818.app766183.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
						intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", filename);
						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Returns false when cache is null, the name is empty, caching is disabled or the item is not
	 * cached.
	 */
	public final boolean deleteCachedFile(final String filename) {
		boolean success = false;
		if (cache != null) {
			if (filename != null && filename.length()>0) {
				if (CachePrefs.isCacheEnabled()) {
					if (isCached(filename)) {
						// success reports only that the entry was cached; the delete result is
						// reported by the DELETED or ERROR broadcast from the callback.
						success = true;
						final String path = getFilePath(filename);
						if (path != null && path.length()>0) {
							final File file = new File(path);
							if (file.exists()) {
								// Runs when FileDeleteTask reports its result.
								final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleted(boolean succeeded) {
										// Clearing the flag and going back to READY lets a later
										// download fetch the file again. The service's setters do
										// nothing once onDestroy has dropped the cache.
										if (succeeded) {
											setFlag(filename, false);
											setStatus(filename, CacheState.READY);
											Intent intent = new Intent();
											intent.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.DELETED");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", filename);
											intent.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", path);
											sendBroadcast(intent);
										} else {
											// The user-facing message names the path that could
											// not be removed.
											String message = getString(R.string.unable_to_delete_file, path);
											Intent intent = new Intent();
											intent.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.ERROR");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE", message);
											intent.putExtra("com.mivorio.dev702818.app766183.extra.FILE", filename);
											sendBroadcast(intent);
										}
									}
								});
								task.execute(path);
							} else {
								// If the file is gone, just fix the cache
								cache.setFlag(filename, false);
								cache.setStatus(filename, CacheState.READY);
							}
						}
					}
				}
			}
		}
		return success;
	}

	/**
	 * Returns true when the file is already present or a download was started, and false when
	 * cache is null, the URL is empty or caching is disabled.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {
		if (cache != null) {
			if (url != null && url.length()>0) {
				// For example, a cached URL with overwrite false and its file on disk becomes
				// READY with no download; if the file has gone missing, the code falls through and
				// downloads it again.
				if (!overwrite && cache.isCached(url)) {
					final String path = cache.getFilePath(url);
					final File file = new File(path);
					if (file.exists()) {
						// If the file already exists, set cache state without downloading
						cache.setStatus(url, CacheState.READY);
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", url);
						intent.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", path);
						intent.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", autoplay);
						sendBroadcast(intent);
						return true;
					}
				}
				if (CachePrefs.isCacheEnabled()) {
					// QUEUED is set before the downloader starts, so cancelDownload leaves the
					// item alone until DOWNLOADING arrives.
					cache.setStatus(url, CacheState.QUEUED);
					File dir = new File(cache.getCacheDirectory());
					// Makes sure the target directory exists; the result is ignored, since mkdirs
					// also returns false when the directory is already there.
					dir.mkdirs();
					String path = cache.createFilePath(url);
					cache.setPath(url, path);
					final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", url);
					intent.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", cache.getFilePath(url));
					intent.putExtra("com.mivorio.dev702818.app766183.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", autoplay);
					// The downloader always gets false here; the caller's overwrite flag only
					// skips the already-cached shortcut above.
					intent.putExtra("com.mivorio.dev702818.app766183.extra.OVERWRITE", false);
					// text/html is listed as unacceptable, so the downloader is told not to accept
					// an HTML response in place of audio.
					ArrayList<String>unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev702818.app766183.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Dispatches start intents; START and SET_ITEM only start the service, and unknown actions are
	 * ignored. START_NOT_STICKY keeps the system from restarting the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev702818.app766183.AudioCache.action.START")) {
			// Dummy
		} else if (action.equals("com.mivorio.dev702818.app766183.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
			// The default index file is used when the intent names none, and the same default
			// applies to LOAD_CACHE.
			if (filename == null || filename.length() == 0) filename = "com.mivorio.dev702818.app766183_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev702818.app766183.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.mivorio.dev702818.app766183_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev702818.app766183.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev702818.app766183.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev702818.app766183.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", false);
			// The result is dropped; callers learn the outcome from the broadcasts.
			download(url, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev702818.app766183.AudioCache.action.DELETE")) {
			final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
			deleteCachedFile(filename);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Turns downloader broadcasts into index updates and AudioCache broadcasts. URLs not in the
	 * current index are ignored. cache is used without a null check because onDestroy removes this
	 * receiver before clearing it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app766183.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
				if (filename != null && filename.length()>0) {
					if (cache.contains(filename)) {
						final String path = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.TO_PATH");
						cache.setStatus(filename, CacheState.DOWNLOADING);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", filename);
						broadcast.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", path);
						AudioCacheService.this.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.mivorio.dev702818.app766183.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
				if (filename != null && filename.length()>0) {
					if (cache.contains(filename)) {
						final String path = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.TO_PATH");
						// The flag is set before the status, so anything told about DOWNLOADED
						// already finds the item marked cached.
						cache.setFlag(filename, true);
						cache.setStatus(filename, CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", false);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.DOWNLOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FROM_URI", filename);
						broadcast.putExtra("com.mivorio.dev702818.app766183.extra.TO_PATH", path);
						broadcast.putExtra("com.mivorio.dev702818.app766183.extra.AUTOPLAY", autoplay);
						AudioCacheService.this.sendBroadcast(broadcast);
					}
				}
			} else if ("com.mivorio.dev702818.app766183.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
				if (filename != null && filename.length()>0) {
					if (cache.contains(filename)) {
						cache.setStatus(filename, CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev702818.app766183.FileDownloader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FROM_URI");
				if (filename != null && filename.length()>0) {
					if (cache.contains(filename)) {
						cache.setStatus(filename, CacheState.ERROR);
						final String errorMsg = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on under the FILE extra; without
						// one the generic error is sent.
						if (errorMsg != null && errorMsg.length()>0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FILE", errorMsg);
							AudioCacheService.this.sendBroadcast(broadcast);
						} else {
							AudioCacheService.this.broadcastError();
						}
					}
				}
			}
		}
	}
	/**
	 * Handles saver replies that match savingFile. Saved, cancelled and failed saves all clear the
	 * in-flight state and then start any pending load, so the index switch goes ahead even when
	 * the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length()>0) {
						// loadCache itself clears pendingFile when it matches, and the assignment
						// below also covers a load that loadCache skipped.
						AudioCacheService.this.loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					AudioCacheService.this.broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length()>0) {
						AudioCacheService.this.loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev702818.app766183.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					AudioCacheService.this.broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length()>0) {
						AudioCacheService.this.loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader replies that match loadingFile. Only LOADED changes cache and loadedFile;
	 * after a cancel or error the previous index and loadedFile stay in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The map from the loader replaces the whole index, so statuses held in the
					// old map are dropped.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev702818.app766183.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) pendingFile = "";
					// The new map arrives without the service's wrapper, so it is installed again
					// to keep status broadcasts working.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String filename,
								CacheState status) {
							broadcastStatus(filename, status);
							if (listener != null) listener.onStatusChanged(filename, status);
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev702818.app766183.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev702818.app766183.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(broadcast);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Cancelling a load leaves pendingFile as it is.
					AudioCacheService.this.broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev702818.app766183.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev702818.app766183.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					AudioCacheService.this.broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
}
