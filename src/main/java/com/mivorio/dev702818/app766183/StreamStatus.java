/*
 * A plain holder that the fetch task fills field by field; the EMPTY instance keeps zero counts
 * and an empty title, and every caller of empty() gets that same object.
 */
package com.mivorio.dev702818.app766183;

/**
 * A SHOUTcast station's status line. empty() is the one "no status" instance.
 */
final class StreamStatus {
	private static final StreamStatus EMPTY = new StreamStatus();

	int currentListeners;
	/**
	 * 1 while a source is connected.
	 */
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	/**
	 * Starts empty so getTitle returns no null unless null is assigned.
	 */
	String title = "";

	static StreamStatus empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}
}
