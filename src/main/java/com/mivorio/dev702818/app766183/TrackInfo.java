/*
 * A mutable holder for tags; the year is kept as text, not as a number.
 */
package com.mivorio.dev702818.app766183;

/**
 * The tags of an audio file; a missing tag is null.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
	String comment;
}
