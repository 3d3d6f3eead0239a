package com.mivorio.dev702818.app766183;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheListener {
	void onStatusChanged(String filename, CacheItem.CacheState status);
}
