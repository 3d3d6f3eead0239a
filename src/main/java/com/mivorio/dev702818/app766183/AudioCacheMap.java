/*
 * Keeps an insertion-ordered index from a track uri to its cache entry (path, state, downloaded
 * flag, progress). It is written to a versioned binary stream by the saver service, read back by
 * the loader service, and carried between them as a Parcel. All access to the map goes through
 * this object's lock, and setters create a missing entry first. Status changes are reported to a
 * single listener, which is called outside the lock.
 */
package com.mivorio.dev702818.app766183;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index itself: uri to entry. Synchronized, as sync tasks and receivers share it.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {
	/**
	 * writeTo writes this number first and readFrom rejects any other value, so a changed layout
	 * needs a new number.
	 */
	private static final int VERSION = 1;

	static AudioCacheMap sharedInstance;

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Fields come back in the order writeToParcel writes them: uri, path, state name,
			// downloaded as 0 or 1, then progress.
			for (int n = in.readInt(); n > 0; n--) {
				map.put(in.readString(), in.readString(), in.readString(), in.readInt() != 0, in.readInt());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * A linked map keeps insertion order, so the index is written and parceled in the order uris
	 * were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Overwrites every field of the entry; an unknown or null state name becomes NONE, so a single
	 * bad entry does not fail the whole load.
	 */
	private synchronized void put(String uri, String path, String state, boolean downloaded, int progress) {
		CacheItem item = entry(uri);
		item.path = path;
		try {
			item.state = CacheItem.CacheState.valueOf(state);
		} catch (IllegalArgumentException | NullPointerException e) {
			item.state = CacheItem.CacheState.NONE;
		}
		item.downloaded = downloaded;
		item.progress = progress;
	}

	/**
	 * The entry for the uri, created when missing.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			// A missing uri gets a fresh empty entry that stays in the map, so contains returns
			// true for it afterwards.
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String filename) {
		CacheItem item = items.get(filename);
		// A missing uri gives an empty item rather than null.
		return item != null ? item.copy() : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String filename) {
		return items.containsKey(filename);
	}

	@Override
	public synchronized boolean isCached(String filename) {
		CacheItem item = items.get(filename);
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String filename) {
		CacheItem item = items.get(filename);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String filename) {
		CacheItem item = items.get(filename);
		// Never null: a missing entry or path gives an empty string.
		return item != null && item.path != null ? item.path : "";
	}

	/**
	 * The stored file's name, else the url's last segment made safe, after a hash of the whole
	 * url so equal names from different places don't collide.
	 */
	@Override
	public synchronized String getFileName(String filename) {
		String path = getFilePath(filename);
		if (path.length() > 0) {
			// With a stored path, the name is its last segment.
			return path.substring(path.lastIndexOf('/') + 1);
		}
		String name = filename.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(filename.hashCode()) + "_" + name;
	}

	@Override
	public String createFilePath(String filename) {
		// Only computes the path; no entry is created or changed.
		return getCacheDirectory() + "/" + getFileName(filename);
	}

	/**
	 * The app's own folder on external storage, which needs no permission.
	 */
	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev702818.app766183/files/audio_cache";
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String filename, int progress) {
		entry(filename).progress = progress;
	}

	@Override
	public void setProgress(String filename, int progress, CacheItem.CacheState status) {
		// Progress and status are set in two separate locked steps, so a reader may see the new
		// progress before the new status.
		setProgress(filename, progress);
		setStatus(filename, status);
	}

	@Override
	public void setStatus(String filename, CacheItem.CacheState status) {
		CacheListener toTell;
		synchronized (this) {
			CacheItem item = entry(filename);
			// Setting the same state again returns early, so the listener only hears real changes.
			if (item.state == status) {
				return;
			}
			item.state = status;
			// The listener is read under the lock but called after it is released, so the callback
			// runs without holding this map's lock.
			toTell = listener;
		}
		if (toTell != null) {
			toTell.onStatusChanged(filename, status);
		}
	}

	@Override
	public synchronized void setPath(String filename, String path) {
		entry(filename).path = path;
	}

	@Override
	public synchronized void setFlag(String filename, boolean flag) {
		entry(filename).downloaded = flag;
	}

	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Layout: version, count, then for each entry the uri, path, state name, downloaded flag
		// and progress, which readFrom reads back in the same order.
		out.writeInt(VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			// writeUTF cannot take null, so a missing path is stored as empty and reads back as an
			// empty string, not null.
			out.writeUTF(item.path != null ? item.path : "");
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		// Any other version throws IOException, which the loader turns into an ERROR broadcast.
		if (in.readInt() != VERSION) {
			throw new IOException("Unknown cache index version");
		}
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or below reads no entries.
		for (int n = in.readInt(); n > 0; n--) {
			map.put(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean(), in.readInt());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Unlike writeTo, no version is written, and a null path stays null through the Parcel.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.progress);
		}
	}
}
