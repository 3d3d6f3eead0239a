/*
 * Describes one playlist track (uri, display text, tags and kind) and carries it between screens
 * and the service as a Parcelable. The kind decides how the player opens the track, whether it can
 * be cached (REMOTE only) and whether it is live (STREAM only). Two items count as the same when
 * their uri and kind are equal.
 */
package com.mivorio.dev702818.app766183;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is also its key in the audio cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of an entry, as named in the track type arrays.
	 */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM, PODCAST;

		/**
		 * Case-insensitive; an unknown name is REMOTE for an http(s) file and ASSET otherwise.
		 */
		static TrackType parse(String name, String file) {
			for (TrackType t : values()) {
				if (t.name().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return isHttp(file) ? REMOTE : ASSET;
		}

		public boolean isLive() {
			return this == STREAM;
		}

		/**
		 * A podcast entry is a feed that expands into its episodes.
		 */
		public boolean isExpandable() {
			return this == PODCAST;
		}
	}

	/**
	 * All fields are null except the kind, which is FILE; isSameItem needs a non-null uri, so this
	 * item matches nothing, not even itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in writeToParcel's order: uri, title, description, artist, album, year, then
			// the kind's name, which replaces the FILE placeholder passed here.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The name must be one of TrackType's constants, because valueOf throws on any other.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null kind defaults to FILE, so an item built here never has a null trackType.
		this.trackType = trackType != null ? trackType : TrackType.FILE;
	}

	/**
	 * The shared empty item, never the same as any item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isHttp(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameItem(AudioItem other) {
		// Titles and tags are ignored; the same uri with a different kind is a different item.
		return other != null && uri != null && other.uri != null && uri.equals(other.uri) && trackType == other.trackType;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// A null first argument gives false.
		return a != null && a.isSameItem(b);
	}

	public boolean isCacheable() {
		return trackType == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * True when the uri is a web link worth sharing.
	 */
	public boolean hasLink() {
		return isHttp(uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}
}
