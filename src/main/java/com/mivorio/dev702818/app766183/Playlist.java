package com.mivorio.dev702818.app766183;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items. The index is the display position; shuffle only changes the play order.
 */
public class Playlist {
	private static final boolean DEBUG = false;

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * MANUAL is the user pressing next; COMPLETED is the end of a track.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	public String description;
	public String author;
	public String kind;
	public String filename;
	public long lastModified;
	public boolean audioEnabled;
	public boolean videoEnabled;
	public int options;
	public int advertEvery;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex only accepts valid indexes, while Builder sets it
	 * directly to 0 or -1.
	 */
	private int currentIndex = -1;
	/**
	 * Display indexes in play order, or null for the display order.
	 */
	private int[] order;

	/**
	 * True if any entry of the two parallel arrays must be expanded over the network.
	 */
	static boolean needsExpansion(Context context, int typesResId, int filesResId) {
		// Only the files array sets the count; a shorter types array gives null for the missing
		// types, and the loop returns at the first expandable entry.
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	static boolean isDebugEnabled() {
		return DEBUG;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indexes, including -1, give null instead of throwing, so getCurrentItem is
		// null while there is no current track.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An invalid index is ignored and the current index stays as it was.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with isSameItem and returns the first match, or -1.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		// A null uri skips the loop and gives -1; matching is exact string equality on each item's
		// uri.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The item's uri, which is also its key in the audio cache.
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The same logical list: equal ids.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even another list whose id is also null.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same list with the same tracks in the same display order.
	 */
	public boolean matches(Playlist other) {
		// && binds before ||, so the same object matches at once; otherwise both the id and the
		// track sequence must agree.
		return other == this || isSamePlaylist(other) && hasSameTracks(other);
	}

	public boolean hasSameTracks(Playlist other) {
		// Sizes are compared first, so other.getItem(i) in the loop always gets an index in range.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!getItem(i).isSameItem(other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public void shuffle() {
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is kept out of the pool; when currentIndex is -1, every index goes
			// in.
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, new Random());
		order = new int[items.size()];
		int n = 0;
		// Example: four items with currentIndex 2 give rest [0, 1, 3]; a shuffle to [3, 0, 1]
		// makes the order [2, 3, 0, 1], so the current track stays first in play order.
		if (isValidIndex(currentIndex)) {
			order[n++] = currentIndex;
		}
		for (int i : rest) {
			order[n++] = i;
		}
	}

	private int[] playOrder() {
		// The sequential order is rebuilt as 0..size-1 on every call and never stored, so order
		// keeps any earlier shuffle if the mode returns to SHUFFLE.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			int[] sequential = new int[items.size()];
			for (int i = 0; i < sequential.length; i++) {
				sequential[i] = i;
			}
			return sequential;
		}
		// A stored order is reused only while its length equals the item count; a missing or stale
		// one is replaced by a fresh shuffle around the current track.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	private int playPosition(int[] playOrder) {
		// Linear search for currentIndex that gives -1 when there is no current track; advance
		// then lands on play position 0 and previous on the last one.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end it wraps for MANUAL or ALL_TRACKS, and
	 * otherwise returns false. ONE_TRACK stays on the track unless the user asked for the next.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// With ONE_TRACK, a COMPLETED advance replays the current track by returning true without
		// moving; with no valid current track, it falls through to a normal step.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		int next = playPosition(playOrder) + 1;
		// Example: order [2, 3, 0, 1] with currentIndex 1 gives position 3 and next 4. COMPLETED
		// with OFF returns false and keeps index 1, while MANUAL or ALL_TRACKS wraps to play
		// position 0, which is index 2.
		if (next >= playOrder.length) {
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = playOrder[next];
		return true;
	}

	/**
	 * Moves one track back in play order, wrapping to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		int position = playPosition(playOrder) - 1;
		// Repeat mode is not consulted, so this always wraps: three items in sequence with
		// currentIndex 0 give position -1 and move to index 2.
		currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
		return true;
	}

	/**
	 * Builds a playlist from four parallel arrays, fetching podcast feeds over HTTP, so build()
	 * must not run on the main thread when an entry is expandable.
	 */
	public static class Builder {
		/**
		 * build() copies these public settings one by one into the Playlist, so a field added here
		 * must also be copied there.
		 */
		public String playlistId;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String title;
		public String description;
		public String author;
		public String kind;
		public String filename;
		public long lastModified;
		public boolean audioEnabled;
		public boolean videoEnabled;
		public int options;
		public int advertEvery;
		public String folder = "audio";

		/**
		 * Empty by default, so build() without entries returns an empty playlist rather than null.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		private enum State { IDLE, RUNNING, FINISHED, CANCELLED }

		/**
		 * Volatile so that a cancel() from another thread is seen by the loops in build() and
		 * fetchPodcast().
		 */
		private volatile State state = State.IDLE;
		/**
		 * Non-null only while a feed request is open, so cancel() can disconnect it.
		 */
		private volatile HttpURLConnection connection;

		public Builder(Context context) {
		}

		public Builder(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			// All four arrays are read from resources at once and passed to withEntries in the
			// same order.
			return withEntries(context.getResources().getStringArray(filesResId),
					context.getResources().getStringArray(titlesResId),
					context.getResources().getStringArray(descriptionsResId),
					context.getResources().getStringArray(typesResId));
		}

		public Builder withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The arrays are kept by reference, not copied; titles, descriptions and types may be
			// null or shorter than files.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Returns null when cancelled or when the entries gave no item.
		 */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.kind = kind;
			playlist.filename = filename;
			playlist.lastModified = lastModified;
			playlist.audioEnabled = audioEnabled;
			playlist.videoEnabled = videoEnabled;
			playlist.options = options;
			playlist.advertEvery = advertEvery;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The cancel check runs before each entry, so a cancel stops building between entries.
			for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
				String entryTitle = entry(titles, i);
				String entryDescription = entry(descriptions, i);
				AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i), files[i]);
				if (type.isExpandable()) {
					try {
						// A feed that fails to load or parse is logged and skipped, and the other
						// entries still build.
						playlist.items.addAll(fetchPodcast(files[i]));
					} catch (IOException | XmlPullParserException e) {
						Log.w("Playlist", "Skipping " + files[i] + ": " + e);
					}
				} else {
					playlist.items.add(new AudioItem(files[i], entryTitle, entryDescription, type));
				}
			}
			// Null when cancelled, or when entries were given but none yielded an item, for
			// example when every feed failed or had no enclosures.
			if (state == State.CANCELLED || files.length > 0 && playlist.items.isEmpty()) {
				return null;
			}
			// A list built from entries is stamped with the current time, which replaces the
			// Builder's lastModified; an empty list keeps that value.
			if (files.length > 0) {
				playlist.lastModified = System.currentTimeMillis();
			}
			// The first display item becomes current, or -1 when the list is empty.
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			state = State.FINISHED;
			return playlist;
		}

		private static String entry(String[] values, int i) {
			// Null for a missing array or an index past its end.
			return values != null && i < values.length ? values[i] : null;
		}

		/**
		 * One remote item for each RSS item with an enclosure, in feed order.
		 */
		private List<AudioItem> fetchPodcast(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> result = new ArrayList<AudioItem>();
			HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Stored in the volatile field before any network call, so cancel() can disconnect it
			// while the response is awaited.
			connection = c;
			try {
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AudioPlayer");
				// Only 200 is accepted here.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, getName returns prefixed names such as itunes:author, and
				// the comparisons below depend on that.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the stream.
				parser.setInput(c.getInputStream(), null);
				String channelTitle = null;
				AudioItem item = null;
				// Ends at the document's end or on cancel; a disconnect from cancel() can also
				// make a read throw, which build() logs before returning null.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
					// Text and other events are skipped; nextText below consumes an element's text
					// together with its end tag.
					if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
						continue;
					}
					String tag = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						// An item is kept only if an enclosure gave it a url, and it takes the
						// channel title as its album.
						if ("item".equals(tag) && item != null && item.uri != null) {
							item.album = channelTitle;
							result.add(item);
						}
						// Cleared on every item end, so later tags are read as channel tags again.
						if ("item".equals(tag)) {
							item = null;
						}
					} else if ("item".equals(tag)) {
						item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
					} else if (item == null) {
						// Outside an item, only the first title counts as the channel title.
						if ("title".equals(tag) && channelTitle == null) {
							channelTitle = parser.nextText();
						}
					} else if ("enclosure".equals(tag)) {
						// When an item has several enclosures, the last url wins.
						item.uri = parser.getAttributeValue(null, "url");
					} else if ("title".equals(tag)) {
						item.title = parser.nextText();
					} else if ("description".equals(tag) || "itunes:summary".equals(tag) && item.description == null) {
						item.description = parser.nextText();
					} else if ("itunes:author".equals(tag)) {
						item.artist = parser.nextText();
					} else if ("pubDate".equals(tag)) {
						// Takes the first run of exactly four digits between word boundaries,
						// which skips a two-digit day; with no match, year is null.
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\d{4})\\b").matcher(parser.nextText());
						item.year = m.find() ? m.group(1) : null;
					}
				}
			} finally {
				// The field is cleared after disconnecting, so a later cancel() does not touch a
				// finished connection.
				c.disconnect();
				connection = null;
			}
			return result;
		}

		/**
		 * Sticky: a cancelled builder builds nothing more.
		 */
		public void cancel() {
			// The state is set before the disconnect, so loops woken by the failed read see
			// CANCELLED.
			state = State.CANCELLED;
			// Read once into a local because fetchPodcast may clear the field between the null
			// check and the call.
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isFinished() {
			return state == State.FINISHED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder.
	 */
	public static class PlaylistLoader {
		public enum State { IDLE, LOADING, LOADED, SAVING, FINISHED, CANCELLED }

		/**
		 * Public and volatile, with no cancel method: another thread stops load() by setting
		 * CANCELLED, which is checked between buffer reads.
		 */
		public volatile State state = State.IDLE;
		/**
		 * When the entries were built or expanded, for the age check.
		 */
		public long lastModified;
		/**
		 * Comes from the constructor for save(), or is replaced by a fresh Playlist in load().
		 */
		private Playlist playlist;
		/**
		 * Parsed file content, kept from load() until read().
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// openFileInput reads from the app's private files folder and throws
			// FileNotFoundException, an IOException, when the file is missing.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled load returns without parsing, and state stays CANCELLED.
			if (state == State.CANCELLED) {
				return;
			}
			// An empty file ends FINISHED with no JSON and no new Playlist, so read() is only
			// usable after a load() that ended LOADED.
			if (bytes.size() == 0) {
				state = State.FINISHED;
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
			} catch (JSONException e) {
				throw new IOException("Bad playlist file " + filename, e);
			}
			// A missing or zero lastModified falls back to the file's modification time.
			lastModified = json.optLong("lastModified", 0L);
			if (lastModified == 0L) {
				lastModified = context.getFileStreamPath(filename).lastModified();
			}
			// A fresh Playlist replaces any from the constructor, and read() fills it in.
			playlist = new Playlist();
			playlist.filename = filename;
			state = State.LOADED;
		}

		public Playlist read(Context context) throws IOException {
			Playlist p = playlist;
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.author = json.optString("author", null);
			p.kind = json.optString("kind", null);
			p.lastModified = lastModified;
			p.audioEnabled = json.optBoolean("audioEnabled");
			p.videoEnabled = json.optBoolean("videoEnabled");
			p.options = json.optInt("options");
			p.advertEvery = json.optInt("advertEvery");
			p.folder = json.optString("folder", null);
			p.ownerClassName = json.optString("ownerClassName", null);
			try {
				// Unknown enum names make valueOf throw IllegalArgumentException, which is caught
				// below together with JSON errors and rethrown as IOException.
				p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				// Absent keys keep a new Playlist's defaults: SEQUENTIAL, OFF and Stopped.
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
				p.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", p.playerState.name()));
				JSONArray items = json.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.parse(o.optString("trackType", null), o.optString("uri", "")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				JSONArray order = json.optJSONArray("order");
				// A saved order is restored only when its length matches the item count; otherwise
				// order stays null and the next shuffled step builds a new one.
				if (order != null && order.length() == p.items.size()) {
					p.order = new int[order.length()];
					for (int i = 0; i < order.length(); i++) {
						p.order[i] = order.getInt(i);
					}
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist entry", e);
			}
			// setCurrentIndex ignores an index outside the loaded items, so the current index is
			// left at -1.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			state = State.FINISHED;
			return p;
		}

		/**
		 * Writes filename.tmp, then renames it over the file, so a reader never sees half a list.
		 */
		public void save(Context context, String filename) throws IOException {
			// Needs the Playlist given to the constructor or made by load(); its filename is set
			// to the target first, so the JSON names the file it is stored in.
			state = State.SAVING;
			Playlist p = playlist;
			p.filename = filename;
			JSONObject o = new JSONObject();
			try {
				o.put("version", 1);
				o.put("id", p.id);
				o.put("title", p.title);
				o.put("description", p.description);
				o.put("author", p.author);
				o.put("kind", p.kind);
				o.put("filename", p.filename);
				o.put("lastModified", p.lastModified);
				o.put("audioEnabled", p.audioEnabled);
				o.put("videoEnabled", p.videoEnabled);
				o.put("options", p.options);
				o.put("advertEvery", p.advertEvery);
				o.put("folder", p.folder);
				o.put("ownerClassName", p.ownerClassName);
				o.put("source", p.source != null ? p.source.name() : null);
				o.put("shuffleMode", p.shuffleMode.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("playerState", p.playerState.name());
				// Only the display index is saved; the play position is found again from order
				// after reading.
				o.put("currentIndex", p.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("trackType", item.trackType.name()));
				}
				o.put("items", items);
				// Order is written only when one exists.
				if (p.order != null) {
					JSONArray order = new JSONArray();
					for (int i : p.order) {
						order.put(i);
					}
					o.put("order", order);
				}
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist", e);
			}
			// UTF-8 bytes go to filename.tmp in the private files folder, the same folder that
			// getFilesDir names below.
			OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
			try {
				out.write(o.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			File dir = context.getFilesDir();
			// A failed rename throws an IOException, and state stays SAVING.
			if (!new File(dir, filename + ".tmp").renameTo(new File(dir, filename))) {
				throw new IOException("Cannot rename " + filename + ".tmp");
			}
			state = State.FINISHED;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isFinished() {
			return state == State.FINISHED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
