/*
 * A single-method listener that receives one TrackInfo result.
 */
package com.mivorio.dev702818.app766183;

/**
 * Gets a file's tags on the main thread, or null when the file could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
