package com.mivorio.dev702818.app766183;

/**
 * One entry of the audio cache index, keyed by the item's uri.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * The file is complete in the cache.
	 */
	public boolean downloaded;
	String path;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.downloaded = downloaded;
		item.path = path;
		item.progress = progress;
		return item;
	}
}
